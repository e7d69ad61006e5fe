/*
 * Keeps a registry of order books keyed by exchange, symbol and instrument type, and routes
 * incoming L2 market messages to subclass handlers once a book is ready. Each message first finds
 * or creates its book while holding this object's monitor. It then leaves the monitor and, in the
 * receiver variants, takes the book's own lock to apply the update and notify the receiver. Before
 * delegating, a per-book initialization state decides whether the message is applied or dropped:
 * snapshots initialize a book, and increments and non-snapshot L2 messages are ignored until then.
 * The map serves keyed lookups, while the list keeps books in creation order for enumeration.
 */
package lansaren.qsrv.hf.blocks.l2;

import lansaren.qsrv.hf.blocks.ixmap.IXMap;
import lansaren.qsrv.hf.blocks.ixmap.ImmutableIXKey;
import lansaren.qsrv.hf.pub.ExchangeCodec;
import lansaren.qsrv.hf.pub.InstrumentType;
import lansaren.timebase.api.messages.L2MessageInfo;
import lansaren.timebase.api.messages.L2SnapshotMessageInfo;
import lansaren.timebase.api.messages.Level2MessageInfo;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.util.lang.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * AbstractL2DataProcessor is a simple-minded implementation of L2DataProcessor.
 * The main purpose of this implementation is to hide book initialization logic
 * from processor implementations.
 */
public abstract class AbstractL2DataProcessor<COOKIE> implements L2DataProcessor<COOKIE>, ConcurrentL2DataProcessor<COOKIE> {
    final L2DataProcessorConfig                                         config;

    /**
     * Keyed lookup of books; it is only changed together with list, under this object's monitor.
     */
    private final IXMap<DefaultBook<COOKIE>>                            map;
    /**
     * Same books in creation order, backing the getBooks enumerations.
     */
    private final List<ConcurrentBook<COOKIE>>                          list;
    /**
     * A single scratch result reused by every find-or-create call; callers copy its fields before
     * leaving the monitor, since another thread's call overwrites it.
     */
    private final GetOrCreateResult                                     bookResult = new GetOrCreateResult();

    protected AbstractL2DataProcessor (L2DataProcessorConfig config) {
        this (config, 60);
    }

    /**
     * capacity presizes both the map and the list; the one-argument constructor uses 60.
     */
    protected AbstractL2DataProcessor (L2DataProcessorConfig config, int capacity) {
        this.config = config;
        this.map = new IXMap<DefaultBook<COOKIE>>(capacity);
        this.list = new ArrayList<ConcurrentBook<COOKIE>>(capacity); 
    }

    @Override
    public L2DataProcessorConfig getConfiguration () {
        return config;
    }

    @Override
    public final synchronized Book<COOKIE> getBook (CharSequence exchange, CharSequence symbol, InstrumentType type) {
        return map.get(exchange, symbol, type);
    }

    @Override
    public final synchronized Book<COOKIE> getOrCreateBook (CharSequence exchangeCode, CharSequence symbol, InstrumentType type) {
        return getOrCreateDefaultBook (exchangeCode, symbol, type).book;
    }

    /**
     * Messages carry the exchange as a long code, which is converted back to a character code
     * before the keyed lookup.
     */
    private GetOrCreateResult getOrCreateDefaultBook(long exchange, CharSequence symbol, InstrumentType type) {
        assert Thread.holdsLock (this);
        return getOrCreateDefaultBook (ExchangeCodec.longToCode (exchange), symbol, type);
    }

    @Override
    public final void getBooks(BookReceiver<COOKIE> receiver) {
        // The receiver runs while the monitor is held, so book creation on other threads waits
        // until the walk completes.
        synchronized (this) {
            for (int i = 0; i < list.size(); i++) {
                ConcurrentBook<COOKIE> book = list.get(i);
                receiver.onBook(book);
            }
        }
    }

    @Override
    public final void getBooks(BookReceiver<COOKIE> receiver, CharSequence exchange) {
        // The exchange is encoded to its long form once, outside the loop and the monitor, and
        // then compared with each book's code.
        long exchangeCode = ExchangeCodec.codeToLong(exchange);
        synchronized (this) {
            for (int i = 0; i < list.size(); i++) {
                ConcurrentBook<COOKIE> book = list.get(i);
                if (book.getExchangeCode() == exchangeCode)
                    receiver.onBook(book);
            }
        }
    }

    @Override
    public final void getBooks(BookReceiver<COOKIE> receiver, CharSequence symbol, InstrumentType type) {
        synchronized (this) {
            for (int i = 0; i < list.size(); i++) {
                ConcurrentBook<COOKIE> book = list.get(i);
                // The type is compared first by identity, then the symbols through Util.equals.
                if (book.getInstrumentType() == type && Util.equals(book.getSymbol(), symbol))
                    receiver.onBook(book);
            }
        }
    }

