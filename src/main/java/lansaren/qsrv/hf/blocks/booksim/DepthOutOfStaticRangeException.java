/*
 * Thrown by BookPair.processIncrement, after invalidating the side's book, when an explicit
 * action's depth lies outside zero to the level limit.
 */
package lansaren.qsrv.hf.blocks.booksim;

public class DepthOutOfStaticRangeException extends BookDataException {

    public DepthOutOfStaticRangeException(long timestamp, int nanosComponent, BookPair books, Boolean offerSide, int depth) {
        super(timestamp, nanosComponent, books, offerSide, depth, "Depth " + depth + " is out of static range");

    }
}
