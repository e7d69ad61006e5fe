package lansaren.timebase.api.messages;

/**
 * Reads and writes the levels of an L2SnapshotMessage by index. A level past the tenth reads as
 * unset, and writing it does nothing.
 */
public final class L2SnapshotHelper {
    private L2SnapshotHelper() {
    }

    public static double getPrice(L2SnapshotMessageInfo msg, int level) {
        return level < L2SnapshotMessage.NUM_LEVELS ? msg.getPrice(level) : Double.NaN;
    }

    public static double getSize(L2SnapshotMessageInfo msg, int level) {
        return level < L2SnapshotMessage.NUM_LEVELS ? msg.getSize(level) : Double.NaN;
    }

    public static int getNumOfOrders(L2SnapshotMessageInfo msg, int level) {
        return level < L2SnapshotMessage.NUM_LEVELS ? msg.getNumOfOrders(level) : Integer.MIN_VALUE;
    }

    /**
     * Always null: the ten-level snapshot carries no quote ids.
     */
    public static CharSequence getQuoteId(L2SnapshotMessageInfo msg, int level) {
        return null;
    }

    public static void setPrice(L2SnapshotMessage msg, int level, double price) {
        if (level < L2SnapshotMessage.NUM_LEVELS)
            msg.setPrice(level, price);
    }

    public static void setSize(L2SnapshotMessage msg, int level, double size) {
        if (level < L2SnapshotMessage.NUM_LEVELS)
            msg.setSize(level, size);
    }

    public static void setNumOfOrders(L2SnapshotMessage msg, int level, int numOfOrders) {
        if (level < L2SnapshotMessage.NUM_LEVELS)
            msg.setNumOfOrders(level, numOfOrders);
    }

    /**
     * Unsets every level from depth on.
     */
    public static void clearTail(L2SnapshotMessage msg, int depth) {
        for (int i = depth; i < L2SnapshotMessage.NUM_LEVELS; i++)
            msg.setLevel(i, Double.NaN, Double.NaN, Integer.MIN_VALUE);
    }
}
