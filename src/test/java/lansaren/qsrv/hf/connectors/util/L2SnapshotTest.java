/*
 * Drives L2Snapshot through snapshot and incremental level-2 messages and checks the book through
 * the text form from Books. The first test chains apply, fillSnapshotPrices, copy, dump and clear
 * on one book, so each step starts from the state the one before left. The second covers NaN
 * levels in snapshots and inserts into a side already at its maximum depth. Private helpers build
 * equity messages for XNAS with a given maximum depth.
 */
package lansaren.qsrv.hf.connectors.util;

import static lansaren.qsrv.hf.connectors.util.Books.*;
import static lansaren.timebase.api.messages.BookUpdateAction.*;
import static lansaren.timebase.api.messages.Messages.level2;
import static org.junit.jupiter.api.Assertions.*;

import lansaren.timebase.api.messages.BookUpdateAction;
import lansaren.timebase.api.messages.L2SnapshotMessage;
import lansaren.timebase.api.messages.Level2Message;
import lansaren.timebase.api.messages.Messages;

import org.junit.jupiter.api.Test;

class L2SnapshotTest {

    @Test
    void appliesMessagesAndCopiesFillsDumpsAndClears() {
        L2Snapshot book = new L2Snapshot(5);
        // The 7.9 size shows up as 7 below.
        book.apply(snapshot(false, 5, 100, 5, 99, 7.9, 98, 1));
        book.apply(snapshot(true, 5, 101, 3));
        assertEquals("100.0/5 99.0/7 98.0/1 | 101.0/3", text(book), "sizes are cut to whole numbers");

        // Traced: the bid insert at 1 gives 100/5 99.5/2 99/7 98/1. Deleting bid 0 leaves 99.5/2
        // 99/7 98/1. The ask becomes 101/4, and the insert at 1 adds 102/1.
        book.apply(increment(INSERT, false, 1, 99.5, 2));
        book.apply(increment(UPDATE, true, 0, 101, 4));
        book.apply(increment(DELETE, false, 0, 0, 0));
        book.apply(increment(INSERT, true, 1, 102, 1));
        assertEquals("99.5/2 99.0/7 98.0/1 | 101.0/4 102.0/1", text(book));

        L2SnapshotMessage msg = snapshot(true, 5, 1, 1, 2, 1, 3, 1);
        // The message starts with three ask levels. After filling it from the book, whose ask side
        // is two deep, applying it shows only the book's two levels.
        book.fillSnapshotPrices(msg);
        L2Snapshot filled = new L2Snapshot(5);
        filled.apply(msg);
        assertEquals("| 101.0/4 102.0/1", text(filled), "levels past the depth are unset");

        L2Snapshot copy = new L2Snapshot(5);
        copy.copy(book);
        assertEquals(text(book), text(copy));
        assertEquals(5, copy.maxMarketDepth);

        StringBuilder dump = new StringBuilder();
        book.dump(dump);
        // One line per level: bid price, bid size, ask price, ask size, with prices at six
        // decimals. The third line has no ask, so its ask fields are empty.
        assertEquals("99.500000,2,101.000000,4|99.000000,7,102.000000,1|98.000000,1,,", String.join("|", dump.toString().lines().toList()));
        dump.setLength(0);
        // An empty bid side leaves the two leading fields empty.
        book("| 102.0/1").dump(dump);
        assertEquals(",,102.000000,1", dump.toString().trim());

        book.clear();
        assertEquals("|", text(book));
    }

    @Test
    void snapshotAndInsertLimits() {
        L2Snapshot book = new L2Snapshot(3);
        // A level with only one NaN is kept; both NaN ends the side.
        book.apply(snapshot(false, 3, 100, 5, Double.NaN, 2, 98, Double.NaN, Double.NaN, Double.NaN, 96, 1));
        // The NaN size of the third level reads back as 0. The 96/1 level after the all-NaN pair
        // is never reached.
        assertEquals("100.0/5 NaN/2 98.0/0 |", text(book));

        // A side at maxMarketDepth keeps its depth and loses its deepest level on insert.
        book.apply(snapshot(false, 3, 100, 5, 99, 2, 98, 1));
        // Traced: 100/5 99/2 98/1 becomes 100/5 99.5/4 99/2, and 98/1 falls off the end.
        book.apply(increment(INSERT, false, 1, 99.5, 4));
        assertEquals("100.0/5 99.5/4 99.0/2 |", text(book));
        // Inserting at the last slot pushes 99/2 out instead of adding a fourth level.
        book.apply(increment(INSERT, false, 2, 99.2, 1));
        assertEquals("100.0/5 99.5/4 99.2/1 |", text(book));
    }

    private static L2SnapshotMessage snapshot(boolean ask, int maxDepth, double... levels) {
        L2SnapshotMessage msg = Messages.snapshot("XNAS", "AAPL", ask, levels);
        msg.setMaxMarketDepth((short) maxDepth);
        return msg;
    }

    /**
     * Every increment is marked as not the last of its batch.
     */
    private static Level2Message increment(BookUpdateAction action, boolean ask, int depth, double price, double size) {
        return level2("XNAS", action, ask, depth, price, size, false);
    }
}
