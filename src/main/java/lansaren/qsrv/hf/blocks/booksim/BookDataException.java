/*
 * Base for book errors tied to one level, adding the depth to the time, book pair, side and
 * message that BookException already keeps.
 */
package lansaren.qsrv.hf.blocks.booksim;

@SuppressWarnings("serial")
public abstract class BookDataException extends BookException
{
    public final int            depth;

    public BookDataException (
        long                    timestamp,
        int                     nanosComponent,
        BookPair                books,
        Boolean                 offerSide,
        int                     depth,
        String                  message
    )
    {
        super (timestamp, nanosComponent, books, offerSide, message);

        this.depth = depth;
    }    
}
