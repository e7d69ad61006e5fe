/*
 * Builds five messages for AAPL on XNAS, two full-side snapshots and then three increments, and
 * feeds the same list in order through two processors. The first keeps books and prints to its
 * channel, and its AAPL book is dumped afterwards. The second is configured only with an output
 * channel and prints what it re-publishes.
 */
package lansaren.example;

import lansaren.data.stream.MessageChannel;
import lansaren.qsrv.hf.blocks.booksim.Level2Config;
import lansaren.qsrv.hf.blocks.booksim.Level2Processor;
import lansaren.qsrv.hf.blocks.l2.BookDumper;
import lansaren.qsrv.hf.blocks.l2.L2DataProcessorConfig;
import lansaren.qsrv.hf.blocks.l2.LevelBasedL2DataProcessor;
import lansaren.qsrv.hf.pub.ExchangeCodec;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.InstrumentType;
import lansaren.timebase.api.messages.BookUpdateAction;
import lansaren.timebase.api.messages.L2SnapshotHelper;
import lansaren.timebase.api.messages.L2SnapshotMessage;
import lansaren.timebase.api.messages.Level2Message;
import lansaren.timebase.api.messages.MarketMessage;

import java.util.List;

/**
 * A caller of the library: one symbol's snapshots and increments, first built into a book with a
 * BBO printed on every top change, then validated and re-published.
 */
public class Level2Example {
    public static void main(String[] args) {
        // Bids start at 100.00/500, 99.98/300 and 99.95/800, and asks at 100.02/400 and
        // 100.05/200. The INSERT puts 100.01/100 on top of the asks, the UPDATE raises 99.98 at
        // depth 1 to 700, and the DELETE removes the 100.00 top bid, which leaves 99.98/700 best.
        List<MarketMessage> messages = List.of(
            snapshot(false, 100.00, 500, 99.98, 300, 99.95, 800),
            snapshot(true, 100.02, 400, 100.05, 200),
            increment(true, BookUpdateAction.INSERT, 0, 100.01, 100),
            increment(false, BookUpdateAction.UPDATE, 1, 99.98, 700),
            increment(false, BookUpdateAction.DELETE, 0, 100.00, 500));

        MessageChannel<InstrumentMessage> printBbo = channel("BBO: ");
        LevelBasedL2DataProcessor<Object> books = new LevelBasedL2DataProcessor<>(new L2DataProcessorConfig(true, printBbo));
        for (MarketMessage msg : messages)
            books.processMessage(msg);
        // The exchange, symbol and type passed here are the ones header stamps on every message.
        System.out.print(new BookDumper().dump(books.getBook("XNAS", "AAPL", InstrumentType.EQUITY), new StringBuilder()));

        Level2Config config = new Level2Config();
        config.setOutputChannel(channel("re-published: "));
        Level2Processor validator = new Level2Processor(config);
        for (MarketMessage msg : messages)
            validator.processMessage(msg);
    }

    /**
     * Prints each message as it arrives and keeps none, so a reused message needs no copy.
     */
    static MessageChannel<InstrumentMessage> channel(String prefix) {
        return new MessageChannel<InstrumentMessage>() {
            @Override
            public void send(InstrumentMessage msg) {
                System.out.println(prefix + msg);
            }

            @Override
            public void close() {
            }
        };
    }

    /**
     * priceSize alternates price and size, best level first; six values give three levels, and an
     * odd last value is dropped by the integer division.
     */
    static L2SnapshotMessage snapshot(boolean ask, double... priceSize) {
        L2SnapshotMessage msg = header(new L2SnapshotMessage());
        msg.setIsAsk(ask);
        for (int i = 0; i < priceSize.length / 2; i++) {
            L2SnapshotHelper.setPrice(msg, i, priceSize[2 * i]);
            L2SnapshotHelper.setSize(msg, i, priceSize[2 * i + 1]);
        }
        return msg;
    }

    /**
     * isLast set to true closes each increment as a one-message event.
     */
    static Level2Message increment(boolean ask, BookUpdateAction action, int depth, double price, double size) {
        Level2Message msg = header(new Level2Message());
        msg.setIsAsk(ask);
        msg.setAction(action);
        msg.setDepth((short) depth);
        msg.setPrice(price);
        msg.setSize(size);
        msg.setIsLast(true);
        return msg;
    }

    static <T extends MarketMessage> T header(T msg) {
        msg.setSymbol("AAPL");
        msg.setInstrumentType(InstrumentType.EQUITY);
        msg.setExchangeId(ExchangeCodec.codeToLong("XNAS"));
        msg.setTimeStampMs(System.currentTimeMillis());
        return msg;
    }
}
