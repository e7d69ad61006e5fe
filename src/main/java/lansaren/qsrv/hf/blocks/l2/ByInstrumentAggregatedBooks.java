/*
 * Groups the books of one symbol and instrument type across exchanges, using the books list of
 * AbstractAggregatedBooks. Snapshots built by the base class get this instrument's symbol and type
 * stamped on them. The receiver queries filter that list by exchange or by instrument and pass
 * each match to the receiver.
 */
package lansaren.qsrv.hf.blocks.l2;

import lansaren.qsrv.hf.pub.ExchangeCodec;
import lansaren.qsrv.hf.pub.InstrumentIdentity;
import lansaren.qsrv.hf.pub.InstrumentType;
import lansaren.timebase.api.messages.L2Message;
import lansaren.util.lang.Util;

class ByInstrumentAggregatedBooks<T extends BookHolder & ConcurrentBookHolder> extends AbstractAggregatedBooks<T> implements InstrumentIdentity {
    private final String symbol;
    private final InstrumentType type;

    ByInstrumentAggregatedBooks(String symbol, InstrumentType type, T holder) {
        super(holder);
        this.symbol = symbol;
        this.type = type;
    }

    @Override
    public CharSequence getSymbol() {
        return symbol;
    }

    @Override
    public InstrumentType getInstrumentType() {
        return type;
    }

    @Override
    public L2Message getSnapshot(int size) {
        L2Message result = super.getSnapshot(size);
        result.setSymbol(symbol);
        result.setInstrumentType(type);
        return result;
    }

    @Override
    public L2Message getBookSnapshot(int index, int size) {
        L2Message result = super.getBookSnapshot(index, size);
        result.setSymbol(symbol);
        result.setInstrumentType(type);
        return result;
    }

    @Override
    public final void getBooks(BookReceiver receiver, CharSequence exchange) {
        // The exchange text is turned into its long code so it can be compared directly with each
        // book's exchange code.
        long exchangeCode = ExchangeCodec.codeToLong(exchange);

        for (int i = 0; i < books.size(); i++) {
            ConcurrentBook book = books.get(i);
            if (book.getExchangeCode() == exchangeCode)
                receiver.onBook(book);
        }
    }

    @Override
    public final void getBooks(BookReceiver receiver, CharSequence symbol, InstrumentType type) {
        // The type is compared by identity and the symbol with Util.equals. On either mismatch the
        // receiver gets no calls at all; otherwise every book in the group is passed on.
        if (this.type != type)
            return;

        if (!Util.equals(this.symbol, symbol))
            return;

        for (int i = 0; i < books.size(); i++) {
            ConcurrentBook book = books.get(i);
            receiver.onBook(book);
        }
    }
}
