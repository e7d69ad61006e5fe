package lansaren.timebase.api.messages;

/**
 * One side of a book, up to ten levels, best first. An unset level has a NaN price and size and
 * Integer.MIN_VALUE orders. Read levels through L2SnapshotHelper.
 */
public interface L2SnapshotMessageInfo extends MarketMessageInfo {
    boolean isAsk();

    short getMaxMarketDepth();

    double getPrice(int level);

    double getSize(int level);

    int getNumOfOrders(int level);
}
