package lansaren.qsrv.hf.blocks.booksim;

import lansaren.qsrv.hf.blocks.ixmap.IXMap;
import lansaren.qsrv.hf.blocks.ixmap.ImmutableIXKey;
import lansaren.qsrv.hf.pub.InstrumentIdentity;
import lansaren.qsrv.hf.pub.InstrumentType;
import lansaren.timebase.api.messages.BookUpdateAction;
import lansaren.timebase.api.messages.L2Message;
import lansaren.timebase.api.messages.Level2Action;
import lansaren.timebase.api.messages.Level2ActionInfo;
import lansaren.util.collections.generated.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is an aggregator for book pairs. It takes actions from different book pairs which represent same symbol and instrument type
 * This class builds aggregated snapshot message.
 */
public class AggregatedBookPairs implements InstrumentIdentity, BookPairHolder {
    /**
     * Pairs are only ever added and never removed. The map and the list are always updated
     * together.
     */
    private final IXMap<AggregatedBookPair> map = new IXMap<>();
    /**
     * Keeps insertion order so getSnapshot can walk the pairs by index.
     */
    private final List<AggregatedBookPair> list = new ArrayList<>();
    /**
     * A single message is reused by every getSnapshot call. Its actions are the side buffers' own
     * Level2Action objects, so the next call overwrites what an earlier caller received.
     */
    private final L2Message snapshot = new L2Message();
    private final Level2Config config;
    private final AggregatedSnapshotSide bids;
    private final AggregatedSnapshotSide asks;


    AggregatedBookPairs(ImmutableIXKey key, Level2Config config) {
        this.snapshot.setIsSnapshot(true);
        this.snapshot.setSymbol(key.symbol);
        this.snapshot.setInstrumentType(key.type);
        this.config = config;
        // Each side holds at most getMaxOutputNumLevels() merged price levels. Worse prices are
        // dropped while merging.
        bids = new AggregatedSnapshotSide(false, config.getMaxOutputNumLevels());
        asks = new AggregatedSnapshotSide(true, config.getMaxOutputNumLevels());
    }

    /**
     * Returns security symbol
     *
     * @return symbol
     */
    @Override
    public CharSequence getSymbol() {
        return this.snapshot.getSymbol();
    }

    /**
     * Returns security type
     *
     * @return InstrumentType
     */
    @Override
    public InstrumentType getInstrumentType() {
        return this.snapshot.getInstrumentType();
    }

    /**
     * Returns BookPair by provided exchange code and this aggregator's symbol and type. If does not exist, creates new one
     *
     * @param exchangeCode - exchange code
     * @return BookPair
     */
    public BookPair getOrCreateBookPair(CharSequence exchangeCode) {
        return getOrCreateBookPair(exchangeCode, getSymbol(), getInstrumentType());
    }

    /**
     * Returns BookPair by provided key (exchangeCode:symbol:type). If does not exist, creates new one
     *
     * @param exchangeCode - exchange code
     * @param symbol       - symbol
     * @param type         - type
     * @return BookPair
     */
    @Override
    public BookPair getOrCreateBookPair(CharSequence exchangeCode, CharSequence symbol, InstrumentType type) {
        // An existing pair is returned as it stands. A key is allocated only when a new pair is
        // made.
        AggregatedBookPair result = map.get(exchangeCode, symbol, type);
        if (result == null) {
            ImmutableIXKey key = new ImmutableIXKey(exchangeCode, symbol, type);
            result = new AggregatedBookPair(this, config, key);
            map.put(key, result);
            list.add(result);
        }
        return result;
    }

    /**
     * Returns BookPair by provided key (exchangeCode:symbol:type). If does not exist, creates new one with specified maxDepth
     *
     * @param exchangeCode - exchange code
     * @param symbol       - symbol
     * @param type         - type
     * @param maxDepth     - max number of levels per side
     * @return BookPair
     */
    public BookPair getOrCreateBookPair(CharSequence exchangeCode, CharSequence symbol, InstrumentType type, int maxDepth) {
        // If the pair already exists it is returned unchanged, even when it was created with a
        // different maxDepth.
        AggregatedBookPair result = map.get(exchangeCode, symbol, type);
        if (result == null) {
            ImmutableIXKey key = new ImmutableIXKey(exchangeCode, symbol, type);
            result = new AggregatedBookPair(this, config, key, maxDepth);
            map.put(key, result);
            list.add(result);
        }
        return result;
    }

    /**
     * Builds and returns aggregated snapshot message --- Uses deafult snapshot size
     *
     * @return snapshot
     */
    public L2Message getSnapshot() {
        return getSnapshot(-1);
    }

