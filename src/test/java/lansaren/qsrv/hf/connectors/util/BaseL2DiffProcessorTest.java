/*
 * Tests the base diff processor through Differ, which either diffs the previous book and the
 * update level by level or runs a scripted series of sends. ProcessDiff checks the previous book,
 * the update and the depth, then calls doProcessDiff. The tests show that on success the sent
 * changes reach the channel and the merged book lands in the given state. On refusal, nothing is
 * sent and the state is untouched. With debug on, changes that do not turn the previous book into
 * the update make it throw IllegalArgumentException.
 */
package lansaren.qsrv.hf.connectors.util;

import static lansaren.qsrv.hf.connectors.util.BaseL2DiffProcessor.IsValidSnapshot;
import static lansaren.qsrv.hf.connectors.util.Books.*;
import static lansaren.timebase.api.messages.BookUpdateAction.*;
import static org.junit.jupiter.api.Assertions.*;

import lansaren.data.stream.MessageChannel;
import lansaren.timebase.api.messages.BookUpdateAction;
import lansaren.timebase.api.messages.Level2Message;
import lansaren.timebase.api.messages.MarketMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class BaseL2DiffProcessorTest {
    private final Recorder out = new Recorder();
    /**
     * Three bid levels and two ask levels, used as the previous book in every test.
     */
    private final L2Snapshot prev = book("100.0/10 99.0/20 98.0/30 | 101.0/5 102.0/6");

    @Test
    void isValidSnapshotChecksOrderAndValues() {
        // Equal best bid and ask count as valid. The bad cases are a crossed book, rising bids,
        // falling asks, a NaN price on either side and a negative size on either side.
        assertTrue(IsValidSnapshot(book("10.0/1 9.5/2 | 10.0/1 10.5/3"), 5), "touching sides are valid");
        assertTrue(IsValidSnapshot(book("|"), 1));
        for (String bad : List.of("10.0/1 | 9.9/1", "9.5/1 10.0/1 |", "| 11.0/1 10.5/1", "NaN/1 |", "| NaN/1", "10.0/-1 |", "| 10.0/-1"))
            assertFalse(IsValidSnapshot(book(bad), 5), bad);
        // A market depth of 0 rejects even an ordered, uncrossed book.
        assertFalse(IsValidSnapshot(book("10.0/1 | 11.0/1"), 0));
    }

    @Test
    void processDiffSendsChangesAndStoresTheMergedBook() {
        Differ differ = new Differ(out, true, null);
        L2Snapshot state = new L2Snapshot(5);
        // Bid level 1 and ask level 0 are updated; the other levels come from the previous book.
        assertTrue(differ.ProcessDiff(prev, new Window(book("99.5/7 | 101.0/8"), 1, 3, 0, 2), 5, state));
        // The bid window covers level 1 only (offset 1, one level), so 99 becomes 99.5 by a delete
        // and an insert. The ask window covers level 0 at the same price 101, so the size change
        // from 5 to 8 is an update. Only the final message is flagged last.
        assertEquals(List.of("bid DELETE 1 99.0/20.0", "bid INSERT 1 99.5/7.0", "ask UPDATE 0 101.0/8.0 last"), out.sent);
        assertEquals("100.0/10 99.5/7 98.0/30 | 101.0/8 102.0/6", text(state));

        out.sent.clear();
        L2Snapshot next = book("100.0/10 99.5/7 98.0/30 | 101.0/9");
        // With a full snapshot as the update, ask 101 changes size and the second ask level
        // disappears, deleted at level 1.
        assertTrue(differ.ProcessDiff(book(text(state)), next, 5, state));
        assertEquals(List.of("ask UPDATE 0 101.0/9.0", "ask DELETE 1 102.0/6.0 last"), out.sent);
        assertEquals(text(next), text(state));

        out.sent.clear();
        assertTrue(differ.ProcessDiff(next, next, 5, state));
        assertEquals(List.of(), out.sent, "no change, no message");
    }

    @Test
    void debugModeChecksEveryChange() {
        L2Snapshot cur = book("100.0/10 99.0/21 98.0/30 | 101.0/5 102.0/6");
        // The script sends nothing although bid level 1 changed size from 20 to 21, so debug mode
        // throws. With debug off the same empty diff is accepted.
        assertThrows(IllegalArgumentException.class, () -> new Differ(out, true, p -> true).ProcessDiff(prev, cur, 5, null));
        assertTrue(new Differ(out, false, p -> true).ProcessDiff(prev, cur, 5, null), "unchecked with debug off");

        // None of these turns prev into cur: an update giving bid level 1 the price 99.5, an extra
        // bid at level 0, and a delete at level 3 where only levels 0 to 2 exist.
        List<Predicate<Differ>> wrong = List.of(
            p -> p.send(UPDATE, 1, false, 99.5, 21),
            p -> p.send(INSERT, 0, false, 101.5, 1),
            p -> p.send(DELETE, 3, false, 0, 0));
        for (Predicate<Differ> script : wrong)
            assertThrows(IllegalArgumentException.class, () -> new Differ(out, true, script).ProcessDiff(prev, cur, 5, null));
    }

    @Test
    void processDiffRefusesInvalidUpdates() {
        Differ differ = new Differ(out, true, null);
        L2Snapshot state = book("1.0/1 | 2.0/1");
        List<IUpdateSnapshot> invalid = List.of(
            book("101.5/1 | 101.0/5"),
            new Window(book("97.0/1 |"), 0, 3, 0, 2),       // merged bids 97, 99, 98
            new Window(book("99.5/7 |"), 1, 4, 0, 2),       // bid level 3 in neither window nor previous
            new Window(book("98.0/1 97.0/1 |"), 2, 3, 0, 2)); // window ends past the new side
        for (IUpdateSnapshot cur : invalid)
            assertFalse(differ.ProcessDiff(prev, cur, 5, state));
        // The previous book is checked as well: a NaN price there refuses the diff.
        assertFalse(differ.ProcessDiff(book("NaN/1 |"), book("100.0/1 |"), 5, state));
        assertFalse(differ.ProcessDiff(prev, prev, 0, state));
        // The script sends an update and then reports failure. The assertions below show that the
        // change never reached the channel.
        assertFalse(new Differ(out, true, p -> !p.send(UPDATE, 0, false, 100.0, 11)).ProcessDiff(prev, prev, 5, state));

        assertEquals(List.of(), out.sent);
        assertEquals("1.0/1 | 2.0/1", text(state));
    }

    /**
     * Diffs level by level (same price: update; other price: delete and insert), or runs a script.
     */
    private static final class Differ extends BaseL2DiffProcessor {
        private final Predicate<Differ> script;

        Differ(Recorder out, boolean debug, Predicate<Differ> script) {
            super(new Level2Message(), out, debug);
            this.script = script;
        }

        @Override
        protected boolean doProcessDiff(IFullSnapshot prev, IUpdateSnapshot cur, int marketDepth) {
            // A script both sends through send and decides the result.
            if (script != null)
                return script.test(this);
            diff(prev, cur, false);
            diff(prev, cur, true);
            return true;
        }

        /**
         * Returns true so that scripts can use sends inside a predicate.
         */
        boolean send(BookUpdateAction action, int depth, boolean ask, double price, double size) {
            sendChanges(action, depth, ask, price, size);
            return true;
        }

        private void diff(IFullSnapshot prev, IUpdateSnapshot cur, boolean ask) {
            // n is the size of the previous side and m the size of the new one. Levels in [offset,
            // end) are read from cur at index i - offset, and all other levels below m come from
            // prev.
            int n = ask ? prev.getAskSnapshotSize() : prev.getBidSnapshotSize();
            int m = ask ? cur.getAskSnapshotSize() : cur.getBidSnapshotSize();
            int offset = ask ? cur.getAskOffset() : cur.getBidOffset();
            int end = offset + (ask ? cur.getAskUpdateSize() : cur.getBidUpdateSize());
            for (int i = 0; i < Math.max(m, n); i++) {
                boolean updated = i >= offset && i < end;
                // Past m the price is not used. Past n the old price is NaN, which equals no
                // price, so such levels go straight to delete or insert.
                double price = i < m ? level(updated ? cur : prev, ask, updated ? i - offset : i, true) : 0;
                double size = i < m ? level(updated ? cur : prev, ask, updated ? i - offset : i, false) : 0;
                double oldPrice = i < n ? level(prev, ask, i, true) : Double.NaN;
                // When the price is the same at the same level, an update is sent only if the size
                // differs.
                if (i < m && price == oldPrice) {
                    if (size != level(prev, ask, i, false))
                        sendChanges(UPDATE, i, ask, price, size);
                    continue;
                }
                if (i < n)
                    sendChanges(DELETE, Math.min(i, m), ask, oldPrice, level(prev, ask, i, false));
                // For i below m, a delete followed by an insert at i replaces the level in place.
                if (i < m)
                    sendChanges(INSERT, i, ask, price, size);
            }
        }

        private static double level(IFullSnapshot s, boolean ask, int i, boolean price) {
            return ask ? (price ? s.getAskPrice(i) : s.getAskVolume(i)) : (price ? s.getBidPrice(i) : s.getBidVolume(i));
        }
    }

    /**
     * An update whose levels start at the given offsets, for new sides of the given sizes.
     */
    private record Window(L2Snapshot levels, int bidOffset, int bidSize, int askOffset, int askSize) implements IUpdateSnapshot {
        public double getAskPrice(int i) { return levels.getAskPrice(i); }
        public double getBidPrice(int i) { return levels.getBidPrice(i); }
        public double getAskVolume(int i) { return levels.getAskVolume(i); }
        public double getBidVolume(int i) { return levels.getBidVolume(i); }
        public int getAskSnapshotSize() { return askSize; }
        public int getBidSnapshotSize() { return bidSize; }
        /**
         * Update sizes come from the levels given, so an offset plus this count beyond the
         * snapshot size makes ProcessDiff refuse the update.
         */
        public int getAskUpdateSize() { return levels.askDepth; }
        public int getAskOffset() { return askOffset; }
        public int getBidUpdateSize() { return levels.bidDepth; }
        public int getBidOffset() { return bidOffset; }
    }

    /**
     * Keeps each message as text taken at send time, since the processor reuses it.
     */
    private static final class Recorder implements MessageChannel<MarketMessage> {
        final List<String> sent = new ArrayList<>();

        @Override
        public void send(MarketMessage msg) {
            Level2Message m = (Level2Message) msg;
            // Each line reads side, action, depth, price/size and an optional last marker, such as
            // "bid INSERT 1 99.5/7.0".
            sent.add((m.isAsk() ? "ask " : "bid ") + m.getAction() + " " + m.getDepth() + " " + m.getPrice() + "/" + m.getSize() +
                (m.isLast() ? " last" : ""));
        }

        @Override
        public void close() {
        }
    }
}
