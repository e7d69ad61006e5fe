/*
 * Receiver-based form of message processing. Each method applies one level-2 message and reports
 * the affected book to a ModifiedBookReceiver instead of returning it, alongside the
 * callback-style book queries it inherits.
 */
package lansaren.qsrv.hf.blocks.l2;

import lansaren.timebase.api.messages.L2MessageInfo;
import lansaren.timebase.api.messages.L2SnapshotMessageInfo;
import lansaren.timebase.api.messages.Level2MessageInfo;
import lansaren.timebase.api.messages.MarketMessageInfo;

public interface ConcurrentL2DataProcessor<COOKIE> extends ConcurrentBookHolder<COOKIE> {
    void processL2Snapshot(ModifiedBookReceiver<COOKIE> receiver, L2SnapshotMessageInfo msg);
    void processL2Increment(ModifiedBookReceiver<COOKIE> receiver, Level2MessageInfo msg);
    void processL2Message(ModifiedBookReceiver<COOKIE> receiver, L2MessageInfo msg);
    void processMessage(ModifiedBookReceiver<COOKIE> receiver, MarketMessageInfo msg);
}
