/*
 * Drives the level-based processor with snapshots and incremental messages keyed by exchange,
 * symbol and instrument type. With L1 production on, it sends best bid/offer messages to a
 * Recorder. Each test gets fresh fields, but within a test the shared config is changed mid-way,
 * so later messages see the new setting. The tests cover the snapshot order a book needs before it
 * is used, timestamp and entitlement bookkeeping, lookups, the locked hand-over to receivers, and
 * how out-of-range levels are padded or ignored.
 */
package lansaren.qsrv.hf.blocks.l2;

import static lansaren.qsrv.hf.blocks.l2.Recorder.side;
import static lansaren.qsrv.hf.pub.InstrumentType.*;
import static lansaren.timebase.api.messages.BookUpdateAction.*;
import static lansaren.timebase.api.messages.Messages.*;
import static org.junit.jupiter.api.Assertions.*;

import lansaren.timebase.api.messages.L2SnapshotMessage;
import lansaren.timebase.api.messages.Level2Message;

import rtmath.containers.BinaryArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class LevelBasedL2DataProcessorTest {
    private final Recorder out = new Recorder();
    private final L2DataProcessorConfig config = new L2DataProcessorConfig(true, out);
    private final LevelBasedL2DataProcessor<Object> proc = new LevelBasedL2DataProcessor<>(config);

    @Test
    void messagesBuildBooksPerKeyAndSendBbo() {
        Book<Object> book = proc.processMessage(snapshot("XNAS", "AAPL", false, 100, 5, 99, 7));
        assertEquals(List.of(), out.sent, "a bid snapshot alone sends nothing");
        assertSame(book, proc.processMessage(snapshot("XNAS", "AAPL", true, 101, 3, 102, 4)));
        // An update below the top leaves the best prices alone and sends nothing.
        proc.processMessage(level2("XNAS", UPDATE, false, 1, 99, 8, false));
        // Deleting ask level 0 moves 102/4 to the top. Only the ask side changed, so the message
        // carries a NaN bid with a null exchange.
        proc.processMessage(level2("XNAS", DELETE, true, 0, 0, 0, true));
        // Both tops change here, so a single message fills in both sides.
        proc.processMessage(l2("XNAS", false, action(INSERT, false, 0, 100.5, 2), action(UPDATE, true, 0, 101.5, 4)));
        // A different exchange makes a separate book. With the true flag it is usable at once and
        // sends its own top.
        proc.processMessage(l2("XNYS", true, action(INSERT, false, 0, 99, 1), action(INSERT, true, 0, 103, 1)));

        assertEquals(List.of("100.0/5.0@XNAS 101.0/3.0@XNAS", "NaN/NaN@null 102.0/4.0@XNAS",
            "100.5/2.0@XNAS 101.5/4.0@XNAS", "99.0/1.0@XNYS 103.0/1.0@XNYS"), out.sent);
        // Bid 100.5 was inserted at level 0 above 100 and the updated 99/8. The ask side kept one
        // level, whose price was updated from 102 to 101.5.
        assertEquals("100.5/2.0 100.0/5.0 99.0/8.0", side(book, false));
        assertEquals("101.5/4.0", side(book, true));
    }

    @Test
    void bookKeepsEntitlementAndLastUpdateTime() {
        L2SnapshotMessage bids = snapshot("XNAS", "AAPL", false, 100, 5);
        BinaryArray id = new BinaryArray();
        id.append(new byte[] {7, 8});
        bids.setEntitlementId(id);
        bids.setTimeStampMs(1000);
        bids.setOriginalTimestamp(500);
        Book<Object> book = proc.processMessage(bids);
        id.append(new byte[] {9});

        assertEquals(1000, book.getLastUpdateTimestamp());
        assertTrue(book.hasEntitlementId());
        assertEquals(2, book.getEntitlementId().size(), "the book keeps its own copy");
        assertEquals(8, book.getEntitlementId().get(1));

        L2SnapshotMessage asks = snapshot("XNAS", "AAPL", true, 101, 3);
        asks.setTimeStampMs(2000);
        proc.processMessage(asks);
        // An ask snapshot without an entitlement id clears the one set by the bid snapshot, and
        // its timestamp becomes the last update time.
        assertFalse(book.hasEntitlementId());
        assertEquals(2000, book.getLastUpdateTimestamp());

        // With this flag the last update time is taken from the original timestamp (1500), not the
        // message time (3000).
        config.setUseOriginalTimestampAsLast(true);
        Level2Message increment = level2("XNAS", UPDATE, false, 0, 100, 6, true);
        increment.setTimeStampMs(3000);
        increment.setOriginalTimestamp(1500);
        proc.processMessage(increment);
        assertEquals(1500, book.getLastUpdateTimestamp());
    }

    @Test
    void lookupsFindBooksByKeyAndReceiversGetThemLocked() {
        // No book exists until it is created or a message arrives for its key.
        assertNull(proc.getBook("XNAS", "AAPL", EQUITY));
        Book<Object> a = proc.getOrCreateBook("XNAS", "AAPL", EQUITY);
        // Keys compare by content, so a StringBuilder symbol finds the book made with a String.
        assertSame(a, proc.getOrCreateBook("XNAS", new StringBuilder("AAPL"), EQUITY));
        Book<Object> b = proc.getOrCreateBook("XNYS", "AAPL", EQUITY);
        Book<Object> c = proc.getOrCreateBook("XNAS", "MSFT", EQUITY);
        Book<Object> d = proc.getOrCreateBook("XNAS", "AAPL", FUTURE);

        List<Book<?>> got = new ArrayList<>();
        proc.getBooks(got::add);
        // The unfiltered listing follows creation order. The filtered forms select by exchange, or
        // by symbol and instrument type.
        assertEquals(List.of(a, b, c, d), got);
        got.clear();
        proc.getBooks(got::add, "XNAS");
        assertEquals(List.of(a, c, d), got);
        got.clear();
        proc.getBooks(got::add, new StringBuilder("AAPL"), EQUITY);
        assertEquals(List.of(a, b), got);

        // The receiver forms hand over the book locked.
        List<Object> all = new ArrayList<>();
        proc.getBook(book -> all.addAll(List.of(book, isLocked(book))), "XNAS", "AAPL", EQUITY);
        proc.getBook(all::add, "XNAS", "IBM", EQUITY);
        // For the missing IBM book the receiver is still called, with null.
        assertEquals(Arrays.asList(a, true, null), all);

        all.clear();
        ModifiedBookReceiver<Object> receiver = (book, created) -> all.addAll(List.of(book, created, isLocked(book), side(book, false)));
        proc.getOrCreateBook(receiver, "XLON", "AAPL", EQUITY);
        proc.getOrCreateBook(receiver, "XLON", "AAPL", EQUITY);
        proc.processMessage(receiver, snapshot("XNAS", "AAPL", false, 100, 5));
        Book<Object> x = proc.getBook("XLON", "AAPL", EQUITY);
        // Each call adds four entries: the book, the created flag, the lock state and the bids.
        // The second XLON call reports created false, and the snapshot on a is already applied
        // when its receiver runs.
        assertEquals(List.of(x, true, true, "", x, false, true, "", a, false, true, "100.0/5.0"), all);
        assertFalse(isLocked((ConcurrentBook<Object>) a), "unlocked afterwards");
    }

    @Test
    void booksStayUnusableUntilBidThenAskSnapshot() {
        // An ask snapshot before any bid snapshot creates the book but keeps nothing, and
        // increments are dropped. So both sides stay empty and the last update time stays at
        // Long.MIN_VALUE.
        Book<Object> book = proc.processMessage(snapshot("XNAS", "AAPL", true, 101, 3));
        proc.processMessage(level2("XNAS", INSERT, false, 0, 100, 1, true));
        proc.processMessage(l2("XNAS", false, action(INSERT, false, 0, 100, 1)));
        assertEquals(0, book.getSize(true) + book.getSize(false));
        assertEquals(Long.MIN_VALUE, book.getLastUpdateTimestamp());

        proc.processMessage(snapshot("XNAS", "AAPL", false, 99, 1));
        // The second bid snapshot replaces the first, leaving only 100/5.
        proc.processMessage(snapshot("XNAS", "AAPL", false, 100, 5));
        proc.processMessage(level2("XNAS", INSERT, false, 0, 100.5, 1, true));
        assertEquals("100.0/5.0", side(book, false), "still dropped after bid snapshots alone");

        proc.processMessage(snapshot("XNAS", "AAPL", true, 101, 3));
        proc.processMessage(level2("XNAS", INSERT, false, 0, 100.5, 1, true));
        assertEquals("100.5/1.0 100.0/5.0", side(book, false));
        // The book becomes usable at the ask snapshot, which sends the first top. The later bid
        // insert sends a message carrying only the bid side.
        assertEquals(List.of("100.0/5.0@XNAS 101.0/3.0@XNAS", "100.5/1.0@XNAS NaN/NaN@null"), out.sent);
    }

    @Test
    void levelRules() {
        // The first NaN price ends a snapshot.
        Book<Object> book = proc.processMessage(snapshot("XNAS", "AAPL", false, 100, 5, Double.NaN, 1, 98, 1));
        // The ask snapshot makes the book usable, so the increments below are applied.
        proc.processMessage(snapshot("XNAS", "AAPL", true, 101, 3));
        assertEquals("100.0/5.0", side(book, false));

        // Past the end, inserts and updates pad with unset levels and deletes do nothing.
        proc.processMessage(level2("XNAS", INSERT, false, 3, 97, 1, false));
        proc.processMessage(level2("XNAS", UPDATE, true, 2, 103, 1, false));
        proc.processMessage(level2("XNAS", DELETE, true, 7, 0, 0, true));
        // Inserting at bid level 3 with one level present fills levels 1 and 2 with NaN/NaN.
        // Updating ask level 2 pads level 1, and deleting ask level 7 of three leaves the side as
        // it was.
        assertEquals("100.0/5.0 NaN/NaN NaN/NaN 97.0/1.0", side(book, false));
        assertEquals("101.0/3.0 NaN/NaN 103.0/1.0", side(book, true));
        assertEquals(List.of("100.0/5.0@XNAS 101.0/3.0@XNAS"), out.sent, "the top did not change");

        // With produceL1 off nothing is sent.
        config.setProduceL1(false);
        // This delete changes the best bid, so only the switched-off setting keeps a message from
        // being sent.
        proc.processMessage(level2("XNAS", DELETE, false, 0, 0, 0, true));
        assertEquals(1, out.sent.size());
    }

    // Whether another thread has to wait for the book's lock (it takes the lock once it is free).
    private static boolean isLocked(ConcurrentBook<?> book) {
        Thread t = new Thread(() -> {
            try {
                book.lock();
                book.unlock();
            } catch (InterruptedException e) {
                // lock() can throw InterruptedException, so the handler restores the thread's
                // interrupt flag.
                Thread.currentThread().interrupt();
            }
        });
        // A daemon thread still waiting on the lock does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        // The spin ends once the thread has finished, meaning it got the lock at once, or once it
        // is parked in WAITING.
        while (t.isAlive() && t.getState() != Thread.State.WAITING)
            Thread.onSpinWait();
        return t.isAlive();
    }
}
