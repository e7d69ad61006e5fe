/*
 * Keeps the bid and offer books of one instrument key in step, feeds them from whole-side
 * snapshots and from incremental updates, and checks the pair for crossing and snapshot order.
 * Snapshots are expected bid side first, then offer side, and a complete pair is sent on as
 * snapshots or, when L1 conversion is on, as best bid/offer messages built under config.sendLock.
 * Increments pass through the main processIncrement, which turns price-only updates into an
 * insert, update or delete at a depth, applies it, then emits an increment and possibly a periodic
 * snapshot. While beingRebuilt is set, output is held back unless doSendIncrements is set, until
 * setBooksConsistent checks the pair and sends it.
 */
package lansaren.qsrv.hf.blocks.booksim;

import lansaren.qsrv.hf.blocks.ixmap.ImmutableIXKey;
import lansaren.qsrv.hf.pub.ExchangeCodec;
import lansaren.qsrv.hf.pub.TimeStamp;
import lansaren.timebase.api.messages.BestBidOfferMessage;
import lansaren.timebase.api.messages.BookUpdateAction;
import lansaren.timebase.api.messages.L2Message;
import lansaren.timebase.api.messages.L2SnapshotMessage;
import lansaren.timebase.api.messages.Level2ActionInfo;
import lansaren.timebase.api.messages.Level2Message;
import lansaren.util.collections.generated.ObjectArrayList;
import lansaren.util.time.TimeKeeper;

public class BookPair {
    private final Level2Config config;

    /**
     * Supplies the exchange code, plus the symbol and instrument type copied into outgoing BBO
     * messages.
     */
    final ImmutableIXKey id;
    final long           exchangeCodeAsLong;

    private final Book offers;
    private final Book bids;

    /**
     * Set between marking the pair inconsistent and setBooksConsistent; while set,
     * processIncrement skips the crossing and frequency checks and sends nothing unless
     * doSendIncrements is also set.
     */
    private boolean beingRebuilt = false;
    /**
     * When true during a rebuild, increments are forwarded as they arrive, and setBooksConsistent
     * then runs only the periodic snapshot check instead of a full resend.
     */
    private boolean doSendIncrements = false;
    
    /**
     * Set after a bid snapshot and cleared by the offer snapshot or by any increment, so
     * postProcessSnapshot and processIncrement can tell that a bid snapshot is still waiting for
     * its offer side.
     */
    private boolean lastInMessageWasBidSnapshot = false;

    /**
     * Records the first increment that arrived later than the periodic interval after the last
     * incoming snapshot; a second such increment throws using the first one's time; only
     * sendSnapshots clears it.
     */
    private boolean lastMessageWasLateIncrement = false;
    private long lateIncrementTimestamp = Long.MIN_VALUE;
    private int lateIncrementNanosComponent = 0;

    /**
     * Updated by offer-side snapshots and L2 snapshot messages; Long.MIN_VALUE means none has
     * arrived.
     */
    private long lastInSnapshotTimestamp = Long.MIN_VALUE;
    /**
     * Time of the last outgoing snapshot pair, which checkAndSendSnapshot compares against the
     * periodic interval.
     */
    private long lastOutSnapshotTimestamp = Long.MIN_VALUE;

    /**
     * Opaque value for callers; this class only stores and returns it.
     */
    private Object cookie;

    /**
     * Each book is linked to the other as its opposite; this form also passes maxNumLevels to both
     * books.
     */
    public BookPair(Level2Config config, ImmutableIXKey id, int maxNumLevels) {
        this.config = config;
        this.id = id;
        this.exchangeCodeAsLong = ExchangeCodec.codeToLong(id.exchangeCode);
        this.offers = new Book(config, this, true, maxNumLevels);
        this.bids = new Book(config, this, false, maxNumLevels);
        this.offers.setOpposite(bids);
        this.bids.setOpposite(offers);
    }

    public BookPair(Level2Config config, ImmutableIXKey id) {
        this.config = config;
        this.id = id;
        this.exchangeCodeAsLong = ExchangeCodec.codeToLong(id.exchangeCode);
        this.offers = new Book(config, this, true);
        this.bids = new Book(config, this, false);
        this.offers.setOpposite(bids);
        this.bids.setOpposite(offers);
    }

    @Override
    public String toString() {
        return id.toString();
    }
    
    // Long.MIN_VALUE marks a missing timestamp; the current time is used instead
    static long getTimeForSnapshotAccounting(long timestamp) {
        return timestamp == Long.MIN_VALUE ? TimeKeeper.currentTime : timestamp;
    }

