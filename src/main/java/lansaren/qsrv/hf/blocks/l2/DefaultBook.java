/*
 * Holds one instrument's level-2 order book as two DefaultBookSide lists, bids and asks, where
 * index 0 is the top level. The processor mutates the sides, records entitlement and timestamp
 * through setEntitlementAndLastUpdateTime, and then calls submitBbo or checkAndSubmitBbo. Those
 * methods copy the current tops into a single reused BestBidOfferMessage and send it to the
 * configured channel. The sides raise topChanged flags, which the submit methods read and clear.
 * Readers traverse the book with walk, lock()/unlock() give callers a blocking exclusive lock, and
 * a caller-supplied cookie travels with the book.
 */
package lansaren.qsrv.hf.blocks.l2;

import lansaren.data.stream.MessageChannel;
import lansaren.qsrv.hf.blocks.ixmap.ImmutableIXKey;
import lansaren.qsrv.hf.pub.ExchangeCodec;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.InstrumentType;
import lansaren.timebase.api.messages.BestBidOfferMessage;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.util.collections.ReusableObjectPool;
import lansaren.util.collections.generated.ByteArrayList;

import rtmath.containers.BinaryArray;
import rtmath.containers.interfaces.BinaryArrayReadOnly;

public class DefaultBook<COOKIE> implements ConcurrentBook<COOKIE> {

    enum INITIALIZATION_STATE {
        NOT_INITIALIZED, PARTIALLY_INITIALIZED, INITIALIZED
    }

    /**
     * Item pool shared by both sides: DefaultBookSide borrows items on insert and returns them on
     * delete and clear, so levels are recycled rather than allocated per update.
     */
    final ReusableObjectPool<DefaultBookItem> pool = ReusableObjectPool.synchronizedPool(
        new ReusableObjectPool<DefaultBookItem>(256) {
            @Override
            public DefaultBookItem createItem() {
                return new DefaultBookItem();
            }
        });

    final L2DataProcessor owner;

    final ImmutableIXKey key;
    final long exchangeCode;

    final DefaultBookSide<COOKIE> bids = new DefaultBookSide<>(this);
    final DefaultBookSide<COOKIE> asks = new DefaultBookSide<>(this);

    INITIALIZATION_STATE initializedState = INITIALIZATION_STATE.NOT_INITIALIZED;

    private final Lock lock = new Lock();
    /**
     * One message instance per book, given symbol and type in the constructor and overwritten
     * before every send, so receivers get the same object each time.
     */
    private final BestBidOfferMessage bbo = new BestBidOfferMessage();

    /**
     * Book-owned copy of the last entitlement id; bbo points at this buffer rather than at the
     * incoming message's array.
     */
    private final BinaryArray entitlementId = new BinaryArray();
    private boolean hasEntitlementId;
    /**
     * Stays Long.MIN_VALUE until the first setEntitlementAndLastUpdateTime call.
     */
    private long lastUpdateTime = Long.MIN_VALUE;

    private COOKIE cookie; // User-defined additional data associated with this book

    DefaultBook(AbstractL2DataProcessor owner, ImmutableIXKey key, ByteArrayList entitlementId) {
        this.owner = owner;
        this.key = key;
        this.exchangeCode = ExchangeCodec.codeToLongSafely(key.exchangeCode);

        bbo.setSymbol(key.symbol);
        bbo.setInstrumentType(key.type);
    }

    /**
     * A null id clears the flag and the BBO's id but leaves the old bytes in entitlementId, so
     * readers must check hasEntitlementId first. The owner's configuration picks either the
     * original timestamp or the message timestamp as the last update time.
     */
    void setEntitlementAndLastUpdateTime(MarketMessageInfo m) {
        final BinaryArrayReadOnly eid = m.getEntitlementId();
        hasEntitlementId = eid != null;

        if (hasEntitlementId) {
            entitlementId.clear();
            entitlementId.assign(eid);
            bbo.setEntitlementId(entitlementId);
        } else
            bbo.setEntitlementId(null);

        lastUpdateTime = owner.getConfiguration().isUseOriginalTimestampAsLast() ? m.getOriginalTimestamp() : m.getTimeStampMs();
    }

    /**
     * Sends a full BBO with both sides filled, as used after snapshots; an empty side reports NaN
     * price and 0 size. The flags are cleared even when nothing is sent (null channel or L1
     * disabled), so a later checkAndSubmitBbo sees only changes made after this call.
     */
    void submitBbo(MessageChannel<InstrumentMessage> out) {
        if (out != null && owner.getConfiguration().isProduceL1()) {
            bbo.setBidExchangeId(exchangeCode);
            if (bids.isEmpty()) {
                bbo.setBidPrice(Double.NaN);
                bbo.setBidSize(0.0);
            } else {
                DefaultBookItem item = bids.getItem(0);
                bbo.setBidPrice(item.getPrice());
                bbo.setBidSize(item.getSize());
            }

            bbo.setOfferExchangeId(exchangeCode);
            if (asks.isEmpty()) {
                bbo.setOfferPrice(Double.NaN);
                bbo.setOfferSize(0.0);
            } else {
                DefaultBookItem item = asks.getItem(0);
                bbo.setOfferPrice(item.getPrice());
                bbo.setOfferSize(item.getSize());
            }

            out.send(bbo);
        }

        bids.topChanged = asks.topChanged = false;
    }

