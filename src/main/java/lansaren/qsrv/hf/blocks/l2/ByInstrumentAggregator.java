/*
 * Routes level-2 market messages to per-instrument groups of books. Each group is keyed by symbol
 * and instrument type with a null exchange, and a shared processor performs the actual book
 * updates against the group as its holder. A group is created lazily, under the aggregator's own
 * monitor, the first time its instrument is seen, and is recorded in both a keyed map and a list.
 * Every update, lookup and snapshot push then locks that group. Messages for different instruments
 * can therefore proceed in parallel, while those for one instrument run one at a time.
 */
package lansaren.qsrv.hf.blocks.l2;

import lansaren.data.stream.MessageChannel;
import lansaren.qsrv.hf.blocks.ixmap.IXMap;
import lansaren.qsrv.hf.blocks.ixmap.ImmutableIXKey;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.InstrumentType;
import lansaren.timebase.api.messages.L2MessageInfo;
import lansaren.timebase.api.messages.L2SnapshotMessageInfo;
import lansaren.timebase.api.messages.Level2MessageInfo;
import lansaren.timebase.api.messages.MarketMessageInfo;

import java.util.ArrayList;
import java.util.List;

public class ByInstrumentAggregator<T extends L2DataProcessor & ConcurrentL2DataProcessor> implements L2DataProcessor, ConcurrentL2DataProcessor {
    /**
     * One processor is shared by all groups: it is handed to each new group's constructor as its
     * holder, and each message call passes it the target group.
     */
    private final T processor;

    /**
     * The map finds a group by (null, symbol, type), and the list holds the same groups in
     * creation order for the full scans in getBooks. Both are changed only inside
     * getOrCreateAggregatedBooks.
     */
    private final IXMap<ByInstrumentAggregatedBooks<T>> map = new IXMap<>();
    private final List<ByInstrumentAggregatedBooks> list = new ArrayList<>();

    public ByInstrumentAggregator(T processor) {
        this.processor = processor;
    }

    @Override
    public L2DataProcessorConfig getConfiguration() {
        return processor.getConfiguration();
    }

    @Override
    public Book processMessage(MarketMessageInfo msg) {
        if (msg instanceof L2MessageInfo)
            return processL2Message((L2MessageInfo) msg);
        if (msg instanceof Level2MessageInfo)
            return processL2Increment((Level2MessageInfo) msg);
        if (msg instanceof L2SnapshotMessageInfo)
            return processL2Snapshot((L2SnapshotMessageInfo) msg);

        return null;
    }

    @Override
    public void processMessage(ModifiedBookReceiver receiver, MarketMessageInfo msg) {
        if (msg instanceof L2MessageInfo)
            processL2Message(receiver, (L2MessageInfo) msg);
        if (msg instanceof Level2MessageInfo)
            processL2Increment(receiver, (Level2MessageInfo) msg);
        if (msg instanceof L2SnapshotMessageInfo)
            processL2Snapshot(receiver, (L2SnapshotMessageInfo) msg);
    }

    @Override
    public Book processL2Snapshot(L2SnapshotMessageInfo msg) {
        ByInstrumentAggregatedBooks aggBooks = getOrCreateAggregatedBooks(msg.getSymbol(), msg.getInstrumentType());

        synchronized (aggBooks) {
            processor.processL2Snapshot(aggBooks, msg);

            return aggBooks.resultBook;
        }
    }

    @Override
    public Book processL2Increment(Level2MessageInfo msg) {
        ByInstrumentAggregatedBooks aggBooks = getOrCreateAggregatedBooks(msg.getSymbol(), msg.getInstrumentType());

        synchronized (aggBooks) {
            processor.processL2Increment(aggBooks, msg);

            return aggBooks.resultBook;
        }
    }

    @Override
    public Book processL2Message(L2MessageInfo msg) {
        ByInstrumentAggregatedBooks aggBooks = getOrCreateAggregatedBooks(msg.getSymbol(), msg.getInstrumentType());

        synchronized (aggBooks) {
            processor.processL2Message(aggBooks, msg);

            return aggBooks.resultBook;
        }
    }

    @Override
    public void processL2Snapshot(ModifiedBookReceiver receiver, L2SnapshotMessageInfo msg) {
        ByInstrumentAggregatedBooks aggBooks = getOrCreateAggregatedBooks(msg.getSymbol(), msg.getInstrumentType());

        synchronized (aggBooks) {
            processor.processL2Snapshot(aggBooks, msg);
            receiver.onBook(aggBooks.resultBook, aggBooks.resultJustCreated);
        }
    }

    @Override
    public void processL2Increment(ModifiedBookReceiver receiver, Level2MessageInfo msg) {
        ByInstrumentAggregatedBooks aggBooks = getOrCreateAggregatedBooks(msg.getSymbol(), msg.getInstrumentType());

        synchronized (aggBooks) {
            processor.processL2Increment(aggBooks, msg);
            receiver.onBook(aggBooks.resultBook, aggBooks.resultJustCreated);
        }
    }

    @Override
    public void processL2Message(ModifiedBookReceiver receiver, L2MessageInfo msg) {
        ByInstrumentAggregatedBooks aggBooks = getOrCreateAggregatedBooks(msg.getSymbol(), msg.getInstrumentType());

        synchronized (aggBooks) {
            processor.processL2Message(aggBooks, msg);
            receiver.onBook(aggBooks.resultBook, aggBooks.resultJustCreated);
        }
    }

