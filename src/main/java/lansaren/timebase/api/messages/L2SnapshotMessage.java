/*
 * Holds one side of a book as a fixed ten-level snapshot, in parallel arrays of price, size and
 * order count indexed by level. isAsk picks the side. The level setters are package-private, so
 * code in other packages writes levels through L2SnapshotHelper, which ignores indexes past nine.
 * The getters index the arrays directly. clone gives the copy arrays of its own, so the copy can
 * be kept while the original is refilled.
 */
package lansaren.timebase.api.messages;

import java.util.Arrays;

public class L2SnapshotMessage extends MarketMessage implements L2SnapshotMessageInfo {
    public static final int NUM_LEVELS = 10;

    private boolean isAsk;
    /**
     * Starts at the array length. setMaxMarketDepth accepts any short, including values above ten
     * (the tests use 20), while the arrays stay ten long.
     */
    private short maxMarketDepth = NUM_LEVELS;
    private double[] prices = new double[NUM_LEVELS];
    private double[] sizes = new double[NUM_LEVELS];
    private int[] numOfOrders = new int[NUM_LEVELS];

    /**
     * Fills every level with the unset markers, because Java's zero defaults would otherwise read
     * as a real level priced at 0 with size 0.
     */
    public L2SnapshotMessage() {
        Arrays.fill(prices, Double.NaN);
        Arrays.fill(sizes, Double.NaN);
        Arrays.fill(numOfOrders, Integer.MIN_VALUE);
    }

    @Override
    public boolean isAsk() {
        return isAsk;
    }

    public void setIsAsk(boolean isAsk) {
        this.isAsk = isAsk;
    }

    @Override
    public short getMaxMarketDepth() {
        return maxMarketDepth;
    }

    public void setMaxMarketDepth(short maxMarketDepth) {
        this.maxMarketDepth = maxMarketDepth;
    }

    /**
     * No range check here: a level outside 0..9 throws ArrayIndexOutOfBoundsException, whereas
     * L2SnapshotHelper returns the unset values instead.
     */
    @Override
    public double getPrice(int level) {
        return prices[level];
    }

    @Override
    public double getSize(int level) {
        return sizes[level];
    }

    @Override
    public int getNumOfOrders(int level) {
        return numOfOrders[level];
    }

    /**
     * Writes all three fields of one level together; L2SnapshotHelper.clearTail calls it to unset
     * the levels from a given depth down.
     */
    void setLevel(int level, double price, double size, int orders) {
        prices[level] = price;
        sizes[level] = size;
        numOfOrders[level] = orders;
    }

    void setPrice(int level, double price) {
        prices[level] = price;
    }

    void setSize(int level, double size) {
        sizes[level] = size;
    }

    void setNumOfOrders(int level, int orders) {
        numOfOrders[level] = orders;
    }

    public double getPrice0() { return prices[0]; }
    public double getPrice1() { return prices[1]; }
    public double getPrice2() { return prices[2]; }
    public double getPrice3() { return prices[3]; }
    public double getPrice4() { return prices[4]; }
    public double getPrice5() { return prices[5]; }
    public double getPrice6() { return prices[6]; }
    public double getPrice7() { return prices[7]; }
    public double getPrice8() { return prices[8]; }
    public double getPrice9() { return prices[9]; }

    public double getSize0() { return sizes[0]; }
    public double getSize1() { return sizes[1]; }
    public double getSize2() { return sizes[2]; }
    public double getSize3() { return sizes[3]; }
    public double getSize4() { return sizes[4]; }
    public double getSize5() { return sizes[5]; }
    public double getSize6() { return sizes[6]; }
    public double getSize7() { return sizes[7]; }
    public double getSize8() { return sizes[8]; }
    public double getSize9() { return sizes[9]; }

    public int getNumOfOrders0() { return numOfOrders[0]; }
    public int getNumOfOrders1() { return numOfOrders[1]; }
    public int getNumOfOrders2() { return numOfOrders[2]; }
    public int getNumOfOrders3() { return numOfOrders[3]; }
    public int getNumOfOrders4() { return numOfOrders[4]; }
    public int getNumOfOrders5() { return numOfOrders[5]; }
    public int getNumOfOrders6() { return numOfOrders[6]; }
    public int getNumOfOrders7() { return numOfOrders[7]; }
    public int getNumOfOrders8() { return numOfOrders[8]; }
    public int getNumOfOrders9() { return numOfOrders[9]; }

    /**
     * The copy has levels of its own.
     */
    @Override
    public L2SnapshotMessage clone() {
        // Each array is cloned, so later writes to this message's levels do not reach the copy;
        // the test Recorder relies on this when it keeps snapshots that the processor reuses.
        L2SnapshotMessage copy = (L2SnapshotMessage) super.clone();
        copy.prices = prices.clone();
        copy.sizes = sizes.clone();
        copy.numOfOrders = numOfOrders.clone();
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString()).append(isAsk ? " asks" : " bids");
        // Stops at the first NaN price, so only the filled levels print; bids 100 for 1 and 99 for
        // 2 end the text with " bids 100.0/1.0 99.0/2.0".
        for (int i = 0; i < NUM_LEVELS && !Double.isNaN(prices[i]); i++)
            sb.append(' ').append(prices[i]).append('/').append(sizes[i]);
        return sb.toString();
    }
}
