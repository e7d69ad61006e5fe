/*
 * A level-two message that carries one action list over both book sides, and isSnapshot tells a
 * receiver whether the list replaces the book or edits it.
 */
package lansaren.timebase.api.messages;

import lansaren.util.collections.generated.ObjectArrayList;

public class L2Message extends MarketMessage implements L2MessageInfo {
    private boolean isSnapshot;
    /**
     * Stores the caller's list by reference, so changes the caller makes to that list later show
     * through this message.
     */
    private ObjectArrayList<Level2ActionInfo> actions;

    @Override
    public boolean isSnapshot() {
        return isSnapshot;
    }

    public void setIsSnapshot(boolean isSnapshot) {
        this.isSnapshot = isSnapshot;
    }

    @Override
    public boolean hasActions() {
        return actions != null;
    }

    @Override
    public ObjectArrayList<Level2ActionInfo> getActions() {
        return actions;
    }

    public void setActions(ObjectArrayList<Level2ActionInfo> actions) {
        this.actions = actions;
    }

    @Override
    public String toString() {
        return super.toString() + (isSnapshot ? " snapshot " : " ") + actions;
    }
}
