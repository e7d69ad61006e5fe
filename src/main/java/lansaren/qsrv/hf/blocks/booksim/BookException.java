/*
 * Unchecked error about a book pair: the constructor builds the full message from time, book, side
 * and text, then keeps each of them in public final fields for handlers.
 */
package lansaren.qsrv.hf.blocks.booksim;

import lansaren.util.time.GMT;

@SuppressWarnings("serial")
public abstract class BookException extends RuntimeException
{
    public final long           timestamp;
    public final int            nanosComponent;
    public final BookPair       books;
    public final Boolean        offerSide;

    private static String buildMessage (
        long                    timestamp,
        int                     nanosComponent,
        BookPair                books,
        Boolean                 offerSide,
        String                  message
    )
    {
        StringBuilder               sb = new StringBuilder ();

        // Long.MIN_VALUE marks an unknown time, so the message starts with "In" and no timestamp
        // instead of "At <time> in".
        if (timestamp == Long.MIN_VALUE) {
            sb.append("In ");
        } else {
            sb.append("At ");
            sb.append(GMT.formatNanos(timestamp, nanosComponent));
            sb.append(" in ");
        }
        sb.append (books);

        // A null side leaves the side out of the message; true adds ":Offers" and false adds
        // ":Bids".
        if (offerSide != null) {
            sb.append(offerSide ? ":Offers" : ":Bids");
        }

        sb.append (": ");
        sb.append (message);

        return sb.toString ();
    }
 
    public BookException (
        long                    timestamp,
        int                     nanosComponent,
        BookPair                books,
        Boolean                 offerSide,
        String                  message
    )
    {
        super (buildMessage (timestamp, nanosComponent, books, offerSide, message));

        this.timestamp = timestamp;
        this.nanosComponent = nanosComponent;
        this.books = books;
        this.offerSide = offerSide;
    }

    /**
     * Returning without calling the superclass skips recording the call stack, which makes
     * construction cheaper but leaves these exceptions with no trace.
     */
    @Override
    public Throwable fillInStackTrace ()
    {
        return (null);
    }
}
