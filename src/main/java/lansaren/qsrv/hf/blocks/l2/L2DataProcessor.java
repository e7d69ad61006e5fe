/*
 * Turns level-2 market messages into updates of the books it holds and returns the book each
 * message touched; DefaultBook reads its configuration for L1 output and the timestamp choice.
 */
package lansaren.qsrv.hf.blocks.l2;

import lansaren.timebase.api.messages.L2MessageInfo;
import lansaren.timebase.api.messages.L2SnapshotMessageInfo;
import lansaren.timebase.api.messages.Level2MessageInfo;
import lansaren.timebase.api.messages.MarketMessageInfo;

public interface L2DataProcessor<COOKIE> extends BookHolder<COOKIE> {

    L2DataProcessorConfig getConfiguration();

    Book<COOKIE> processL2Snapshot(L2SnapshotMessageInfo snapshot);

    Book<COOKIE> processL2Increment(Level2MessageInfo increment);

    Book<COOKIE> processL2Message(L2MessageInfo message);

    Book<COOKIE> processMessage(MarketMessageInfo message);
}