    /**
     * Bids go out before offers, matching the order expected of incoming snapshots.
     */
    public void sendSnapshots(long timestamp, int nanosComponent) {
        bids.sendSnapshot(timestamp, nanosComponent);
        offers.sendSnapshot(timestamp, nanosComponent);

        lastOutSnapshotTimestamp = getTimeForSnapshotAccounting(timestamp);

        lastMessageWasLateIncrement = false;
    }

    /**
     * Crossing means top bid plus the minimum distance exceeds top offer: with distance 0.01, bid
     * 100.00 and offer 100.005, 100.01 > 100.005 throws. A NaN distance or an empty side skips the
     * check.
     */
    private void checkCrossing(long timestamp, int nanosComponent) {
        double bod = config.getMinBidOfferDistance();

        if (!Double.isNaN(bod) && bids.getCurrentNumLevels() > 0 && offers.getCurrentNumLevels() > 0) {
            
            double topBid = bids.getPrice(0);
            double topOffer = offers.getPrice(0);
            
            if (topBid + bod > topOffer)
                throw new CrossingException(timestamp, nanosComponent, this, topBid, topOffer);
        }
    }

    /**
     * Runs only before the first outgoing snapshot or in FIX mode. With interval 1000 and last out
     * time 5000, a message at 6001 triggers snapshots; if either book is invalid, both are
     * invalidated instead.
     */
    private void checkAndSendSnapshot(long timestamp, int nanosComponent) {
        if (lastOutSnapshotTimestamp == Long.MIN_VALUE || config.getCheckSnapshotFrequency() == CheckMode.FIX) {
            long msgTime = getTimeForSnapshotAccounting(timestamp);
            
            if (msgTime > lastOutSnapshotTimestamp + config.getPeriodicSnapshotInterval()) {
                if (offers.isValid() && bids.isValid())
                    sendSnapshots(timestamp, nanosComponent);
                else {
                    offers.invalidate();
                    bids.invalidate();
                }
            }
        }
    }
    
    public void clearBooks () {
        clearBooks(Long.MIN_VALUE, 0);
    }

    /**
     * Resets both sides to zero levels with no price, size or order arrays.
     */
    public synchronized void clearBooks (long timestamp, int nanosComponent) {
        bids.reset(timestamp, nanosComponent, 0, null, null, null);
        offers.reset(timestamp, nanosComponent, 0, null, null, null);
    }

    public synchronized boolean isBooksInconsistent () {
        return beingRebuilt;
    }
    
    public void clearBooksAndSetInconsistent () {
        clearBooksAndSetInconsistent(Long.MIN_VALUE, 0);
    }
    
    /**
     * The flag is raised before clearing, so the empty books are never treated as consistent.
     */
    public synchronized void clearBooksAndSetInconsistent (long timestamp, int nanosComponent) {
        beingRebuilt = true;
        clearBooks(timestamp, nanosComponent);
    }

    public void setBooksInconsistent () {
        setBooksInconsistent(false);
    }
    
    public synchronized void setBooksInconsistent (boolean doSendIncrements) {
        beingRebuilt = true;
        this.doSendIncrements = doSendIncrements;
    }

    public void setBooksConsistent () {
        setBooksConsistent(Long.MIN_VALUE, 0);
    }
    
    /**
     * beingRebuilt is cleared before the crossing check, so a CrossingException leaves the pair
     * marked consistent and nothing is sent.
     */
    public synchronized void setBooksConsistent (long timestamp, int nanosComponent) {
        beingRebuilt = false;

        // continue if checkCrossing does not throw exceptions
        
        checkCrossing(timestamp, nanosComponent);

        if (config.getConvertToL1())
            sendBBOData(timestamp, nanosComponent);
        else {
            // both books must be valid at this point
            
            if (!bids.isValid())
                throw new IllegalStateException(bids + " is not valid");
            
            if (!offers.isValid())
                throw new IllegalStateException(offers + " is not valid");
            
            // Increments were held back during the rebuild, so a full snapshot is sent; otherwise
            // they already went out and only the periodic check runs.
            if (!doSendIncrements)
                sendSnapshots(timestamp, nanosComponent);
            else
                checkAndSendSnapshot(timestamp, nanosComponent);
            
            // Reset so that a later rebuild starts without forwarding unless it asks to.
            doSendIncrements = false;
        }
    }
    
    public synchronized void setBooksConsistentNoSend () {
        beingRebuilt = false;
        doSendIncrements = false;
    }

