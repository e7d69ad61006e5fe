/*
 * Collects the order books created through a wrapped holder and builds L2 snapshot messages from
 * them. The get-or-create and receiver-based lookups pass this object to the holder as receiver,
 * so the holder's onBook callback stores the book in resultBook and appends newly created books to
 * the list. getBookSnapshot renders one listed book as insert actions, while getSnapshot merges
 * all listed books by price into two sorted sides whose sizes are summed. Both snapshot messages
 * and their actions are reused across calls, with actions borrowed from and returned to one shared
 * pool.
 */
package lansaren.qsrv.hf.blocks.l2;

import lansaren.qsrv.hf.pub.InstrumentType;
import lansaren.timebase.api.messages.BookUpdateAction;
import lansaren.timebase.api.messages.L2Message;
import lansaren.timebase.api.messages.Level2Action;
import lansaren.timebase.api.messages.Level2ActionInfo;
import lansaren.util.collections.ReusableObjectPool;
import lansaren.util.collections.generated.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;

abstract class AbstractAggregatedBooks<T extends BookHolder & ConcurrentBookHolder> implements BookHolder, ConcurrentBookHolder, BookReceiver, ModifiedBookReceiver {
    /**
     * Only books reported as just created through this object's onBook are added, so a book that
     * already existed in allBooks is never aggregated.
     */
    protected final List<ConcurrentBook>    books = new ArrayList<>();
    protected final T allBooks;

    private final L2Message bookSnapshot = new L2Message();
    private final L2Message aggregatedSnapshot = new L2Message();
    private final AggregatedSnapshotSide bids;
    private final AggregatedSnapshotSide asks;
    /**
     * One pool serves the per-book snapshot and both aggregated sides. The action type is set once
     * at creation and borrowInsert never changes it, so every pooled item stays an INSERT.
     */
    private final ReusableObjectPool<Level2Action> poolOfInserts = new ReusableObjectPool<Level2Action>(20) {
        @Override
        protected Level2Action createItem() {
            Level2Action result = new Level2Action();
            result.setAction(BookUpdateAction.INSERT);
            return result;
        }
    };

    /**
     * Scratch results written by the onBook callbacks and read right after each call delegated to
     * allBooks.
     */
    ConcurrentBook resultBook;
    boolean resultJustCreated;

    AbstractAggregatedBooks(T holder) {
        bookSnapshot.setIsSnapshot(true);
        aggregatedSnapshot.setIsSnapshot(true);
        this.allBooks = holder;

        this.bids = new AggregatedSnapshotSide(false);
        this.asks = new AggregatedSnapshotSide(true);
    }

    @Override
    public void onBook(ConcurrentBook book, boolean justCreated) {
        // newly created books join the aggregated set
        if (justCreated && book != null) {
            books.add(book);
        }

        this.resultBook = book;
        this.resultJustCreated = justCreated;
    }

    @Override
    public void onBook(ConcurrentBook book) {
        this.resultBook = book;
        this.resultJustCreated = false;
    }

    @Override
    public final void getBooks(BookReceiver receiver) {
        for (int i = 0; i < books.size(); i++) {
            ConcurrentBook book = books.get(i);
            receiver.onBook(book);
        }
    }

    @Override
    public Book getBook(CharSequence exchange, CharSequence symbol, InstrumentType type) {
        return allBooks.getBook(exchange, symbol, type);
    }

    @Override
    public Book getOrCreateBook(CharSequence exchange, CharSequence symbol, InstrumentType type) {
        // Passes this object as the receiver, so the returned book is whatever the holder reported
        // to onBook during the call.
        allBooks.getOrCreateBook(this, exchange, symbol, type);
        return resultBook;
    }

    @Override
    public void getBook(BookReceiver receiver, CharSequence exchange, CharSequence symbol, InstrumentType type) {
        allBooks.getBook(this, exchange, symbol, type);
        receiver.onBook(resultBook);
    }

    @Override
    public void getOrCreateBook(ModifiedBookReceiver receiver, CharSequence exchange, CharSequence symbol, InstrumentType type) {
        allBooks.getOrCreateBook(this, exchange, symbol, type);
        receiver.onBook(resultBook, resultJustCreated);
    }

    public int size() {
        return books.size();
    }

    public L2Message getBookSnapshot(int index) {
        return getBookSnapshot(index, -1);
    }

    /**
     * Renders the listed book at index as insert actions in the reused bookSnapshot message, which
     * stays valid only until the next call.
     */
    public L2Message getBookSnapshot(int index, int size) {
        // A negative size means no depth limit.
        size = size < 0 ? Integer.MAX_VALUE : size;

        ObjectArrayList<Level2ActionInfo> actions;
        // Actions from the previous call go back to the pool before the list is refilled, so
        // objects seen in an earlier returned message may be reused.
        if (bookSnapshot.hasActions()) {
            actions = bookSnapshot.getActions();

            //give back
            for (int i = 0; i < actions.size(); i++) {
                poolOfInserts.release((Level2Action) actions.get(i));
            }

            actions.clear();
        } else {
            actions = new ObjectArrayList<Level2ActionInfo>(8);
            bookSnapshot.setActions(actions);
        }

        Book book = books.get(index);
        bookSnapshot.setEntitlementId(book.hasEntitlementId() ? book.getEntitlementId() : null);
        bookSnapshot.setExchangeId(book.getExchangeCode());

        int bidLen = book.getSize(false);
        int offerLen = book.getSize(true);
        // Levels are interleaved, bid then ask at each depth; e.g. 3 bids, 1 ask and size 2 give
        // len 2 and the actions bid0, ask0, bid1.
        int len = Math.min(size, Math.max(bidLen, offerLen));

        for (int i = 0; i < len; i++) {
            if (i < bidLen) {
                actions.add(borrowInsert(false, i, book.getItem(i, false)));
            }
            if (i < offerLen) {
                actions.add(borrowInsert(true, i, book.getItem(i, true)));
            }
        }

        return bookSnapshot;
    }

