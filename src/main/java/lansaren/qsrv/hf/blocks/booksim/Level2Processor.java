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
 *  A class for validating Level2 messages, keeping one book pair per
 *  exchange, symbol and instrument type. Messages of other kinds are
 *  forwarded unchanged.
 */

public final class Level2Processor
    implements BookPairHolder
{
    private final Level2Config                      config;
    private final IXMap <BookPair>                     map;

    public Level2Processor (Level2Config config)
    {
        // 60 is only the initial capacity of the map.
        this (config, 60);
    }

    public Level2Processor (Level2Config config, int capacity)
    {
        this.config = config;
        this.map = new IXMap <BookPair> (capacity);
    }

    public BookPair       getOrCreateBookPair (L2SnapshotMessage msg)
    {
        // The snapshot's max market depth becomes the pair's level limit, but only when this call
        // creates the pair.
        return (getOrCreateBookPair (ExchangeCodec.longToCode (msg.getExchangeId ()), msg.getSymbol (), msg.getInstrumentType (), msg.getMaxMarketDepth ()));
    }

    public BookPair       getOrCreateBookPair (Level2Message msg)
    {
        return (getOrCreateBookPair (ExchangeCodec.longToCode (msg.getExchangeId ()), msg.getSymbol (), msg.getInstrumentType ()));
    }

    public BookPair       getOrCreateBookPair (L2Message msg)
    {
        return (getOrCreateBookPair (ExchangeCodec.longToCode (msg.getExchangeId ()), msg.getSymbol (), msg.getInstrumentType ()));
    }

    /**
     *  Get or create a book pair without an explicit limit on the number
     *  of levels.
     */

    @Override
    public synchronized BookPair       getOrCreateBookPair (CharSequence exchangeCode, CharSequence symbol, InstrumentType type)
    {
        // Lookup and insert both happen under this object's monitor, so concurrent callers for the
        // same key get one shared pair. A key object is built only on a miss.
        BookPair        ret = map.get (exchangeCode, symbol, type);

        if (ret == null) {
            final ImmutableIXKey            key =
                new ImmutableIXKey (exchangeCode, symbol, type);
            ret = new BookPair (config, key);
            map.put (key, ret);
        }

        return (ret);
    }

    /**
     *  Get or create a book pair with a specific limited number of price levels. Note
     *  that you should ALWAYS set a limit if you are validating a RAW stream (reproducing
     *  its limit of levels), or a bandwidth-limited stream (running into bandwidth limits).
     */

    public synchronized BookPair       getOrCreateBookPair (CharSequence exchangeCode, CharSequence symbol, InstrumentType type,
            int maxNumLevels)
    {
        // An existing pair is returned as is; maxNumLevels affects only a newly created one.
        BookPair        ret = map.get (exchangeCode, symbol, type);

        if (ret == null) {
            final ImmutableIXKey            key =
                new ImmutableIXKey (exchangeCode, symbol, type);
            ret = new BookPair (config, key, maxNumLevels);
            map.put (key, ret);
        }

        return (ret);
    }

    private void    forwardMessage (InstrumentMessage msg)
    {
        // send asserts that sendLock is held.
        synchronized (config.sendLock) {
            config.send (msg, null);
        }
    }

    public void         processMessage (InstrumentMessage msg)
    {
        // Anything that is not an L2 message still passes through the validator and output
        // channel, with no book attached.
        if (msg instanceof Level2Message)
           processIncrement ((Level2Message) msg);
        else if (msg instanceof L2SnapshotMessage)
           processSnapshot ((L2SnapshotMessage) msg);
        else if (msg instanceof L2Message)
            processLevel2Increment ((L2Message) msg);
        else
            forwardMessage (msg);
    }

    /**
     * Process the given snapshot message.
     */

    public void             processSnapshot (L2SnapshotMessage msg)
    {
        getOrCreateBookPair (msg).processSnapshot (msg);
    }

    public void             processIncrement (Level2Message msg)
    {
        getOrCreateBookPair (msg).processIncrement (msg);
    }
    
    /**
     * Process the given stand-alone increment message.
     */
    
    public void             processLevel2Increment (L2Message msg)
    {
        getOrCreateBookPair (msg).processLevel2Increment (msg);
    }
    
    /**
     * Process the given increment message. If we have not yet seen
     * a snapshot, do nothing.
     */

    public void             processIncrementSafe (Level2Message msg)
    {
        // The pair is created even when the message is then dropped.
        BookPair        bp = getOrCreateBookPair (msg);

        if (bp.hasSnapshotBeenSent ())
            bp.processIncrement (msg);
    }

    /**
     * Clear all state. You need to do this if you are going to reuse this
     * validator instance with a new set of streams (e.g. next day's data).
     */

    public synchronized void        clear ()
    {
        // Every key starts from an empty book on its next message.
        map.clear ();
    }
}
