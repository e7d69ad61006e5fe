/*
 * Builds equity level-2 messages for tests: full-side snapshots, single increments, batched L2
 * messages with their actions, and timestamped messages. Each market message passes through
 * market, which sets the exchange code, symbol and EQUITY type.
 */
package lansaren.timebase.api.messages;

import lansaren.qsrv.hf.pub.ExchangeCodec;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.InstrumentType;
import lansaren.util.collections.generated.ObjectArrayList;

import java.util.List;

/**
 * Builds equity messages for the tests.
 */
public final class Messages {
    private Messages() {
    }

    /**
     * One side of a book from price, size pairs, best first.
     */
    public static L2SnapshotMessage snapshot(String exchange, String symbol, boolean ask, double... levels) {
        L2SnapshotMessage msg = market(new L2SnapshotMessage(), exchange, symbol);
        msg.setIsAsk(ask);
        // Values are read in price, size pairs, so an odd trailing value is ignored.
        for (int i = 0; i < levels.length / 2; i++) {
            L2SnapshotHelper.setPrice(msg, i, levels[2 * i]);
            L2SnapshotHelper.setSize(msg, i, levels[2 * i + 1]);
        }
        return msg;
    }

    public static Level2Message level2(String exchange, BookUpdateAction action, boolean ask, int depth, double price, double size, boolean last) {
        // The symbol is always AAPL, whatever the caller passes elsewhere.
        Level2Message msg = market(new Level2Message(), exchange, "AAPL");
        msg.setAction(action);
        msg.setIsAsk(ask);
        msg.setDepth((short) depth);
        msg.setPrice(price);
        msg.setSize(size);
        msg.setIsLast(last);
        return msg;
    }

    public static L2Message l2(String exchange, boolean snapshot, Level2Action... actions) {
        L2Message msg = market(new L2Message(), exchange, "AAPL");
        msg.setIsSnapshot(snapshot);
        // A fresh list is set first, so the message holds exactly the given actions in the given
        // order.
        msg.setActions(new ObjectArrayList<>());
        msg.getActions().addAll(List.of(actions));
        return msg;
    }

    public static Level2Action action(BookUpdateAction type, boolean ask, int level, double price, double size) {
        Level2Action a = new Level2Action();
        a.setAction(type);
        a.setIsAsk(ask);
        a.setLevel((short) level);
        a.setPrice(price);
        a.setSize(size);
        return a;
    }

    /**
     * Sets the millisecond timestamp and returns the same message, so it can wrap a builder call
     * inline.
     */
    public static <T extends InstrumentMessage> T at(long timeStampMs, T msg) {
        msg.setTimeStampMs(timeStampMs);
        return msg;
    }

    private static <T extends MarketMessage> T market(T msg, String exchange, String symbol) {
        // The exchange string is converted to its numeric id through ExchangeCodec.
        msg.setExchangeId(ExchangeCodec.codeToLong(exchange));
        msg.setSymbol(symbol);
        msg.setInstrumentType(InstrumentType.EQUITY);
        return msg;
    }
}