    public L2Message getSnapshot() {
        return getSnapshot(-1);
    }

    /**
     * Merges every listed book into one snapshot: sizes from all books are summed per price on
     * each side, and the first book that has an entitlement id supplies it.
     */
    public L2Message getSnapshot(int size) {
        size = size < 0 ? Integer.MAX_VALUE : size;

        bids.reset();
        asks.reset();
        aggregatedSnapshot.setEntitlementId(null);

        for (int i = 0; i < books.size(); i++) {
            Book book = books.get(i);

            if (book.hasEntitlementId() && aggregatedSnapshot.getEntitlementId() == null) {
                aggregatedSnapshot.setEntitlementId(book.getEntitlementId());
            }

            int bidLen = book.getSize(false);
            int offerLen = book.getSize(true);
            // The depth limit also caps how many levels each book contributes.
            int len = Math.min(size, Math.max(bidLen, offerLen));

            for (int j = 0; j < len; j++) {
                if (j < bidLen) {
                    BookItem bid = book.getItem(j, false);
                    bids.append(bid.getPrice(), bid.getSize());
                }

                if (j < offerLen) {
                    BookItem ask = book.getItem(j, true);
                    asks.append(ask.getPrice(), ask.getSize());
                }
            }
        }

        // Clearing only drops references; reset above already returned the action objects to the
        // pool.
        if (aggregatedSnapshot.hasActions()) {
            aggregatedSnapshot.getActions().clear();
        }
        // Bids are copied before asks, each side limited to size levels.
        bids.copyTo(aggregatedSnapshot, size);
        asks.copyTo(aggregatedSnapshot, size);

        return aggregatedSnapshot;
    }

    private Level2Action borrowInsert(boolean isAsk, int level, BookItem item) {
        return borrowInsert(isAsk, level, item.getPrice(), item.getSize());
    }

    private Level2Action borrowInsert(boolean isAsk, int level, double price, double size) {
        //get from pool
        Level2Action result = poolOfInserts.borrow();

        //init
        result.setIsAsk(isAsk);
        result.setLevel((short) level);
        result.setPrice(price);
        result.setSize(size);

        return result;
    }

    /**
     * One side of the aggregated book, kept sorted best price first: bids descending, asks
     * ascending.
     */
    private class AggregatedSnapshotSide {
        private final boolean isAsk;
        private final ObjectArrayList<Level2Action> actions = new ObjectArrayList<Level2Action>();

        public AggregatedSnapshotSide(boolean isAsk) {
            this.isAsk = isAsk;
        }

        /**
         * NaN prices are skipped and a NaN size adds zero. A new price gets an entry of size zero
         * that is then increased; e.g. bids 100x5 and 99x2 from one book plus 100x3 from another
         * give 100x8 and 99x2.
         */
        private void append(double price, double size) {
            if (Double.isNaN(price))
                return;

            int level = binarySearchLevel(price);

            Level2Action l2Action;
            if (level < 0) {
                // Decodes the insertion point; e.g. -2 becomes index 1.
                level = -level - 1;
                l2Action = borrowInsert(isAsk, level, price, 0D);
                actions.add(level, l2Action);//sort for bids - from higher to lower
            } else {
                l2Action = actions.get(level);
            }

            //sum on same level
            l2Action.setSize(l2Action.getSize() + (Double.isNaN(size) ? 0 : size));
        }

        private void copyTo(L2Message snapshot, int size) {
            int len = Math.min(actions.size(), size);

            ObjectArrayList<Level2ActionInfo> targetActions;
            // New actions are appended after whatever the message already holds, which is how asks
            // follow bids.
            if (snapshot.hasActions()) {
                targetActions = snapshot.getActions();
            } else {
                targetActions = new ObjectArrayList<Level2ActionInfo>(len);
                snapshot.setActions(targetActions);
            }

            for (int i = 0; i < len; i++) {
                Level2Action l2Action = actions.get(i);
                // Levels set during append go stale as later inserts shift entries, so each copied
                // action gets its final index as its level.
                l2Action.setLevel((short) i);//rewrite position
                targetActions.add(l2Action);
            }
        }

        /**
         * Returns every held action to the pool before the side is refilled by append.
         */
        private void reset() {
            for (int i = 0; i < actions.size(); i++) {
                poolOfInserts.release(actions.get(i));//return to pool
            }
            actions.clear();
        }

        /**
         * Finds index of price in actions
         * @param price price to be found
         * @return index of price if it is found; otherwise, (-(<i>insertion point</i>) - 1).
         */
        public int binarySearchLevel(double price) {
            int low = 0;
            int high = actions.size() - 1;
            int mid;
            double cmp;

            while (low <= high) {
                mid = (low + high) >>> 1;

                double midVal = actions.get(mid).getPrice();
                // The sign is flipped for bids so one search serves both orders; e.g. bids [101,
                // 99] with price 100: mid 0 gives cmp -1, so low becomes 1; mid 1 gives cmp 1, so
                // high becomes 0; the search returns -2, which is insertion point 1.
                cmp = isAsk ? (midVal - price) : (price - midVal);

                if (cmp < 0)
                    low = mid + 1;
                else if (cmp > 0)
                    high = mid - 1;
                else
                    return mid; // price found
            }
            return -(low + 1);  // price not found.
        }
    }
}
