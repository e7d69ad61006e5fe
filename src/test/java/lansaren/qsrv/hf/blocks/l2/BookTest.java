/*
 * Checks walking and text dumping of one book: the fields give it three bid levels and the
 * constructor adds one ask level. The nested Walker records each callback as a string, so each
 * assertion compares the visiting order and the point where a false return cuts the walk short.
 */
package lansaren.qsrv.hf.blocks.l2;

import static lansaren.timebase.api.messages.Messages.snapshot;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BookTest {
    private final LevelBasedL2DataProcessor<Object> processor = new LevelBasedL2DataProcessor<>();
    /**
     * Field initializers run before the constructor body, so this bid snapshot reaches the
     * processor before the ask snapshot. The processor tests show that a book stays empty unless a
     * bid snapshot comes first.
     */
    private final Book<Object> book = processor.processMessage(snapshot("XNAS", "AAPL", false, 100, 5, 99, 7, 98, 1));

    BookTest() {
        processor.processMessage(snapshot("XNAS", "AAPL", true, 101, 3));
    }

    @Test
    void walkVisitsLevelsInTheChosenOrder() {
        // The default order visits every bid level and then every ask level. Horizontal alternates
        // the sides by level, then lists the remaining bids once the single ask level is used up.
        assertEquals(List.of("start", "bid0 100.0", "bid1 99.0", "bid2 98.0", "ask0 101.0", "end"), walk(9, null));
        assertEquals(List.of("start", "bid0 100.0", "ask0 101.0", "bid1 99.0", "bid2 98.0", "end"),
            walk(9, BookWalker.Direction.HORIZONTAL));
        Walker asks = new Walker(9);
        // Walking one side makes neither the start nor the end callback.
        book.walk(asks, true);
        assertEquals(List.of("ask0 101.0"), asks.calls);

        // A false return stops the walk; only the horizontal walk still finishes.
        assertEquals(List.of("start", "bid0 100.0", "bid1 99.0"), walk(2, null));
        // Trace with items 2: after bid0 one item is recorded (1 < 2, go on), and after ask0 two
        // are (2 < 2 fails), yet the end is still reported. A false from onWalkStarted stops even
        // that.
        assertEquals(List.of("start", "bid0 100.0", "ask0 101.0", "end"), walk(2, BookWalker.Direction.HORIZONTAL));
        assertEquals(List.of("start"), walk(-1, BookWalker.Direction.HORIZONTAL));
    }

    @Test
    void dumperWritesATextTable() {
        assertEquals(List.of(
            "Book AAPL:EQUITY:XNAS",
            "-----------------------------------------------------",
            "N |       Ask (Price/Size) |       Bid (Price/Size) |",
            "-----------------------------------------------------",
            " 0|              101.0/3.0 |              100.0/5.0 |",
            " 1|                        |               99.0/7.0 |",
            " 2|                        |               98.0/1.0 |",
            "-----------------------------------------------------"),
            new BookDumper().dump(book, new StringBuilder()).toString().lines().toList());
        // The one-argument form throws IllegalStateException for this book.
        assertThrows(IllegalStateException.class, () -> new BookDumper().dump(book));
    }

    private List<String> walk(int items, BookWalker.Direction direction) {
        Walker walker = new Walker(items);
        if (direction == null)
            book.walk(walker);
        else
            book.walk(walker, direction);
        return walker.calls;
    }

    /**
     * Records the calls; stops after the given number of items, or at the start when it is negative.
     */
    private static final class Walker implements BookWalker {
        final List<String> calls = new ArrayList<>();
        final int items;

        Walker(int items) {
            this.items = items;
        }

        @Override
        public boolean onWalkStarted(Book book) {
            calls.add("start");
            return items >= 0;
        }

        @Override
        public boolean onBookItem(Book book, boolean isAsk, int level, BookItem item) {
            calls.add((isAsk ? "ask" : "bid") + level + " " + item.getPrice());
            return calls.size() - 1 < items;
        }

        @Override
        public boolean onWalkFinished(Book book) {
            calls.add("end");
            return true;
        }
    }
}
