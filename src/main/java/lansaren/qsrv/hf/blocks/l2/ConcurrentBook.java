package lansaren.qsrv.hf.blocks.l2;

/**
 * Interface to provide thread safety for books in concurrent environment.
 */
public interface ConcurrentBook<COOKIE> extends Book<COOKIE> {

    /**
     * Locks book to prevent it modification from other threads.
     *
     * @see #unlock()
     */
    void lock() throws InterruptedException;

    /**
     * Unlocks previously locked book access for other threads.
     *
     * @see #lock()
     */
    void unlock();

}
