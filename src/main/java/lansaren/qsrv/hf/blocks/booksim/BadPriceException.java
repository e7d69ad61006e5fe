/*
 * Signals an illegal price at one depth on one side of a book pair. It keeps the bad price in a
 * public field and passes a formatted message up to BookDataException.
 */
package lansaren.qsrv.hf.blocks.booksim;

@SuppressWarnings("serial")
public class BadPriceException extends BookDataException {
    public final double             price;

    public BadPriceException (
        long                        timestamp,
        int                         nanosComponent,
        BookPair                    books,
        Boolean                     offerSide,
        int                         depth,
        double                      price
    )
    {
        super (
            timestamp,
            nanosComponent,
            books, offerSide,
            depth,
            "Price [" + depth + "] = " + price + " is illegal"
        );

        this.price = price;
    }
}
