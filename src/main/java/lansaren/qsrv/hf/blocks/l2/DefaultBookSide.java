/*
 * Keeps one side of a book as a list indexed by level, with items taken from and returned to the
 * owning book's pool. It records in topChanged any change that may affect level 0, for the BBO
 * logic in DefaultBook.
 */
package lansaren.qsrv.hf.blocks.l2;

import java.util.ArrayList;
import java.util.List;

class DefaultBookSide<COOKIE> {

    private final DefaultBook<COOKIE> owner;
    private final List<DefaultBookItem> items = new ArrayList<DefaultBookItem>();
    boolean topChanged; // Whether top of this side has been changed

    DefaultBookSide(DefaultBook<COOKIE> book) {
        this.owner = book;
    }

    /**
     * Inserts at level and shifts deeper levels down. A level beyond the end is padded with reset
     * placeholders: with size 2, level 5 gives dl = -3, so three placeholders are added, then the
     * new item goes in at index 5 for a size of 6. Levels above 8192 are rejected.
     */
    void insert(int level, double price, double size, int numberOfOrders, CharSequence quoteId) {
        if (items.isEmpty() || level == 0) {
            topChanged = true;
        }

        if (level > 8192) {
            throw new IllegalStateException("Unbelivable level " + level);
        }

        int dl = items.size() - level;
        if (dl < 0) {
            for (int i = 0; i < -dl; i++) {
                items.add(owner.pool.borrow().reset());
            }
        }
        items.add(level, owner.pool.borrow().set(price, size, numberOfOrders, quoteId));
    }

    /**
     * Overwrites an existing level in place; a level past the end falls back to insert, with its
     * padding.
     */
    void update(int level, double price, double size, int numberOfOrders, CharSequence quoteId) {
        if (level == 0) {
            topChanged = true;
        }

        if (level < items.size()) {
            items.get(level).set(price, size, numberOfOrders, quoteId);
        } else {
            insert(level, price, size, numberOfOrders, quoteId);
        }
    }

    /**
     * Removes the level and shifts deeper ones up; a level past the end is ignored, though level 0
     * still marks the top as changed.
     */
    void delete(int level) {
        if (level == 0) {
            topChanged = true;
        }

        if (level < items.size()) {
            owner.pool.release(items.remove(level));
        }
    }

    void clear() {
        if (!items.isEmpty())
            topChanged = true;

        for (int i = 0; i < items.size(); i++) {
            owner.pool.release(items.get(i));
        }
        items.clear();
    }

    DefaultBookItem getItem(int level) {
        if (level < items.size())
            return items.get(level);
        else
            return null;
    }

    int getSize() {
        return items.size();
    }

    boolean isEmpty() {
        return items.isEmpty();
    }
}
