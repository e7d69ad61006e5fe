package lansaren.qsrv.hf.connectors.util;

import lansaren.timebase.api.messages.BookUpdateAction;
import lansaren.timebase.api.messages.L2SnapshotHelper;
import lansaren.timebase.api.messages.L2SnapshotMessage;
import lansaren.timebase.api.messages.Level2Message;
import lansaren.util.lang.Util;

/**
 * This object stores current snapshot for market depth. 
 */
public class L2Snapshot implements IUpdateSnapshot {
    /**
     * Array lengths are fixed by the constructor; bidDepth and askDepth say how many leading
     * entries are valid, and entries past them are stale.
     */
    public final double[] bidPrices;
    public final long[] bidSizes;
    public int bidDepth;

    public final double[] askPrices;
    public final long[] askSizes;
    public int askDepth;

    /**
     * Maximum depth for current connection.
     */
    public short     maxMarketDepth;

    /**
     * The constructor which creates object for L2 depth with specified maximum size.
     * @param maxDepth the maximum market depth for current connection
     */
    public L2Snapshot (int maxDepth) {
        // maxMarketDepth is not set here and stays 0 until apply(L2SnapshotMessage) or copy sets
        // it; apply(Level2Message) asserts it is positive and no larger than the arrays.
        bidPrices = new double [maxDepth];
        bidSizes = new long [maxDepth];
        askPrices = new double [maxDepth];
        askSizes = new long [maxDepth];
    }

    /**
     * Copy all values into current order book
     * @param src source order book
     */
    public final void copy (L2Snapshot src) {
        // Only the valid levels are copied; this object's arrays must be at least as long as the
        // source depths.
        bidDepth = src.bidDepth;
        if (bidDepth > 0) {
            System.arraycopy (src.bidPrices, 0, bidPrices, 0, bidDepth);
            System.arraycopy (src.bidSizes, 0, bidSizes, 0, bidDepth);
        }
        askDepth = src.askDepth;
        if (askDepth > 0) {
            System.arraycopy (src.askPrices, 0, askPrices, 0, askDepth);
            System.arraycopy (src.askSizes, 0, askSizes, 0, askDepth);
        }
        maxMarketDepth = src.maxMarketDepth;
    }

    /**
     * Get ask price on specified level
     * @param index depth for ask side
     * @return price on specified level
     */
    @Override
    public final double getAskPrice (int index) {
        assert (0 <= index && index < askDepth) : index + ",depth=" + askDepth;
        return askPrices[index];
    }

    /**
     * Get bid price on specified level
     * @param index depth for bid side
     * @return price on specified level
     */
    @Override
    public final double getBidPrice (int index) {
        assert (0 <= index && index < bidDepth) : index + ",depth=" + bidDepth;
        return bidPrices[index];
    }

    /**
     * Get ask volume on specified level
     * @param index depth for ask side
     * @return volume on specified level
     */
    @Override
    public final double getAskVolume (int index) {
        assert (0 <= index && index < askDepth) : index + ",depth=" + askDepth;
        // Sizes are stored as long, so volumes read back are whole numbers.
        return askSizes[index];
    }
    
    /**
     * Get bid volume on specified level
     * @param index depth for bid side
     * @return volume on specified level
     */
    @Override
    public final double getBidVolume (int index) {
        assert (0 <= index && index < bidDepth) : index + ",depth=" + bidDepth;
        return bidSizes[index];
    }

    /**
     * Return size of the full ask snapshot side
     * @return size of the full ask snapshot
     */
    @Override
    public final int getAskSnapshotSize() {
        return askDepth;
    }
    
    /**
     * Return size of the full bid snapshot side
     * @return size of the full bid snapshot
     */
    @Override
    public final int getBidSnapshotSize() {
        return bidDepth;
    }
    
    /**
     * Return size of the ask update
     * @return size of update
     */
    @Override
    public final int getAskUpdateSize() {
        // As an update, the whole book is one window at offset 0, so when this object is the
        // current side of a diff every level comes from it and none from the previous snapshot.
        return askDepth;
    }
    
    /**
     * Return offset for the ask update
     * @return 0
     */
    @Override
    public final int getAskOffset() {
        return 0;
    }
    
    /**
     * Return size of the bid update
     * @return size of update
     */
    @Override
    public final int getBidUpdateSize() {
        return bidDepth;
    }
    
    /**
     * Return offset for the bid update
     * @return 0
     */
    @Override
    public final int getBidOffset() {
        return 0;
    }

