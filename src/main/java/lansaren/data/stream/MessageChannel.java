package lansaren.data.stream;

/**
 * Receives messages one at a time. The sender may reuse a message after send returns, so a channel
 * that keeps one must copy it.
 */
public interface MessageChannel<T> {
    void send(T msg);

    void close();
}
