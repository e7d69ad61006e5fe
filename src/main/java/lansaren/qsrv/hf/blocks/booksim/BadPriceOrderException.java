/*
 * Signals that two adjacent prices on one side of a book pair are out of order, keeping both
 * prices as public fields for handlers.
 */
package lansaren.qsrv.hf.blocks.booksim;

@SuppressWarnings("serial")
public class BadPriceOrderException extends BookDataException
{
    public final double         price;
    public final double         prevPrice;

    public BadPriceOrderException (
        long                    timestamp,
        int                     nanosComponent,
        BookPair                books,
        Boolean                 offerSide,
        int                     depth,
        double                  priceAtDepth,
        double                  pricePrevious
    )
    {
        // The message names both depths; for depth 3 with prices 10.5 and 10.2 it reads "Illegal
        // price ordering: price [3] = 10.5; price [2] = 10.2".
        super (
            timestamp,
            nanosComponent,
            books,
            offerSide,
            depth,
            "Illegal price ordering: price [" + depth + "] = " + priceAtDepth +
            "; price [" + (depth - 1) + "] = " + pricePrevious
        );

        price       = priceAtDepth;
        prevPrice   = pricePrevious;
    }   
}