    @Override
    public void getBook (BookReceiver<COOKIE> receiver, CharSequence exchange, CharSequence symbol, InstrumentType type) {
        ConcurrentBook<COOKIE> result;
        // The lookup happens under the monitor, but the book lock is taken after leaving it, so
        // waiting on a busy book does not block the registry.
        synchronized (this) {
            result = (ConcurrentBook<COOKIE>) getBook(exchange, symbol, type);
            if (result == null) {
                receiver.onBook(null);
                return;
            }
        }

        // If lock is interrupted, the interrupt flag is restored and the receiver is not called.
        try {
            result.lock();
            receiver.onBook(result);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            result.unlock();
        }
    }

    @Override
    public void getOrCreateBook (ModifiedBookReceiver<COOKIE> receiver, CharSequence exchange, CharSequence symbol, InstrumentType type) {
        DefaultBook<COOKIE> result;
        boolean justCreated;
        synchronized (this) {
            GetOrCreateResult br = getOrCreateDefaultBook(exchange, symbol, type);
            result = br.book;
            justCreated = br.justCreated;
        }

        try {
            result.lock();
            receiver.onBook(result, justCreated);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            result.unlock();
        }
    }

    @Override
    public Book<COOKIE> processMessage(MarketMessageInfo msg) {
        // Dispatch is by message class; a message of none of the three kinds yields null and
        // touches no book.
        if(msg instanceof L2MessageInfo)
            return processL2Message((L2MessageInfo) msg);
        else if(msg instanceof Level2MessageInfo)
            return processL2Increment((Level2MessageInfo) msg);
        else if(msg instanceof L2SnapshotMessageInfo)
            return processL2Snapshot((L2SnapshotMessageInfo) msg);

        return null;
    }

    @Override
    public void processMessage (ModifiedBookReceiver<COOKIE> receiver, MarketMessageInfo msg) {
        // Unlike the returning variant, an unmatched message produces no receiver call.
        if (msg instanceof L2MessageInfo)
            processL2Message (receiver, (L2MessageInfo)msg);
        if (msg instanceof Level2MessageInfo)
            processL2Increment (receiver, (Level2MessageInfo)msg);
        if (msg instanceof L2SnapshotMessageInfo)
            processL2Snapshot (receiver, (L2SnapshotMessageInfo)msg);
    }

    @Override
    public Book<COOKIE> processL2Snapshot(L2SnapshotMessageInfo msg) {
        DefaultBook<COOKIE> result;
        synchronized (this) {
            // The book is created here even when the state check below ends up dropping the
            // message.
            result = getOrCreateDefaultBook(msg.getExchangeId(), msg.getSymbol(), msg.getInstrumentType()).book;
        }
        checkAndProcessL2Snapshot(result, msg);
        return result;
    }

    @Override
    public void processL2Snapshot(ModifiedBookReceiver<COOKIE> receiver, L2SnapshotMessageInfo msg) {
        DefaultBook<COOKIE> result;
        boolean justCreated;
        synchronized (this) {
            GetOrCreateResult br = getOrCreateDefaultBook(msg.getExchangeId(), msg.getSymbol(), msg.getInstrumentType());
            result = br.book;
            justCreated = br.justCreated;
        }

        // The state check, the subclass update and the receiver callback all run under the book's
        // lock, so the receiver sees the book right after this message was applied.
        try {
            result.lock();
            checkAndProcessL2Snapshot(result, msg);
            receiver.onBook(result, justCreated);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            result.unlock();
        }
    }

    @Override
    public Book<COOKIE> processL2Increment(Level2MessageInfo msg) {
        DefaultBook<COOKIE> result;
        synchronized (this) {
            result = getOrCreateDefaultBook(msg.getExchangeId(), msg.getSymbol(), msg.getInstrumentType()).book;
        }
        checkAndProcessL2Increment(result, msg);
        return result;
    }

    @Override
    public void processL2Increment(ModifiedBookReceiver<COOKIE> receiver, Level2MessageInfo msg) {
        DefaultBook<COOKIE> result;
        boolean justCreated;
        synchronized (this) {
            GetOrCreateResult br = getOrCreateDefaultBook(msg.getExchangeId(), msg.getSymbol(), msg.getInstrumentType());
            result = br.book;
            justCreated = br.justCreated;
        }

        try {
            result.lock();
            checkAndProcessL2Increment(result, msg);
            receiver.onBook(result, justCreated);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            result.unlock();
        }
    }

