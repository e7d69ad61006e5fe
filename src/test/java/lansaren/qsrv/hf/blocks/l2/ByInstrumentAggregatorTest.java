/*
 * Checks that the aggregator groups the wrapped processor's books per instrument and pushes merged
 * and per-exchange snapshots. Messages sent through the aggregator build AAPL books on two
 * exchanges and one MSFT book. The config routes the pushed snapshots to a Recorder, which keeps
 * them as text.
 */
package lansaren.qsrv.hf.blocks.l2;

import static lansaren.qsrv.hf.pub.InstrumentType.EQUITY;
import static lansaren.timebase.api.messages.BookUpdateAction.INSERT;
import static lansaren.timebase.api.messages.Messages.*;
import static org.junit.jupiter.api.Assertions.*;

import lansaren.timebase.api.messages.Level2Action;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class ByInstrumentAggregatorTest {

    @Test
    void groupsBooksPerInstrumentAndPushesSnapshots() {
        Recorder out = new Recorder();
        LevelBasedL2DataProcessor<Object> processor = new LevelBasedL2DataProcessor<>(new L2DataProcessorConfig(true, out));
        ByInstrumentAggregator<LevelBasedL2DataProcessor<Object>> aggregator = new ByInstrumentAggregator<>(processor);

        Book<?> aaplNas = aggregator.processMessage(snapshot("XNAS", "AAPL", false, 100, 5, 99, 1));
        Book<?> msftNas = aggregator.processMessage(snapshot("XNAS", "MSFT", false, 50, 1));
        // This l2 call takes no symbol, yet the lookups below find its book under AAPL. With the
        // true flag the book is usable at once, without separate bid and ask snapshots.
        Book<?> aaplNys = aggregator.processMessage(l2("XNYS", true,
            action(INSERT, false, 0, 100, 3), action(INSERT, true, 0, 100.5, 1), action(INSERT, true, 1, 101, 4)));
        aggregator.processMessage(snapshot("XNAS", "AAPL", true, 101, 2));
        aggregator.processMessage(snapshot("XNAS", "MSFT", true, 51, 1));
        assertSame(aaplNys, aggregator.processMessage(level2("XNYS", INSERT, false, 1, 99, 2, true)));

        List<Book<?>> got = new ArrayList<>();
        aggregator.getBooks(got::add);
        // Books come grouped by instrument, so aaplNys precedes msftNas although it was created
        // later.
        assertEquals(List.of(aaplNas, aaplNys, msftNas), got);
        got.clear();
        aggregator.getBooks(got::add, "AAPL", EQUITY);
        assertEquals(List.of(aaplNas, aaplNys), got);
        got.clear();
        aggregator.getBooks(got::add, "XNAS");
        assertEquals(List.of(aaplNas, msftNas), got);

        out.sent.clear();
        aggregator.pushSnapshot("AAPL", EQUITY);
        aggregator.pushBookSnapshots("AAPL", EQUITY);
        // The merged snapshot carries no exchange and sums sizes at equal prices: bid 100 is 5 at
        // XNAS plus 3 at XNYS, and ask 101 is 2 plus 4. The per-exchange snapshots alternate bid
        // and ask by level.
        assertEquals(List.of(
            "AAPL@null snapshot bid0 100.0/8.0 bid1 99.0/3.0 ask0 100.5/1.0 ask1 101.0/6.0",
            "AAPL@XNAS snapshot bid0 100.0/5.0 ask0 101.0/2.0 bid1 99.0/1.0",
            "AAPL@XNYS snapshot bid0 100.0/3.0 ask0 100.5/1.0 bid1 99.0/2.0 ask1 101.0/4.0"), out.sent);

        // Merged level numbers run past 127.
        aggregator.processMessage(l2("XNYS", true, IntStream.range(0, 130)
            .mapToObj(i -> action(INSERT, false, i, 90 - i, 1)).toArray(Level2Action[]::new)));
        out.sent.clear();
        aggregator.pushSnapshot("AAPL", EQUITY);
        // The new XNYS bids replace the old ones, so the merge holds 100 and 99 from XNAS and then
        // 90 down to -39. Price -39 is new level 129, so its merged level is 2 + 129 = 131.
        assertTrue(out.sent.get(0).contains(" bid131 -39.0/1.0"), out.sent.get(0));
    }
}
