/*
 * Signals an illegal size at one depth on one side of a book pair. It keeps the bad size in a
 * public field and passes a formatted message up to BookDataException.
 */
package lansaren.qsrv.hf.blocks.booksim;

@SuppressWarnings("serial")
public class BadSizeException extends BookDataException {
    public final double             size;

    public BadSizeException (
        long                        timestamp,
        int                         nanosComponent,
        BookPair                    books,
        Boolean                     offerSide,
        int                         depth,
        double                      size
    )
    {
        super (
            timestamp,
            nanosComponent,
            books, offerSide,
            depth,
            "Size [" + depth + "] = " + size + " is illegal"
        );

        this.size = size;
    }
}
