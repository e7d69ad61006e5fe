package lansaren.qsrv.hf.blocks.booksim;

import lansaren.qsrv.hf.blocks.ixmap.IXMap;
import lansaren.qsrv.hf.blocks.ixmap.ImmutableIXKey;
import lansaren.qsrv.hf.pub.ExchangeCodec;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.InstrumentType;
import lansaren.timebase.api.messages.L2Message;
import lansaren.timebase.api.messages.L2SnapshotMessage;
import lansaren.timebase.api.messages.Level2Message;

/**
 * Processor for aggregating L2 book snapshots and increments by different exchange code and sending aggregated one
 * per symbol and instrument type. This is also possible to set any book pair max size except the default one.
 */
public class AggregatedLevel2Processor implements BookPairHolder {
    private final Level2Config config;
    /**
     * Keyed with a null exchange code, so every exchange for the same symbol and type shares one
     * aggregator.
     */
    private final IXMap<AggregatedBookPairs> map;

    /**
     * Constructor
     * @param config - Level2Config
     */
    public AggregatedLevel2Processor(Level2Config config) {
        // 60 is only the map's initial capacity. It does not limit the number of symbols.
        this(config, 60);
    }

    public AggregatedLevel2Processor(Level2Config config, int capacity) {
        this.config = config;
        map = new IXMap<>(capacity);
    }

    /**
     * Returns BookPair that corresponds to given L2 snapshot message
     * @param msg - message
     * @return aggregatedBookPair
     */
    public BookPair getOrCreateBookPair(L2SnapshotMessage msg) {
        // Snapshots carry their own market depth, which sizes a newly created pair. An existing
        // pair keeps its depth.
        return getOrCreateBookPair(ExchangeCodec.longToCode(msg.getExchangeId()), msg.getSymbol(), msg.getInstrumentType(), msg.getMaxMarketDepth());
    }

    /**
     * Returns BookPair that corresponds to given L2 delta message
     * @param msg - message
     * @return aggregatedBookPair
     */
    public BookPair getOrCreateBookPair(Level2Message msg) {
        return getOrCreateBookPair(ExchangeCodec.longToCode(msg.getExchangeId()), msg.getSymbol(), msg.getInstrumentType());
    }

    /**
     * Returns BookPair that corresponds to given L2 message
     * @param msg - message
     * @return aggregatedBookPair
     */
    public BookPair getOrCreateBookPair(L2Message msg) {
        return getOrCreateBookPair(ExchangeCodec.longToCode(msg.getExchangeId()), msg.getSymbol(), msg.getInstrumentType());
    }

    /**
     * Returns BookPair by given key (code, symbol, type)
     * @param code - exchange code
     * @param symbol - security symbol
     * @param type - security security type
     * @return aggregatedBookPair
     */
    @Override
    public synchronized BookPair getOrCreateBookPair(CharSequence code, CharSequence symbol, InstrumentType type) {
        // The lock covers only lookup and creation. The callers below apply messages to the pair
        // after the lock is released.
        return getOrCreateAggregatedBookPairs(symbol, type).getOrCreateBookPair(code, symbol, type);
    }

    /**
     * Returns BookPair by given key (code, symbol, type, maxDepth)
     * @param code - exchange code
     * @param symbol - security symbol
     * @param type - security security type
     * @param maxDepth - max number of levels per side
     * @return aggregatedBookPair
     */
    public synchronized BookPair getOrCreateBookPair(CharSequence code, CharSequence symbol, InstrumentType type, int maxDepth) {
        return getOrCreateAggregatedBookPairs(symbol, type).getOrCreateBookPair(code, symbol, type, maxDepth);
    }

    private void forwardMessage(InstrumentMessage msg) {
        // Serializes sends with any other code that locks the same sendLock.
        synchronized (config.sendLock) {
            config.send(msg, null);
        }
    }

    /**
     * Process given message. Aggregated by symbol and type ---> and when this method is invoked by different code
     * for same symbol and type, then process action will be forwarded to appropriate aggregator
     * @param msg - message
     */
    public void processMessage(InstrumentMessage msg)
    {
        // Level2Message is checked before L2SnapshotMessage, and anything unmatched is forwarded
        // unchanged.
        if (msg instanceof Level2Message)
            processIncrement((Level2Message) msg);
        else if (msg instanceof L2SnapshotMessage)
            processSnapshot((L2SnapshotMessage) msg);
        else if (msg instanceof L2Message)
            processLevel2Increment((L2Message) msg);
        else
            forwardMessage(msg);
    }

    /**
     * Process snapshot
     * @param msg - message
     */
    public void processSnapshot(L2SnapshotMessage msg){
        getOrCreateBookPair(msg).processSnapshot(msg);
    }

    /**
     * Process delta
     * @param msg - message
     */
    public void processIncrement(Level2Message msg)
    {
        getOrCreateBookPair(msg).processIncrement(msg);
    }

    /**
     * Process unified message
     * @param msg - message
     */
    public void processLevel2Increment(L2Message msg) {
        getOrCreateBookPair(msg).processLevel2Increment(msg);
    }

    /**
     * Synchronized processing of increments. The increment is applied only after the book pair's snapshot has been sent.
     * @param msg - message
     */
    public synchronized void processIncrementSafe(Level2Message msg) {
        BookPair bp = getOrCreateBookPair(msg);
        // Increments that arrive before this pair's snapshot has been sent are dropped, not
        // queued.
        if (bp.hasSnapshotBeenSent()) {
            bp.processIncrement(msg);
        }
    }

    /**
     * Returns AggregatedBookPairs.
     * Aggregation by symbol:type
     * @param symbol - symbol
     * @param type   - symbol type
     * @return BookPairs
     */
    public synchronized AggregatedBookPairs getOrCreateAggregatedBookPairs(CharSequence symbol, InstrumentType type) {
        // The null exchange code must match the key built below, or a lookup would never find the
        // stored entry.
        AggregatedBookPairs result = map.get(null, symbol, type);
        if (result == null) {
            ImmutableIXKey key = new ImmutableIXKey(null, symbol, type);
            result = new AggregatedBookPairs(key, config);
            map.put(key, result);
        }
        return result;
    }

    public synchronized void clear() {
        // Pairs already handed out keep referencing their old aggregators, which this map no
        // longer holds.
        map.clear();
    }
}
