/*
 * Reports a bid snapshot followed by a message that is not an offer snapshot.
 */
package lansaren.qsrv.hf.blocks.booksim;

public class OfferSnapshotMissingException extends BookException
{
    public OfferSnapshotMissingException (long timestamp, int nanosComponent, BookPair books)
    {
        super (timestamp, nanosComponent, books, null, "Message following a bid snapshot is not an offer snapshot");
    }
}
