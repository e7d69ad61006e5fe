package lansaren.timebase.api.messages;

import lansaren.util.collections.generated.ObjectArrayList;

/**
 * A list of level actions for both sides. A snapshot's actions rebuild the whole book; otherwise
 * they change it.
 */
public interface L2MessageInfo extends MarketMessageInfo {
    boolean isSnapshot();

    /**
     * True when the message has an action list, even an empty one.
     */
    boolean hasActions();

    ObjectArrayList<Level2ActionInfo> getActions();
}
