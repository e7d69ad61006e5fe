package lansaren.util.lang;

/**
 * Tells whether an object passes.
 */
public interface Filter<T> {
    boolean accept(T obj);
}