    /**
     * Sends nothing when neither side's top-of-book data changed; the side that did not change is
     * cleared in the message.
     */
    private void sendBBOData(long timestamp, int nanosComponent) {
        boolean bidsChanged = bids.bboDataChanged();
        boolean offersChanged = offers.bboDataChanged();

        if (!bidsChanged && !offersChanged)
            return;

        // The BBO message object comes from the shared config, so it is filled and sent under the
        // config's send lock.
        synchronized (config.sendLock) {
            BestBidOfferMessage bbo = config.getBBOMessage();

            bbo.setTimeStampMs(timestamp);
            bbo.setNanoTime(nanosComponent);
            bbo.setSymbol(id.symbol);
            bbo.setInstrumentType(id.type);
            
            if (bidsChanged)
                bids.fillBBOData(bbo);
            else
                Book.clearBBOData(bbo, false);
            
            if (offersChanged)
                offers.fillBBOData(bbo);
            else
                Book.clearBBOData(bbo, true);
            
            config.send(bbo, null);
        }
    }

    public void processSnapshot (boolean isOffer, int numLevels, double[] prices, double[] sizes) {
        processSnapshot(isOffer, numLevels, prices, sizes, null);
    }
    
    public void processSnapshot (boolean isOffer, int numLevels, double[] prices, double[] sizes, int[] nOfOrders) {
        processSnapshot(Long.MIN_VALUE, 0, isOffer, numLevels, prices, sizes, nOfOrders);
    }

    public synchronized void processSnapshot (long timestamp, int nanosComponent, boolean isOffer, int numLevels, double[] prices, double[] sizes) {
        processSnapshot(timestamp, nanosComponent, isOffer, numLevels, prices, sizes, null);
    }
    
    /**
     * Replaces one side wholesale, then applies the snapshot ordering and send rules.
     */
    public synchronized void processSnapshot (long timestamp, int nanosComponent, boolean isOffer, int numLevels, double[] prices, double[] sizes, int[] nOfOrders) {

        Book book = isOffer ? offers : bids;

        book.reset(timestamp, nanosComponent, numLevels, prices, sizes, nOfOrders);

        postProcessSnapshot(book, timestamp, nanosComponent);
    }

    /**
     * Unpacks the message's ten fixed levels of price, size and order count into the side it
     * names.
     */
    public synchronized void processSnapshot (L2SnapshotMessage msg) {

        final boolean isOffer = msg.isAsk();

        final Book book = isOffer ? offers : bids;

        book.reset(msg.getTimeStampMs(), TimeStamp.getNanosComponent(msg.getNanoTime()),
        msg.getPrice0(), msg.getSize0(), msg.getNumOfOrders0(),
        msg.getPrice1(), msg.getSize1(), msg.getNumOfOrders1(),
        msg.getPrice2(), msg.getSize2(), msg.getNumOfOrders2(),
        msg.getPrice3(), msg.getSize3(), msg.getNumOfOrders3(),
        msg.getPrice4(), msg.getSize4(), msg.getNumOfOrders4(),
        msg.getPrice5(), msg.getSize5(), msg.getNumOfOrders5(),
        msg.getPrice6(), msg.getSize6(), msg.getNumOfOrders6(),
        msg.getPrice7(), msg.getSize7(), msg.getNumOfOrders7(),
        msg.getPrice8(), msg.getSize8(), msg.getNumOfOrders8(),
        msg.getPrice9(), msg.getSize9(), msg.getNumOfOrders9()
        );

        postProcessSnapshot(book, msg.getTimeStampMs(), TimeStamp.getNanosComponent(msg.getNanoTime()));
    }
    
    /**
     * A bid snapshot must be followed by an offer snapshot: an offer without a bid before it
     * throws OfferSnapshotOutOfOrderException, and a second bid throws
     * OfferSnapshotMissingException, but only when snapshot order checking is on.
     */
    private void postProcessSnapshot (Book book, long timestamp, int nanosComponent) { 
    
       final boolean isOffer = book.isOfferSide ();
       
       final boolean cso = config.getCheckSnapshotOrder();
       
       if (isOffer)
            lastInSnapshotTimestamp = getTimeForSnapshotAccounting(timestamp);

       try {
            if (isOffer) {
                checkCrossing(timestamp, nanosComponent);
                
                if (!lastInMessageWasBidSnapshot && cso)
                    throw new OfferSnapshotOutOfOrderException(timestamp, nanosComponent, this);
            } else if (lastInMessageWasBidSnapshot && cso)
                throw new OfferSnapshotMissingException(timestamp, nanosComponent, this);
        } finally {
            // Runs even when an exception is thrown, so the next message is judged against this
            // snapshot's side.
            lastInMessageWasBidSnapshot = !isOffer;
        }
       
        // Snapshots go out only when the offer side completes a pair and the bid side is valid.
        if (config.getConvertToL1())
            book.sendBBOData(timestamp, nanosComponent);
        else if (isOffer && bids.isValid())
            sendSnapshots(timestamp, nanosComponent);
    }

