/*
 * The base of the market messages. It adds an original timestamp, a packed exchange id and an
 * optional entitlement id to the instrument message. Both the timestamp and the exchange id start
 * at Long.MIN_VALUE, the unset marker. toString appends the exchange code, decoded through
 * ExchangeCodec, to the parent's text.
 */
package lansaren.timebase.api.messages;

import lansaren.qsrv.hf.pub.ExchangeCodec;
import lansaren.qsrv.hf.pub.InstrumentMessage;

import rtmath.containers.interfaces.BinaryArrayReadOnly;

public class MarketMessage extends InstrumentMessage implements MarketMessageInfo {
    private long originalTimestamp = Long.MIN_VALUE;
    private long exchangeId = Long.MIN_VALUE;
    /**
     * Null until set; getEntitlementId returns whatever reference was stored, without copying it.
     */
    private BinaryArrayReadOnly entitlementId;

    @Override
    public long getOriginalTimestamp() {
        return originalTimestamp;
    }

    public void setOriginalTimestamp(long originalTimestamp) {
        this.originalTimestamp = originalTimestamp;
    }

    @Override
    public long getExchangeId() {
        return exchangeId;
    }

    public void setExchangeId(long exchangeId) {
        this.exchangeId = exchangeId;
    }

    @Override
    public BinaryArrayReadOnly getEntitlementId() {
        return entitlementId;
    }

    public void setEntitlementId(BinaryArrayReadOnly entitlementId) {
        this.entitlementId = entitlementId;
    }

    @Override
    public String toString() {
        return super.toString() + " exchange=" + ExchangeCodec.longToCode(exchangeId);
    }
}