    /**
     * Builds and returns aggregated snapshot message
     *
     * @param size - snapshot max cumulative size --- if negative then Level2Config's max output number of levels will be used
     * @return snapshot
     */
    public L2Message getSnapshot(int size) {
        // The requested size is capped by the config. For example, a size of 50 with a maximum of
        // 20 gives 20, and a size of 0 gives an empty snapshot.
        if (size < 0) {
            size = config.getMaxOutputNumLevels();
        } else {
            size = Math.min(size, config.getMaxOutputNumLevels());
        }
        bids.reset();
        asks.reset();
        for (int i = 0; i < list.size(); i++) {
            AggregatedBookPair pair = list.get(i);
            int bidLen = pair.getNumBidLevels();
            int offerLen = pair.getNumOfferLevels();
            // Only the first size levels of each pair's sides are merged. Deeper levels cannot
            // reach the output.
            int len = Math.min(size, Math.max(bidLen, offerLen));
            for (int j = 0; j < len; j++) {
                if (j < bidLen) {
                    bids.append(pair.getBidPrice(j), pair.getBidSize(j));
                }
                if (j < offerLen) {
                    asks.append(pair.getOfferPrice(j), pair.getOfferSize(j));
                }
            }
        }
        // copyTo appends to the action list, so the previous call's actions must be cleared first.
        if (this.snapshot.hasActions()) {
            this.snapshot.getActions().clear();
        }
        // Bids are written first, then asks, each starting at level 0.
        bids.copyTo(this.snapshot, size);
        asks.copyTo(this.snapshot, size);
        return this.snapshot;
    }

    /**
     * A fixed-capacity side kept sorted best-first: bids by descending price, asks by ascending
     * price. Equal prices from different pairs are merged into one level by summing their sizes.
     */
    private class AggregatedSnapshotSide {
        private final boolean isAsk;
        private final Level2Action[] levels;
        private int currentSize;

        public AggregatedSnapshotSide(boolean isAsk, int size) {
            this.isAsk = isAsk;
            this.levels = new Level2Action[size];
            for (int i = 0; i < size; i++) {
                Level2Action l2Action = new Level2Action();
                l2Action.setIsAsk(isAsk);
                l2Action.setAction(BookUpdateAction.INSERT);
                this.levels[i] = l2Action;
            }
            reset();
        }

        private void append(double price, double size) {
            int level = binarySearchLevel(price);
            Level2Action l2Action;
            // Not found, so the result is decoded to the insertion point. For example, -3 becomes
            // 2.
            if (level < 0) {
                level = -level - 1;
                if (level >= levels.length) {
                    return; // worse than every kept level
                }
                // When the side is already full, the count stays at capacity and the worst level
                // is pushed out.
                if (currentSize < levels.length) {
                    currentSize++;
                }
                int lastIndex = levels.length-1;
                // Shifts levels[level..lastIndex-1] down by one slot and reuses the object from
                // the last slot, which is either unused or the evicted worst level. For example,
                // with capacity 3 and [10, 9], inserting bid 9.5 gives [10, 9.5, 9].
                if (level < currentSize-1 && level < lastIndex) {
                    l2Action = levels[lastIndex];
                    System.arraycopy(this.levels, level, this.levels, level + 1, lastIndex - level);
                    this.levels[level] = l2Action;
                } else {
                    // Writing at the tail, or at the last slot of a full side, overwrites that
                    // slot's object in place.
                    l2Action = this.levels[level];
                }
                l2Action.setPrice(price);
                // A reused object still carries its old size, so the size is zeroed before the add
                // below.
                l2Action.setSize(0);
            } else {
                l2Action = this.levels[level];
            }
            l2Action.setSize(l2Action.getSize() + size);
        }

        private void copyTo(L2Message snapshot, int size) {
            // Writes at most size levels, and fewer when fewer distinct prices were merged.
            int len = Math.min(currentSize, size);
            ObjectArrayList<Level2ActionInfo> targetActions;
            if (snapshot.hasActions()) {
                targetActions = snapshot.getActions();
            } else {
                // The first side to be copied creates the list. The second side appends to it.
                targetActions = new ObjectArrayList<>(len);
                snapshot.setActions(targetActions);
            }

            for (int i = 0; i < len; i++) {
                Level2Action l2Action = levels[i];
                // The level number is the position in this side, with 0 as the best price.
                l2Action.setLevel((short)i);
                targetActions.add(l2Action);
            }
        }

        private void reset() {
            currentSize = 0;
        }

        public int binarySearchLevel(double price) {
            int low = 0;
            int high = currentSize - 1;

            while (low <= high) {
                int mid = (low + high) >>> 1;
                double midVal = levels[mid].getPrice();
                // A negative value means levels[mid] is better than the price, so the search moves
                // toward worse levels. For an ask at 10.5 with mid 10.0, cmp is -0.5.
                double cmp = isAsk ? midVal - price : price - midVal;
                if (cmp < 0) {
                    low = mid + 1;
                } else if (cmp > 0) {
                    high = mid - 1;
                } else {
                    return mid; // key found
                }
            }
            // The insertion point p is encoded as -(p+1), so p = 0 gives -1 and cannot be mistaken
            // for a hit at index 0.
            return -(low + 1);  // key not found.
        }
    }
}