    /**
     * A message that is not last in its batch opens a rebuild with forwarding on, and the last one
     * closes it: for flags false, false, true, the first marks the pair inconsistent and the third
     * triggers setBooksConsistent.
     */
    public void processIncrement (Level2Message msg) {

        if (!msg.isLast() && !beingRebuilt)
            setBooksInconsistent(true);

        // Fixed-depth mode ignores action and depth and places by price. DELETE becomes size 0,
        // and an unset order count becomes INAN.
        if (config.getFixDepth())
            processIncrement(
                msg.getTimeStampMs(), TimeStamp.getNanosComponent(msg.getNanoTime()), msg.isAsk(), msg.getPrice(),
                    msg.getAction() == BookUpdateAction.DELETE ? 0 : msg.getSize(), msg.getNumOfOrders() == Integer.MIN_VALUE ? Level2Config.INAN : msg.getNumOfOrders());
        else
            processIncrement(msg.getTimeStampMs(), TimeStamp.getNanosComponent(msg.getNanoTime()), msg.isAsk(), msg.getAction(), msg.getDepth(),
                msg.getPrice(), msg.getSize(), msg.getNumOfOrders() == Integer.MIN_VALUE ? Level2Config.INAN : msg.getNumOfOrders());

        if (msg.isLast() && beingRebuilt)
            setBooksConsistent(msg.getTimeStampMs(), TimeStamp.getNanosComponent(msg.getNanoTime()));
    }

    /**
     * A snapshot message clears both books and rebuilds without forwarding, so the closing
     * setBooksConsistent sends full snapshots; a plain update forwards each action and then runs
     * only the periodic check.
     */
    public void processLevel2Increment(L2Message msg) {
        if (msg.isSnapshot()) {
            lastInSnapshotTimestamp = getTimeForSnapshotAccounting(msg.getTimeStampMs());

            clearBooksAndSetInconsistent();

        } else {
            setBooksInconsistent(true);
        }

        final ObjectArrayList<Level2ActionInfo> actions = msg.getActions();

        if (actions != null)
             for (int i = 0; i < actions.size(); i++) {
                Level2ActionInfo action = actions.get(i);

                // Actions carry no timestamp, so Long.MIN_VALUE is passed down and the current
                // time is used for snapshot accounting.
                processIncrement(action.isAsk(), action.getAction(), action.getLevel(), action.getPrice(), action.getSize());
            }

        setBooksConsistent();
    }

    public void processIncrement(boolean isOffer, double price, double size) {
        processIncrement(Long.MIN_VALUE, 0, isOffer, price, size);
    }

    public void processIncrement(long timestamp, int nanosComponent, boolean isOffer, double price, double size) {
        processIncrement(timestamp, nanosComponent, isOffer, price, size, Level2Config.INAN);
    }

    public void processIncrement(long timestamp, int nanosComponent, boolean isOffer, double price, double size, int numOfOrders) {
        processIncrement(timestamp, nanosComponent, isOffer, null, -1, price, size, numOfOrders);
    }

    public synchronized void processIncrement(boolean isOffer, BookUpdateAction action, int depth, double price, double size) {
        processIncrement(Long.MIN_VALUE, 0, isOffer, action, depth, price, size);
    }

    public void processIncrement(long timestamp, int nanosComponent, boolean isOffer, BookUpdateAction action, int depth, double price, double size) {
        processIncrement(timestamp, nanosComponent, isOffer, action, depth, price, size, Level2Config.INAN);
    }