    /**
     * Sends a partial BBO only when at least one top changed. A changed side is filled as in
     * submitBbo. An unchanged side carries Long.MIN_VALUE exchange id and NaN price and size,
     * which sets it apart from an empty side (NaN price, size 0). Example: an update to bid level
     * 0 alone yields bid fields set and offer fields NaN.
     */
    void checkAndSubmitBbo(MessageChannel<InstrumentMessage> out) {
        if (bids.topChanged || asks.topChanged) {
            if (out != null && owner.getConfiguration().isProduceL1()) {
                if (bids.topChanged) { // Complete update
                    bbo.setBidExchangeId(exchangeCode);
                    if (bids.isEmpty()) {
                        bbo.setBidPrice(Double.NaN);
                        bbo.setBidSize(0.0);
                    } else {
                        DefaultBookItem item = bids.getItem(0);
                        bbo.setBidPrice(item.getPrice());
                        bbo.setBidSize(item.getSize());
                    }
                } else { // No change
                    bbo.setBidExchangeId(Long.MIN_VALUE);
                    bbo.setBidPrice(Double.NaN);
                    bbo.setBidSize(Double.NaN);
                }

                if (asks.topChanged) { // Complete update
                    bbo.setOfferExchangeId(exchangeCode);
                    if (asks.isEmpty()) {
                        bbo.setOfferPrice(Double.NaN);
                        bbo.setOfferSize(0.0);
                    } else {
                        DefaultBookItem item = asks.getItem(0);
                        bbo.setOfferPrice(item.getPrice());
                        bbo.setOfferSize(item.getSize());
                    }
                } else { // No change
                    bbo.setOfferExchangeId(Long.MIN_VALUE);
                    bbo.setOfferPrice(Double.NaN);
                    bbo.setOfferSize(Double.NaN);
                }

                out.send(bbo);
            }

            bids.topChanged = asks.topChanged = false;
        }
    }

    @Override
    public long getLastUpdateTimestamp() {
        return lastUpdateTime;
    }

    @Override
    public boolean hasEntitlementId() {
        return hasEntitlementId;
    }

    /**
     * Returns the internal buffer itself, whose contents change on the next message that has an
     * id.
     */
    @Override
    public BinaryArray getEntitlementId() {
        return entitlementId;
    }

    @Override
    public CharSequence getSymbol() {
        return key.symbol;
    }

    @Override
    public InstrumentType getInstrumentType() {
        return key.type;
    }

    @Override
    public CharSequence getExchange() {
        return key.exchangeCode;
    }

    @Override
    public long getExchangeCode() {
        return exchangeCode;
    }

    @Override
    public int getSize(boolean ask) {
        return ask ? asks.getSize() : bids.getSize();
    }

    /**
     * Returns null when index is past the end of that side.
     */
    @Override
    public BookItem getItem(int index, boolean ask) {
        return ask ? asks.getItem(index) : bids.getItem(index);
    }

    @Override
    public void lock() throws InterruptedException {
        lock.lock();
    }

    @Override
    public void unlock() {
        lock.unlock();
    }

    public COOKIE getCookie() {
        return cookie;
    }

    public void setCookie(COOKIE userObject) {
        this.cookie = userObject;
    }

    /**
     * Default traversal visits all bids, then all asks.
     */
    @Override
    public void walk(BookWalker walker) {
        walk(walker, BookWalker.Direction.VERTICAL);
    }

    @Override
    public void walk(BookWalker walker, BookWalker.Direction direction) {
        switch (direction) {
            case VERTICAL:
                walkVertical(walker);
                break;
            case HORIZONTAL:
                walkHorizontal(walker);
                break;
            default:
                throw new IllegalArgumentException("Unexpected direction: " + direction);
        }
    }

    @Override
    public void walk(BookWalker walker, boolean ask) {
        walkSide(walker, ask);
    }

    /**
     * Any false return from the walker stops the walk, and onWalkFinished is then not called.
     */
    private void walkVertical(BookWalker walker) {
        if (!walker.onWalkStarted(this))
            return;
        if (!walkSide(walker, false))
            return;
        if (!walkSide(walker, true))
            return;
        walker.onWalkFinished(this);
    }

    /**
     * Returns false as soon as the walker asks to stop, which lets walkVertical skip the ask side.
     */
    private boolean walkSide(BookWalker walker, boolean ask) {
        DefaultBookSide<COOKIE> side = ask ? asks : bids;
        for (int i = 0; i < side.getSize(); i++) {
            if (!walker.onBookItem(this, ask, i, side.getItem(i)))
                return false;
        }
        return true;
    }

    /**
     * Interleaves the sides by level: with 3 bids and 1 ask the order is bid0, ask0, bid1, bid2,
     * because getItem returns null past a side's end. A false return only breaks the loop, so
     * onWalkFinished is still called here.
     */
    private void walkHorizontal(BookWalker walker) {
        if (!walker.onWalkStarted(this))
            return;

        for (int i = 0; i < Math.max(getSize(true), getSize(false)); i++) {
            BookItem bid = getItem(i, false);
            if (bid != null) {
                if (!walker.onBookItem(this, false, i, bid))
                    break;
            }
            BookItem ask = getItem(i, true);
            if (ask != null) {
                if (!walker.onBookItem(this, true, i, ask))
                    break;
            }
        }

        walker.onWalkFinished(this);
    }

    /**
     * Blocking flag lock on this object's monitor. It is not reentrant: a second lock() from the
     * thread already holding it waits until unlock() is called.
     */
    private class Lock {
        private boolean locked = false;

        private synchronized void lock() throws InterruptedException {
            while (locked) {
                wait();
            }
            locked = true;
        }

        private synchronized void unlock() {
            locked = false;
            notifyAll();
        }
    }
}
