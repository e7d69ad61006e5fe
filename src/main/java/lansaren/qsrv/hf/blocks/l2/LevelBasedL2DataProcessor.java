/*
 * Applies level-addressed L2 data to DefaultBook instances: snapshots rebuild sides from scratch,
 * and increments insert, update or delete single levels by depth. Three message shapes are
 * handled: one-sided snapshots, single-action increments and multi-action L2 messages. Each path
 * ends by asking the book to emit a BBO through the configured channel. Snapshots end with a full
 * BBO, increments with a partial one carrying only the sides whose top changed.
 */
package lansaren.qsrv.hf.blocks.l2;

import lansaren.timebase.api.messages.L2MessageInfo;
import lansaren.timebase.api.messages.L2SnapshotHelper;
import lansaren.timebase.api.messages.L2SnapshotMessageInfo;
import lansaren.timebase.api.messages.Level2ActionInfo;
import lansaren.timebase.api.messages.Level2MessageInfo;

public class LevelBasedL2DataProcessor<COOKIE> extends AbstractL2DataProcessor<COOKIE> {

    /**
     * Uses L2DataProcessorConfig.NULL, so no BBO is produced.
     */
    public LevelBasedL2DataProcessor() {
        this(L2DataProcessorConfig.NULL);
    }

    public LevelBasedL2DataProcessor(int capacity) {
        this(L2DataProcessorConfig.NULL, capacity);
    }

    public LevelBasedL2DataProcessor(L2DataProcessorConfig config) {
        super(config);
    }

    public LevelBasedL2DataProcessor(L2DataProcessorConfig config, int capacity) {
        super(config, capacity);
    }

    /**
     * Each snapshot covers one side. Levels are read from 0 up to the first NaN price or the
     * maximum depth, and since the side was just cleared each insert appends at the end. The full
     * BBO goes out only after an ask snapshot, so a bid snapshot followed by an ask snapshot
     * yields one BBO reflecting both.
     */
    @Override
    protected void processL2Snapshot(DefaultBook<COOKIE> book, L2SnapshotMessageInfo msg) {
        DefaultBookSide<COOKIE> side = msg.isAsk() ? book.asks : book.bids;

        side.clear();

        for (int i = 0; i < msg.getMaxMarketDepth(); i++) {
            final double price = L2SnapshotHelper.getPrice(msg, i);
            if (Double.isNaN(price)) {
                break;
            }

            side.insert(i, price, L2SnapshotHelper.getSize(msg, i), L2SnapshotHelper.getNumOfOrders(msg, i), L2SnapshotHelper.getQuoteId(msg, i));
        }

        if (msg.isAsk())
            book.submitBbo(config.getOutputChannel());
    }

    /**
     * topChanged builds up over several increments, and the partial BBO is checked only when
     * isLast marks the end of the market event, so intermediate states are not published.
     */
    @Override
    protected void processL2Increment(DefaultBook<COOKIE> book, Level2MessageInfo msg) {
        DefaultBookSide<COOKIE> side = msg.isAsk() ? book.asks : book.bids;

        switch (msg.getAction()) {
            case INSERT:
                side.insert(msg.getDepth(), msg.getPrice(), msg.getSize(), msg.getNumOfOrders(), msg.getQuoteId());
                break;
            case UPDATE:
                side.update(msg.getDepth(), msg.getPrice(), msg.getSize(), msg.getNumOfOrders(), msg.getQuoteId());
                break;
            case DELETE:
                side.delete(msg.getDepth());
                break;
        }

        // Submit BBO only on last message of market event
        if (msg.isLast())
            book.checkAndSubmitBbo(config.getOutputChannel());
    }

    /**
     * One message may touch both sides. A snapshot clears both sides, inserts the actions in order
     * and ends with a full BBO. An increment applies each action in order, then sends one partial
     * BBO for the whole message; any other action value leaves the book unchanged.
     */
    @Override
    protected void processL2Message(DefaultBook<COOKIE> book, L2MessageInfo msg) {
        if (msg.isSnapshot()) {
            // Clear entire book
            book.bids.clear();
            book.asks.clear();

            final int numActions = msg.hasActions() ? msg.getActions().size() : 0;
            if (numActions > 0) {
                for (int i = 0; i < numActions; i++) {
                    Level2ActionInfo action = msg.getActions().get(i);

                    DefaultBookSide<COOKIE> side = action.isAsk() ? book.asks : book.bids;
                    side.insert(action.getLevel(), action.getPrice(), action.getSize(), action.getNumOfOrders(), action.getQuoteId());
                }
            }

            book.submitBbo(config.getOutputChannel());
        } else {
            // Incremental book update
            final int numActions = msg.hasActions() ? msg.getActions().size() : 0;
            if (numActions > 0) {
                for (int i = 0; i < numActions; i++) {
                    Level2ActionInfo action = msg.getActions().get(i);

                    DefaultBookSide<COOKIE> side = action.isAsk() ? book.asks : book.bids;
                    switch (action.getAction()) {
                        case INSERT:
                            side.insert(action.getLevel(), action.getPrice(), action.getSize(), action.getNumOfOrders(), action.getQuoteId());
                            break;
                        case UPDATE:
                            side.update(action.getLevel(), action.getPrice(), action.getSize(), action.getNumOfOrders(), action.getQuoteId());
                            break;
                        case DELETE:
                            side.delete(action.getLevel());
                            break;
                    }
                }
            }

            book.checkAndSubmitBbo(config.getOutputChannel());
        }
    }
}
