package lansaren.timebase.api.messages;

import lansaren.qsrv.hf.pub.InstrumentIdentity;

import rtmath.containers.interfaces.BinaryArrayReadOnly;

/**
 * Read access to a market message. Unset times and exchange ids are Long.MIN_VALUE.
 */
public interface MarketMessageInfo extends InstrumentIdentity {
    long getTimeStampMs();

    long getOriginalTimestamp();

    /**
     * The exchange code packed by ExchangeCodec.
     */
    long getExchangeId();

    /**
     * Null when the message carries no entitlement id.
     */
    BinaryArrayReadOnly getEntitlementId();
}
