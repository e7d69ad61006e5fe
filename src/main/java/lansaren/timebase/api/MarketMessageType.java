package lansaren.timebase.api;

import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.timebase.api.messages.BestBidOfferMessage;
import lansaren.timebase.api.messages.L2Message;
import lansaren.timebase.api.messages.L2SnapshotMessage;
import lansaren.timebase.api.messages.Level2Message;

/**
 * One value for each market message class.
 */
public enum MarketMessageType {
    BEST_BID_OFFER(BestBidOfferMessage.class),
    LEVEL2(Level2Message.class),
    L2_SNAPSHOT(L2SnapshotMessage.class),
    L2(L2Message.class);

    private final Class<? extends InstrumentMessage> messageClass;

    MarketMessageType(Class<? extends InstrumentMessage> messageClass) {
        this.messageClass = messageClass;
    }

    /**
     * The type of the given message, or null for a message of none of these classes.
     */
    public static MarketMessageType of(InstrumentMessage msg) {
        for (MarketMessageType type : values())
            if (type.messageClass.isInstance(msg))
                return type;
        return null;
    }
}