    /**
     * Apply incremental update to the current order book state
     * @param increment the level 2 update to apply
     */
    public final void apply(Level2Message increment) {
        int idx = increment.getDepth ();
        boolean isAsk = increment.isAsk();
        int depth;
        double[] prices;
        long[] sizes;
        if (isAsk) {
            depth = askDepth;
            prices = askPrices;
            sizes = askSizes;
        } else {
            depth = bidDepth;
            prices = bidPrices;
            sizes = bidSizes;
        }

        // These bounds are only checked when assertions are enabled.
        assert(idx < depth || (increment.getAction() == BookUpdateAction.INSERT && idx == depth && idx < prices.length)) : idx + "," + depth;
        assert (maxMarketDepth > 0) : "maxMarketDepth=" + maxMarketDepth;
        assert (maxMarketDepth <= prices.length) : "maxMarketDepth>length " + maxMarketDepth + " " + prices.length;
        switch (increment.getAction ()) {
            case UPDATE: {
                prices[idx] = increment.getPrice ();
                sizes[idx] = (long) increment.getSize ();
                break;
            }
            case INSERT: {
                if (idx < depth) {
                    int len = depth - idx;
                    // Levels shift right, but a full side drops its deepest level. Example:
                    // maxMarketDepth 5 and depth 5, insert at 1: len 4 is cut to 3, levels 1..3
                    // move to 2..4, old level 4 is lost and depth stays 5.
                    if ((idx + len) >= maxMarketDepth) {
                        len = (maxMarketDepth - idx) - 1;
                    }
                    if (len > 0) {
                        System.arraycopy(prices, idx, prices, idx + 1, len);
                        System.arraycopy(sizes, idx, sizes, idx + 1, len);
                    }
                }
                prices[idx] = increment.getPrice();
                sizes[idx] = (long) increment.getSize ();
                if (isAsk) {
                    // Depth grows only while it is below maxMarketDepth.
                    if (askDepth < maxMarketDepth) {
                        askDepth++;
                    }
                    assert (askDepth <= askPrices.length) : askDepth;
                } else {
                    if (bidDepth < maxMarketDepth) {
                        bidDepth++;
                    }
                    assert (bidDepth <= bidPrices.length) : bidDepth;
                }
                break;
            }
            case DELETE: {
                // Deleting the last level needs no shift; the depth is just decreased.
                if (idx < (depth-1)) {
                    int len = depth - idx - 1;
                    System.arraycopy(prices, idx + 1, prices, idx, len);
                    System.arraycopy(sizes, idx + 1, sizes, idx, len);
                }
                if (isAsk) {
                    askDepth--;
                } else {
                    bidDepth--;
                }
                break;
            }
            default:
                throw new IllegalStateException("unexpected action " + increment.getAction());
        }
    }

    /**
     * Apply full snapshot to the current state
     * @param snapshot the snapshot message for one side of the book
     */
    public final void apply(L2SnapshotMessage snapshot) {
        // Each call replaces one side only, and maxMarketDepth is taken from every snapshot
        // message.
        maxMarketDepth = snapshot.getMaxMarketDepth();

        boolean isAsk = snapshot.isAsk();
        double[] prices;
        long[] sizes;
        if (isAsk) {
            prices = askPrices;
            sizes = askSizes;
        } else {
            prices = bidPrices;
            sizes = bidSizes;
        }
        int depth = -1;
        // At most 10 levels are read. The first level where both price and size are NaN ends the
        // side; a level with only one NaN is stored as is, and a NaN size casts to 0.
        for (int i = 0; i < L2SnapshotMessage.NUM_LEVELS; ++i) {
            double price = L2SnapshotHelper.getPrice(snapshot, i);
            double size = L2SnapshotHelper.getSize(snapshot, i);
            if (Double.isNaN(price) && Double.isNaN(size)) {
                // no more data to process
                depth = i;
                break;
            }

            prices[i] = price;
            sizes[i] = (long) size;
        }
        // With no terminator within 10 levels the side is taken as 10 deep, so the arrays must
        // then hold 10 entries.
        if (depth == -1) {
            depth = L2SnapshotMessage.NUM_LEVELS;
        }
        assert (depth <= bidPrices.length) : depth;

        if (isAsk) {
            askDepth = depth;
        } else {
            bidDepth = depth;
        }
    }

    /**
     * Fill snapshot message prices fields from this order book
     * @param snapshot the snapshot which must be filled
     */
    public final void fillSnapshotPrices(L2SnapshotMessage snapshot) {
        boolean isAsk = snapshot.isAsk();
        int depth;
        double[] prices;
        long[] sizes;
        if (isAsk) {
            depth = askDepth;
            prices = askPrices;
            sizes = askSizes;
        } else {
            depth = bidDepth;
            prices = bidPrices;
            sizes = bidSizes;
        }

        for (int i = 0; i < depth; ++i) {
            L2SnapshotHelper.setPrice(snapshot, i, prices[i]);
            L2SnapshotHelper.setSize(snapshot, i, sizes[i]);
        }

        // Depth is passed to the helper for the levels past the valid ones, even when the side is
        // empty.
        L2SnapshotHelper.clearTail(snapshot, depth);
    }

    /**
     * Clear order book 
     */
    public final void clear() {
        // Only the depths are reset; prices, sizes and maxMarketDepth remain.
        bidDepth = askDepth = 0;
    }

    /**
     * Dump current state of order book into string builder
     * @param sb the string builder which must be filled
     */
    public final void dump(StringBuilder sb) {
        // Lines run to the deeper side; the missing side of a level is written as two empty CSV
        // fields.
        int maxDepth = (bidDepth > askDepth) ? bidDepth : askDepth;
        for (int i = 0; i < maxDepth; ++i) {
            if (i < bidDepth && i < askDepth) {
                sb.append(String.format("%f,%d,%f,%d", bidPrices[i], bidSizes[i], askPrices[i], askSizes[i])).append(Util.NATIVE_LINE_BREAK);
            }
            else if (i < bidDepth && i >= askDepth) {
                sb.append(String.format("%f,%d,,", bidPrices[i], bidSizes[i])).append(Util.NATIVE_LINE_BREAK);
            }
            else if (i >= bidDepth && i < askDepth) {
                sb.append(String.format(",,%f,%d", askPrices[i], askSizes[i])).append(Util.NATIVE_LINE_BREAK);
            }
        }
    }
}
