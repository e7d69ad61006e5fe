package lansaren.util.collections;

import java.util.ArrayList;

/**
 * Keeps released items for reuse. borrow hands out a released item, or a new one from createItem
 * when none is left; release keeps an item while fewer than the capacity are held. Not thread
 * safe; see synchronizedPool.
 */
public abstract class ReusableObjectPool<T> {
    private final int capacity;
    private final ArrayList<T> items;

    public ReusableObjectPool(int capacity) {
        this.capacity = capacity;
        this.items = new ArrayList<>(capacity);
    }

    protected abstract T createItem();

    public T borrow() {
        return items.isEmpty() ? createItem() : items.remove(items.size() - 1);
    }

    public void release(T item) {
        if (items.size() < capacity)
            items.add(item);
    }

    /**
     * Returns a pool that hands every call to the given one under a lock.
     */
    public static <T> ReusableObjectPool<T> synchronizedPool(final ReusableObjectPool<T> pool) {
        return new ReusableObjectPool<T>(0) {
            @Override
            protected T createItem() {
                return pool.createItem();
            }

            @Override
            public synchronized T borrow() {
                return pool.borrow();
            }

            @Override
            public synchronized void release(T item) {
                pool.release(item);
            }
        };
    }
}
