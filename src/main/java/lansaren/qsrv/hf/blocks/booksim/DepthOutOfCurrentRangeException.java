/*
 * Book data error for a depth beyond a side's current levels, keeping the inclusive upper bound
 * alongside the side and depth passed to BookDataException.
 */
package lansaren.qsrv.hf.blocks.booksim;

public class DepthOutOfCurrentRangeException extends BookDataException {

    public final int maxDepthInclusive;

    public DepthOutOfCurrentRangeException(long timestamp, int nanosComponent, BookPair books, Boolean offerSide, int depth, int maxDepthInclusive) {
        super(timestamp, nanosComponent, books, offerSide, depth, "Depth " + depth + " is out of static range [0 .. " + maxDepthInclusive + "]");
        this.maxDepthInclusive = maxDepthInclusive;
    }

}
