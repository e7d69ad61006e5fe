/*
 * Formats best bid/offer and L2 messages into comparable strings for the processor tests. Any
 * other message type is passed over without a record. The static side helper prints one book side
 * in the same price/size form used in the expected values.
 */
package lansaren.qsrv.hf.blocks.l2;

import lansaren.data.stream.MessageChannel;
import lansaren.qsrv.hf.pub.ExchangeCodec;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.timebase.api.messages.BestBidOfferMessage;
import lansaren.timebase.api.messages.L2Message;
import lansaren.timebase.api.messages.Level2ActionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what the library sends as text taken at send time, since senders reuse their messages.
 */
final class Recorder implements MessageChannel<InstrumentMessage> {
    final List<String> sent = new ArrayList<>();

    @Override
    public void send(InstrumentMessage msg) {
        // The line holds bid price/size@exchange, then offer price/size@exchange. An unset side
        // appears in the tests as "NaN/NaN@null".
        if (msg instanceof BestBidOfferMessage b)
            sent.add(b.getBidPrice() + "/" + b.getBidSize() + "@" + ExchangeCodec.longToCode(b.getBidExchangeId()) + " " +
                b.getOfferPrice() + "/" + b.getOfferSize() + "@" + ExchangeCodec.longToCode(b.getOfferExchangeId()));
        else if (msg instanceof L2Message l2) {
            StringBuilder sb = new StringBuilder(l2.getSymbol() + "@" + ExchangeCodec.longToCode(l2.getExchangeId()) +
                (l2.isSnapshot() ? " snapshot" : ""));
            // Each action appends its side, level, price and size in message order, such as " bid0
            // 100.0/8.0".
            for (Level2ActionInfo a : l2.getActions())
                sb.append(a.isAsk() ? " ask" : " bid").append(a.getLevel()).append(' ').append(a.getPrice() + "/" + a.getSize());
            sent.add(sb.toString());
        }
    }

    @Override
    public void close() {
    }

    /**
     * One side of a book as "price/size" levels, best first.
     */
    static String side(Book<?> book, boolean ask) {
        StringBuilder sb = new StringBuilder();
        // An empty side yields an empty string after the trim. A padded level prints as NaN/NaN.
        for (int i = 0; i < book.getSize(ask); i++)
            sb.append(' ').append(book.getItem(i, ask).getPrice() + "/" + book.getItem(i, ask).getSize());
        return sb.toString().trim();
    }
}
