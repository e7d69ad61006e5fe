/*
 * Reports that a book's last snapshot is too old, keeping that snapshot's timestamp and showing it
 * as GMT date-time in the message.
 */
package lansaren.qsrv.hf.blocks.booksim;

import lansaren.util.time.GMT;

public class SnapshotFrequencyException extends BookException {
    /**
     * Millisecond timestamp, as passed to GMT.formatDateTimeMillis.
     */
    public final long                lastSnapshotTimestamp;

    public SnapshotFrequencyException (long timestamp, int nanosComponent, BookPair books,
                                                     Boolean offerSide, long lastSnapshotTimestamp) {
        super (timestamp, nanosComponent, books, offerSide,
               "Last snapshot was received too long ago: " + GMT.formatDateTimeMillis (lastSnapshotTimestamp) + " GMT");
        this.lastSnapshotTimestamp = lastSnapshotTimestamp;
    }
}
