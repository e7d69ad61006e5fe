/*
 * Reports a DELETE at some depth whose size differs from the expected size, keeping both sizes;
 * depth 2, size 100 against 150 gives "Wrong DELETE size [2] = 100.0; expected 150.0".
 */
package lansaren.qsrv.hf.blocks.booksim;

public class WrongDeleteSizeException extends BookDataException {
    public final double    size;
    public final double    expectedSize;

    public WrongDeleteSizeException (long timestamp, int nanosComponent, BookPair books,
                                                   Boolean offerSide, int depth, double size,
                                                   double expectedSize) {
        super (timestamp, nanosComponent, books, offerSide, depth,
               "Wrong DELETE size [" + depth + "] = " + size + "; expected " + expectedSize);
        this.size = size;
        this.expectedSize = expectedSize;
    }
}