    /**
     * A null action means blind insert: the depth and action come from searching the book by price
     * rather than from the message.
     */
    public synchronized void processIncrement(long timestamp, int nanosComponent, boolean isOffer, BookUpdateAction action, int depth, double price, double size, int numOfOrders) {
        Book     book = isOffer ? offers : bids;

        final int maxNumLevels = config.getMaxNumLevels();
        
        // check depth range only for normal increment, not for blind insert
        
        if (action != null && (depth < 0 || depth >= maxNumLevels)) {
            book.invalidate();

            throw new DepthOutOfStaticRangeException(timestamp, nanosComponent, this, isOffer, depth);
        }

        try {
            if (!book.isValid())
                return;

            if (action == null) {
                // A negative search result encodes the insertion point: n = -3 gives an INSERT at
                // depth 2, while n = 1 with size 0 gives a DELETE at depth 1.
                int n = book.binarySearchPrice(price);

                if (n < 0) {
                    depth = -n - 1;
                    action = BookUpdateAction.INSERT;
                } else {
                    depth = n;
                    action = size == 0 ? BookUpdateAction.DELETE : BookUpdateAction.UPDATE;
                }

                // An insertion point equal to the level limit would fall beyond a full book, so
                // the update is dropped.
                if (depth == maxNumLevels)
                    return; // do not insert elements in the full buffer in "blind insert" mode
            }
            
            switch (action) {
            case DELETE:
                // substitute price and size before deletion
                double bookprice = book.getPriceNoX(depth);
                double booksize = book.getSizeNoX(depth);

                book.delete(timestamp, nanosComponent, depth, price, size);

                price = bookprice;
                size = booksize;
                break;
            case INSERT:
                book.insert(timestamp, nanosComponent, depth, price, size, numOfOrders);

                break;
            case UPDATE:
                // substitute price before update 
                bookprice = book.getPriceNoX(depth);

                book.update(timestamp, nanosComponent, depth, price, size, numOfOrders);

                price = bookprice;

                break;
            default:
                throw new IllegalArgumentException(action.name());
            }

            // An increment landing between a bid snapshot and its offer snapshot means the offer
            // snapshot was skipped.
            if (lastInMessageWasBidSnapshot && config.getCheckSnapshotOrder()) // offer after bid
                throw new OfferSnapshotMissingException(timestamp, nanosComponent, this);

            if (!beingRebuilt) {
                checkCrossing(timestamp, nanosComponent);

                // One late increment is tolerated and remembered; a second late one before the
                // next snapshots throws with the first one's time and the last incoming snapshot
                // time.
                if (config.getCheckSnapshotFrequency() == CheckMode.DIAGNOSE) {
                    long msgTime = BookPair.getTimeForSnapshotAccounting(timestamp);
                    long lastSnap = lastInSnapshotTimestamp;
                    
                    if (msgTime > lastSnap + config.getPeriodicSnapshotInterval())
                        if (lastMessageWasLateIncrement)
                            throw new SnapshotFrequencyException(lateIncrementTimestamp, lateIncrementNanosComponent, this, isOffer, lastSnap);
                        else {
                            lastMessageWasLateIncrement = true;
                            lateIncrementTimestamp = timestamp;
                            lateIncrementNanosComponent = nanosComponent;
                        }
                }
            }
        }
        finally {
            // Cleared even on early return or exception, since any increment ends the wait for an
            // offer snapshot.
            lastInMessageWasBidSnapshot = false;
        }
        
        // During a rebuild nothing goes out unless forwarding was requested.
        if (beingRebuilt && !doSendIncrements)
            return;

        if (config.getConvertToL1()) {
            // In L1 mode only a change at the top level affects best bid/offer, so deeper changes
            // send nothing.
            if (depth == 0)
                book.sendBBOData(timestamp, nanosComponent);
        } else {
            book.sendIncrement(timestamp, nanosComponent, action, depth, price, size, numOfOrders);

            // The periodic snapshot check is skipped while rebuild increments are being forwarded.
            if (!doSendIncrements)
                checkAndSendSnapshot(timestamp, nanosComponent);
        }
    }

    /**
     * Synchronized like the update methods, so a read never sees a book halfway through a change.
     */
    public synchronized int getNumBidLevels() {
        return bids.getCurrentNumLevels();
    }

    public synchronized double getBidPrice(int depth) {
        return bids.getPrice(depth);
    }

    public synchronized double getBidSize(int depth) {
        return bids.getSize(depth);
    }

    public synchronized int getBidNumOfOrders(int depth) {
        return bids.getNumOfOrders(depth);
    }

    public synchronized int getNumOfferLevels() {
        return offers.getCurrentNumLevels();
    }

    public synchronized double getOfferPrice(int depth) {
        return offers.getPrice(depth);
    }

    public synchronized double getOfferSize(int depth) {
        return offers.getSize(depth);
    }

    public synchronized int getOfferNumOfOrders(int depth) {
        return offers.getNumOfOrders(depth);
    }

    public void setCookie(Object cookie) {
        this.cookie = cookie;
    }

    public Object getCookie() {
        return cookie;
    }

    /**
     * True once an offer-side snapshot or an L2 snapshot message has been received; it reads the
     * incoming snapshot time, not the outgoing one.
     */
    public boolean hasSnapshotBeenSent() {
        return lastInSnapshotTimestamp != Long.MIN_VALUE;
    }
}
