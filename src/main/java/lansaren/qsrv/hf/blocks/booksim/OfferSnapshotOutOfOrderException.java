/*
 * Reports an offer snapshot that arrives after any message other than the bid snapshot; no side is
 * given.
 */
package lansaren.qsrv.hf.blocks.booksim;

public class OfferSnapshotOutOfOrderException extends BookException
{
    public OfferSnapshotOutOfOrderException (long timestamp, int nanosComponent, BookPair books)
    {
        super (timestamp, nanosComponent, books, null, "Offer snapshot follows a message other than the bid snapshot.");
    }
}