    @Override
    public Book<COOKIE> processL2Message(L2MessageInfo msg) {
        DefaultBook<COOKIE> result;
        synchronized (this) {
            result = getOrCreateDefaultBook(msg.getExchangeId(), msg.getSymbol(), msg.getInstrumentType()).book;
        }
        checkAndProcessL2Message(result, msg);
        return result;
    }

    @Override
    public void processL2Message(ModifiedBookReceiver<COOKIE> receiver, L2MessageInfo msg) {
        DefaultBook<COOKIE> result;
        boolean justCreated;
        synchronized (this) {
            GetOrCreateResult br = getOrCreateDefaultBook(msg.getExchangeId(), msg.getSymbol(), msg.getInstrumentType());
            result = br.book;
            justCreated = br.justCreated;
        }

        try {
            result.lock();
            checkAndProcessL2Message(result, msg);
            receiver.onBook(result, justCreated);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            result.unlock();
        }
    }

    /**
     * Looks up with IXMap's reusable key. On a miss, it stores a new book under an ImmutableIXKey
     * built from copies of the sequences, so the stored key stays valid after the caller reuses
     * its buffers.
     */
    private GetOrCreateResult getOrCreateDefaultBook (CharSequence exchange, CharSequence symbol, InstrumentType type) {
        assert Thread.holdsLock (this);

        // Reset first, because bookResult still holds the previous call's values.
        bookResult.justCreated = false;
        bookResult.book = map.get (exchange, symbol, type);

        if (bookResult.book == null) {
            ImmutableIXKey key =
                new ImmutableIXKey (exchange, symbol, type);

            bookResult.justCreated = true;
            bookResult.book = new DefaultBook<COOKIE> (this, key, null);

            map.put (key, bookResult.book);
            list.add (bookResult.book);
        }

        return bookResult;
    }

    private void checkAndProcessL2Snapshot(DefaultBook<COOKIE> result, final L2SnapshotMessageInfo msg) {
        // A book must start from a bid snapshot: e.g. on a NOT_INITIALIZED book an ask snapshot is
        // ignored, the following bid snapshot moves it to PARTIALLY_INITIALIZED and is applied,
        // and the next ask snapshot makes it INITIALIZED.
        switch (result.initializedState) {
            case NOT_INITIALIZED:
                if (!msg.isAsk()) {//is bid
                    result.initializedState = DefaultBook.INITIALIZATION_STATE.PARTIALLY_INITIALIZED;
                    result.setEntitlementAndLastUpdateTime(msg);
                    processL2Snapshot(result, msg);
                }
                break;
            // In this state further bid snapshots are applied without changing the state; only an
            // ask snapshot completes initialization.
            case PARTIALLY_INITIALIZED:
                if (msg.isAsk()) {
                    result.initializedState = DefaultBook.INITIALIZATION_STATE.INITIALIZED;
                }
                result.setEntitlementAndLastUpdateTime(msg);
                processL2Snapshot(result, msg);
                break;

            case INITIALIZED:
                result.setEntitlementAndLastUpdateTime(msg);
                processL2Snapshot(result, msg);
                break;
        }
    }

    private void checkAndProcessL2Increment(DefaultBook<COOKIE> book, final Level2MessageInfo msg) {
        // Increments are dropped until snapshots have initialized the book, and dropped messages
        // do not update the entitlement or the last update time.
        if (book.initializedState != DefaultBook.INITIALIZATION_STATE.INITIALIZED)
            return;

        book.setEntitlementAndLastUpdateTime(msg);
        processL2Increment(book, msg);
    }

    private void checkAndProcessL2Message(DefaultBook<COOKIE> book, final L2MessageInfo msg) {
        // A snapshot L2 message initializes the book in one step, whatever its previous state;
        // non-snapshot messages that arrive before that are dropped.
        if (msg.isSnapshot()) {
            book.initializedState = DefaultBook.INITIALIZATION_STATE.INITIALIZED;
        }

        if (book.initializedState != DefaultBook.INITIALIZATION_STATE.INITIALIZED)
            return;
            
        book.setEntitlementAndLastUpdateTime(msg);
        processL2Message(book, msg);
    }

    /**
     * Subclasses apply the message to the book; these run only for messages accepted by the state
     * checks, after the entitlement and last update time were set.
     */
    protected abstract void processL2Snapshot (DefaultBook<COOKIE> book, L2SnapshotMessageInfo msg);
    
    protected abstract void processL2Increment (DefaultBook<COOKIE> book, Level2MessageInfo msg);

    protected abstract void processL2Message (DefaultBook<COOKIE> book, L2MessageInfo msg);

    private class GetOrCreateResult {
        DefaultBook<COOKIE>         book;
        boolean                     justCreated;
    }
}