    @Override
    public final void getBooks(BookReceiver receiver) {
        synchronized (this) {
            for (int i = 0; i < list.size(); i++) {
                ByInstrumentAggregatedBooks aggBooks = list.get(i);

                synchronized (aggBooks) {
                    aggBooks.getBooks(receiver);
                }
            }
        }
    }

    @Override
    public final void getBooks(BookReceiver receiver, CharSequence exchange) {
        synchronized (this) {
            for (int i = 0; i < list.size(); i++) {
                ByInstrumentAggregatedBooks aggBooks = list.get(i);

                synchronized (aggBooks) {
                    aggBooks.getBooks(receiver, exchange);
                }
            }
        }
    }

    @Override
    public final void getBooks(BookReceiver receiver, CharSequence symbol, InstrumentType type) {
        ByInstrumentAggregatedBooks aggBooks = map.get(null, symbol, type);

        if (aggBooks == null)
            return;

        synchronized (aggBooks) {
            aggBooks.getBooks(receiver, symbol, type);
        }
    }

    @Override
    public Book getBook(CharSequence exchange, CharSequence symbol, InstrumentType type) {
        ByInstrumentAggregatedBooks aggBooks = getOrCreateAggregatedBooks(symbol, type);

        synchronized (aggBooks) {
            return aggBooks.getBook(exchange, symbol, type);
        }
    }

    @Override
    public Book getOrCreateBook(CharSequence exchange, CharSequence symbol, InstrumentType type) {
        ByInstrumentAggregatedBooks aggBooks = getOrCreateAggregatedBooks(symbol, type);

        synchronized (aggBooks) {
            return aggBooks.getOrCreateBook(exchange, symbol, type);
        }
    }

    @Override
    public void getBook(BookReceiver receiver, CharSequence exchange, CharSequence symbol, InstrumentType type) {
        ByInstrumentAggregatedBooks aggBooks = getOrCreateAggregatedBooks(symbol, type);

        synchronized (aggBooks) {
            aggBooks.getBook(receiver, exchange, symbol, type);
        }
    }

    @Override
    public void getOrCreateBook(ModifiedBookReceiver receiver, CharSequence exchange, CharSequence symbol, InstrumentType type) {
        ByInstrumentAggregatedBooks aggBooks = getOrCreateAggregatedBooks(symbol, type);

        synchronized (aggBooks) {
            aggBooks.getOrCreateBook(receiver, exchange, symbol, type);
        }
    }

    /**
     * The shorter overloads all lead to the four-argument form. They default the channel to the
     * configured output channel and the size to -1, which is passed unchanged to getSnapshot.
     */
    public void pushSnapshot(CharSequence symbol, InstrumentType type) {
        pushSnapshot(symbol, type, -1);
    }

    public void pushSnapshot(CharSequence symbol, InstrumentType type, int size) {
        pushSnapshot(symbol, type, processor.getConfiguration().getOutputChannel(), size);
    }

    public void pushSnapshot(CharSequence symbol, InstrumentType type, MessageChannel<InstrumentMessage> out) {
        pushSnapshot(symbol, type, out, -1);
    }

    /**
     * One snapshot covering the whole group is built and sent while the group lock is held, so no
     * update for this instrument can interleave with it.
     */
    public void pushSnapshot(CharSequence symbol, InstrumentType type, MessageChannel<InstrumentMessage> out, int size) {
        ByInstrumentAggregatedBooks aggBooks = getOrCreateAggregatedBooks(symbol, type);

        synchronized (aggBooks) {
            out.send(aggBooks.getSnapshot(size));
        }
    }

    public void pushBookSnapshots(CharSequence symbol, InstrumentType type) {
        pushBookSnapshots(symbol, type, -1);
    }

    public void pushBookSnapshots(CharSequence symbol, InstrumentType type, int size) {
        pushBookSnapshots(symbol, type, processor.getConfiguration().getOutputChannel(), size);
    }

    public void pushBookSnapshots(CharSequence symbol, InstrumentType type, MessageChannel<InstrumentMessage> out) {
        pushBookSnapshots(symbol, type, out, -1);
    }

    /**
     * Sends one snapshot per book, for indexes 0 to size()-1; a group holding books from three
     * exchanges sends three messages. All of them are sent under one lock, so they reflect the
     * same state.
     */
    public void pushBookSnapshots(CharSequence symbol, InstrumentType type, MessageChannel<InstrumentMessage> out, int size) {
        ByInstrumentAggregatedBooks aggBooks = getOrCreateAggregatedBooks(symbol, type);

        synchronized (aggBooks) {
            for (int i = 0; i < aggBooks.size(); i++)
                out.send(aggBooks.getBookSnapshot(i, size));
        }
    }

    /**
     * The method is synchronized on the aggregator, so two threads that first see the same
     * instrument at the same time create only one group. The new group's symbol and type come from
     * the ImmutableIXKey, whose symbol is what the String-typed group constructor receives, not
     * the caller's CharSequence.
     */
    private synchronized ByInstrumentAggregatedBooks getOrCreateAggregatedBooks(CharSequence symbol, InstrumentType type) {
        ByInstrumentAggregatedBooks<T> result = map.get(null, symbol, type);
        if (result == null) {
            ImmutableIXKey key = new ImmutableIXKey(null, symbol, type);
            result = new ByInstrumentAggregatedBooks<>(key.symbol, key.type, processor);

            map.put(key, result);
            list.add(result);
        }

        return result;
    }
}
