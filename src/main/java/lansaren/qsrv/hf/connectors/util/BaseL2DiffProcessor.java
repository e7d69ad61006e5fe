package lansaren.qsrv.hf.connectors.util;

import lansaren.data.stream.MessageChannel;
import lansaren.timebase.api.messages.BookUpdateAction;
import lansaren.timebase.api.messages.Level2Message;
import lansaren.timebase.api.messages.MarketMessage;

/**
 * 
 *  Base class which implements common functions for the 
 *  L2 snapshot processing.
 * <br>
 * All classes which process L2 snapshots and use same logic
 * should use this base class.
 */
public abstract class BaseL2DiffProcessor {
    
    /**
     * Stored state for previous snapshot (reserved for debugging)
     */
    private double[] bidPrices;
    
    /**
     * Stored state for previous snapshot (reserved for debugging)
     */
    private double[] askPrices;
    
    /**
     * Stored state for previous snapshot (reserved for debugging)
     */
    private double[] bidVolumes;
    
    /**
     * Stored state for previous snapshot (reserved for debugging)
     */    
    private double[] askVolumes;
    
    /**
     * Stored state for previous snapshot (reserved for debugging)
     */    
    private int askCount;
    
    /**
     * Stored state for previous snapshot (reserved for debugging)
     */    
    private int bidCount;
    
    /**
     * Used for message reuse logic.
     */
    private boolean messageStored;
    
    /**
     * Stored current maximum market depth (reserved for debugging)
     */
    private int currentMaxDepth = -1;
    
    /**
     * Stored market depth for current snapshot
     */
    private int tempMarketDepth;
    
    /**
     * L2 message which is used for updates
     */
    private Level2Message l2Message;
    
    /**
     * Channel for messages
     */
    private MessageChannel<? super MarketMessage> receiver;
    
    /**
     * Specifies if debug mode is ON.
     */
    protected final boolean debugModeOn;
    
    /**
     * Protected constructor.
     * @param m l2 message for updates. This message will be reused.
     * @param channel channel which will receive fragments
     * @param debugModeOn specifies if debug mode is enabled
     */
    protected BaseL2DiffProcessor (Level2Message m, MessageChannel<? super MarketMessage> channel, boolean debugModeOn) {
        // The same message instance is refilled after every send, so a receiver that keeps the
        // reference sees later changes.
        this.l2Message = m;
        this.receiver = channel;
        this.debugModeOn = debugModeOn;
    }
    
    /**
    * Method specifies diff logic
    * @param previous previous snapshot
    * @param current current snapshot
    * @param marketDepth specifies market depth for generated messages
    * @return true if process finished successfully, otherwise false
     */
    protected abstract boolean doProcessDiff (IFullSnapshot previous, IUpdateSnapshot current, int marketDepth);
    
    /**
     * Utility method to check that specified snapshot is valid.
     * The logic for this is that bid prices must decrease and ask prices must increase
     * with depth, the best bid must not be above the best ask and no volume may be negative.
     * @param snapshot snapshot for checking
     * @param marketDepth specifies market depth for current connection
     * @return true if specified snapshot is valid, otherwise false
     */
    public static final boolean IsValidSnapshot (IFullSnapshot snapshot, int marketDepth) {
        // WARNING: This function is highly performance dependent (it will be called for every update)
        // Please be careful using garbage generating functions inside this function
        
        if ((marketDepth <= 0)) {
            // Checked before the sizes, so a non-positive depth rejects every snapshot, even an
            // empty one.
            return false;
        }
        if (snapshot.getAskSnapshotSize() < 0) {
            return false;
        }
        if (snapshot.getBidSnapshotSize() < 0) {
            return false;
        }

        // prev is carried from the bid loop into the ask loop. Bids are walked from the deepest
        // level (last index) to the best (index 0), so each price must be no lower than the one
        // before. The ask loop then starts from the best bid, which enforces best bid <= best ask.
        // Equal prices pass because only a strict drop fails. Example: bids 10.0, 9.5 with asks
        // 10.0, 10.5 pass, while an ask of 9.9 fails.
        double prev = Double.NEGATIVE_INFINITY;
        // Check order book state for bid side
        for (int i = snapshot.getBidSnapshotSize() - 1; i >= 0; i--) {
            double curr = snapshot.getBidPrice(i);
            double volume = snapshot.getBidVolume(i);
            if (Double.isInfinite(curr) || Double.isNaN(curr)) {
                return false;
            }
            if (Double.isInfinite(volume) || Double.isNaN(volume)) {
                return false;
            }
            // bid price must be increasing
            if (prev > curr) {
                return false;
            }
            // volumes must never be negative
            if (volume < 0.0) {
                return false;
            }
            prev = curr;
        }
        // Check order book state for ask side state
        for (int i = 0; i < snapshot.getAskSnapshotSize(); i++) {            
            double curr = snapshot.getAskPrice(i);
            double volume = snapshot.getAskVolume(i);
            if (Double.isInfinite(curr) || Double.isNaN(curr)) {
                return false;
            }
            if (Double.isInfinite(volume) || Double.isNaN(volume)) {
                return false;
            }
            // ask prices must be increasing
            if (prev > curr) {
                return false;
            }
            // volumes must never be negative
            if (volume < 0.0) {
                return false;
            }
            prev = curr;
        }
        
        return true;
    }
    
    /**
     * Utility method to validate snapshots and book transitions
     * @param previous previous state of the order book
     * @param current current state of the order book
     * @param marketDepth specifies market depth for current connection
     * @return true if snapshots are valid, otherwise false
     */
    private boolean ValidateSnapshots (IFullSnapshot previous, IUpdateSnapshot current, int marketDepth) {
        // WARNING: This function is highly performance dependent (it will be called for every update)
        // Please be careful using garbage generating functions inside this function
        
        // Validate previous snapshot fast-way
        if (!IsValidSnapshot (previous, marketDepth)) {
            // The previous snapshot is checked on its own first; the loops below check the merged
            // book the update would produce.
            return false;
        }
        
        // bidSize and askSize are the exclusive ends of the update windows, not counts. Example:
        // offset 2 with 3 updated levels gives the window 2..4 and a size of 5.
        double prev = Double.NEGATIVE_INFINITY;
        // a bit of optimization
        int bidOffset = current.getBidOffset(),
            askOffset = current.getAskOffset(),
            bidSize = current.getBidUpdateSize() + bidOffset,
            askSize = current.getAskUpdateSize() + askOffset;

        // check market depth
        if (marketDepth <= 0) {
            return false;
        }
        // perform simple check - sizes of the updates and snapshots are correct
        if (    (current.getAskSnapshotSize() > askSize)
            &&  (current.getAskSnapshotSize() > previous.getAskSnapshotSize())) {
            // Levels past the window are taken from the previous snapshot, so the new side may
            // only extend beyond the window when the previous side already has those levels.
            return false;
        }
        if (    (current.getBidSnapshotSize() > bidSize)
            &&  (current.getBidSnapshotSize() > previous.getBidSnapshotSize())) {
            return false;
        }
        if ((current.getAskSnapshotSize() < 0) || (askOffset < 0) || (current.getAskUpdateSize() < 0)) {
            return false;
        }
        if (current.getBidSnapshotSize() < 0 || (bidOffset < 0) || (current.getBidUpdateSize() < 0)) {
            return false;
        }
        // The window must fit inside the new side; offset 2 plus 3 updates needs a snapshot size
        // of at least 5.
        if (bidSize > current.getBidSnapshotSize()) {
            return false;
        }
        if (askSize > current.getAskSnapshotSize()) {
            return false;
        }
        // Check order book state for bid side
        for (int i = current.getBidSnapshotSize() - 1; i >= 0; i--) {
            // Example: with offset 2, 3 updated levels and size 6, levels 2, 3 and 4 read update
            // entries 0, 1 and 2, while levels 0, 1 and 5 read the previous snapshot.
            double curr, volume;
            // levels inside the update window come from the update, the rest from the previous snapshot
            if ((i >= bidOffset) && (i < bidSize)) {
                curr = current.getBidPrice(i-bidOffset);
                volume = current.getBidVolume(i-bidOffset);
            } else {
                curr = previous.getBidPrice(i);
                volume = previous.getBidVolume(i);
            }
            if (Double.isInfinite(curr) || Double.isNaN(curr)) {
                return false;
            }
            if (Double.isInfinite(volume) || Double.isNaN(volume)) {
                return false;
            }
            // bid price must be increasing
            if (prev > curr) {
                return false;
            }
            // volumes must never be negative
            if (volume < 0.0) {
                return false;
            }
            prev = curr;
        }
        // Check order book state for ask side state
        for (int i = 0; i < current.getAskSnapshotSize(); i++) {
            double curr, volume;
            // levels inside the update window come from the update, the rest from the previous snapshot
            if ((askOffset <= i) && (i < askSize)) {
                curr = current.getAskPrice(i-askOffset);
                volume = current.getAskVolume(i-askOffset);
            } else {
                curr = previous.getAskPrice(i);
                volume = previous.getAskVolume(i);
            }
            if (Double.isInfinite(curr) || Double.isNaN(curr)) {
                return false;
            }
            if (Double.isInfinite(volume) || Double.isNaN(volume)) {
                return false;
            }
            // ask prices must be increasing
            if (prev > curr) {
                return false;
            }
            // volumes must never be negative
            if (volume < 0.0) {
                return false;
            }
            prev = curr;
        }
        return true;        
    }

    /**
     * Utility method which reallocates specified array
     * @param array array for reallocation. May be null, in which case nothing is copied
     * @param newLength new length of the array
     * @return new array
     */
    protected final double[] ArrayRealloc (double[] array, int newLength) {
        // Old values are copied to the front of the new array, so newLength must be at least
        // array.length or arraycopy throws. Entries past the old length start at 0.0.
        double[] temp = new double[newLength];
        if (array != null) {
            System.arraycopy(array, 0, temp, 0, array.length);
        }
        return temp;
    }

    
    /**
     * Utility method which used for storing current state of the order book
     * @param previous previous state of the order book
     * @param current update object
     * @param correctState object which will be used for storing output snapshot
     * @param marketDepth current market depth for specified connection
     */
    private void StoreState(IFullSnapshot previous, IUpdateSnapshot current, L2Snapshot correctState, int marketDepth) {
        // All four lengths are checked before anything is written, so a failing check leaves
        // correctState untouched.
        if (correctState.askPrices.length < marketDepth) {
            throw new IllegalArgumentException ("Ask prices length is less than market depth!");
        }
        if (correctState.askSizes.length < marketDepth) {
            throw new IllegalArgumentException ("Ask sizes length is less than market depth!");
        }
        if (correctState.bidPrices.length < marketDepth) {
            throw new IllegalArgumentException ("Ask prices length is less than market depth!");
        }
        if (correctState.bidSizes.length < marketDepth) {
            throw new IllegalArgumentException ("Ask sizes length is less than market depth!");
        }
        // a bit of optimization
        int bidOffset = current.getBidOffset(),
            askOffset = current.getAskOffset(),
            bidSize = current.getBidUpdateSize() + bidOffset,
            askSize = current.getAskUpdateSize() + askOffset;
        
        // Store bid side
        for (int i = current.getBidSnapshotSize() - 1; i >= 0; i--) {
            // levels inside the update window come from the update, the rest from the previous snapshot
            if ((i >= bidOffset) && (i < bidSize)) {
                correctState.bidPrices[i] = current.getBidPrice(i - bidOffset);            
                // The cast to long truncates toward zero, so a volume of 2.9 is stored as 2.
                correctState.bidSizes[i] = (long) current.getBidVolume(i - bidOffset);
            } else {
                correctState.bidPrices[i] = previous.getBidPrice(i);            
                correctState.bidSizes[i] = (long) previous.getBidVolume(i);
            }
        }
        // Store ask side
        for (int i = 0; i < current.getAskSnapshotSize(); i++) {
            // levels inside the update window come from the update, the rest from the previous snapshot
            if ((askOffset <= i) && (i < askSize)) {
                correctState.askPrices[i] = current.getAskPrice(i - askOffset);            
                correctState.askSizes[i] = (long) current.getAskVolume(i - askOffset);
            } else {
                correctState.askPrices[i] = previous.getAskPrice(i);            
                correctState.askSizes[i] = (long) previous.getAskVolume(i);
            }
        }
        // Depths are set last; entries beyond them keep values from earlier calls.
        correctState.askDepth = current.getAskSnapshotSize();
        correctState.bidDepth = current.getBidSnapshotSize();        
    }
    
    /**
     * Method for processing rolling updates of order book. This method also performs
     * middle check of dataflow. Currently check is performed only for debugging purposes.
     * @param previous previous state of the order book
     * @param current update object
     * @param marketDepth current market depth for specified connection
     * @param correctState object which will be used for storing output snapshot
     * @return true if process successful
     */
    public final boolean ProcessDiff(IFullSnapshot previous, IUpdateSnapshot current, int marketDepth, L2Snapshot correctState) {
        // Validation runs first, so nothing is sent and no state is stored for a rejected update.
        if (!ValidateSnapshots(previous, current, marketDepth)) {
            return false;
        }

        // Store received update, in case of debug mode
        tempMarketDepth = marketDepth;
        // The shadow arrays only grow: they are reallocated when a larger depth than any seen
        // before arrives. storePrevious must run before doProcessDiff because sendChanges edits
        // this copy level by level.
        if (debugModeOn) {
            if (marketDepth > currentMaxDepth) {
                currentMaxDepth = marketDepth;
                bidPrices = ArrayRealloc(bidPrices, marketDepth);
                askPrices = ArrayRealloc(askPrices, marketDepth);
                bidVolumes = ArrayRealloc(bidVolumes, marketDepth);
                askVolumes = ArrayRealloc(askVolumes, marketDepth);
            }
            storePrevious (previous);
        }
        // Reset before doProcessDiff, because messageStored tells whether sendChanges is holding
        // back a change that has not been sent yet.
        l2Message.setIsLast(false);
        messageStored = false;

        // Do process updates
        boolean status = doProcessDiff(previous, current, marketDepth);
        
        // If process was finished successfully - perform checks and generate last message
        if (status) {            
            // Set last update
            l2Message.setIsLast(true);
            // The pending change is the last one of this diff and goes out flagged isLast. If
            // doProcessDiff returns false, the pending change is never sent and the next call
            // discards it. If no change was produced, nothing is sent.
            if (messageStored && receiver != null) {
                receiver.send(l2Message);
            }
            // Perform middle compare if mode ON
            if (debugModeOn) {                
                // Throws IllegalArgumentException when the shadow book, after all changes, differs
                // from the merged target.
                compareWithTarget (previous, current);
            }
            if (correctState != null) {
                // correctState is written only on success; a failed diff leaves it as it was.
                StoreState (previous, current, correctState, marketDepth);
            }
        }
        return status;
    }
    
    /**
     * The shadow book must equal the merge of previous and current: previous levels below the
     * offset, update levels inside the window and previous levels after it. Prices and volumes are
     * compared with exact equality.
     */
    private final void compareWithTarget(IFullSnapshot previous, IUpdateSnapshot current) {        
        // Check that stored order book has valid state
        if (askCount != current.getAskSnapshotSize()) {
            throw new IllegalArgumentException("The size of ask snapshot is not equal to target ask count!");
        }
        int askOffset = current.getAskOffset();
        for (int i = 0; i < askOffset; i++) {
            if (previous.getAskPrice(i) != askPrices[i]) {
                throw new IllegalArgumentException("Ask price on level " + i + " is not equal to target!");
            }
            if (previous.getAskVolume(i) != askVolumes[i]) {
                throw new IllegalArgumentException("Ask volume on level " + i + " is not equal to target!");
            }
        }
        for (int i = 0; i < current.getAskUpdateSize(); i++) {
            if (current.getAskPrice(i) != askPrices[i+askOffset]) {
                throw new IllegalArgumentException("Ask price on level " + i + " is not equal to target!");
            }
            if (current.getAskVolume(i) != askVolumes[i+askOffset]) {
                throw new IllegalArgumentException("Ask volume on level " + i + " is not equal to target!");
            }
        }
        for (int i = askOffset + current.getAskUpdateSize(); i < askCount; i++) {
            if (previous.getAskPrice(i) != askPrices[i]) {
                throw new IllegalArgumentException("Ask price on level " + i + " is not equal to target!");
            }
            if (previous.getAskVolume(i) != askVolumes[i]) {
                throw new IllegalArgumentException("Ask volume on level " + i + " is not equal to target!");
            }
        }
        // Check that stored order book has valid state
        if (bidCount != current.getBidSnapshotSize()) {
            throw new IllegalArgumentException("The size of bid snapshot is not equal to target bid count!");
        }
        int bidOffset = current.getBidOffset();
        for (int i = 0; i < bidOffset; i++) {
            if (previous.getBidPrice(i) != bidPrices[i]) {
                throw new IllegalArgumentException("Ask price on level " + i + " is not equal to target!");
            }
            if (previous.getBidVolume(i) != bidVolumes[i]) {
                throw new IllegalArgumentException("Ask volume on level " + i + " is not equal to target!");
            }
        }
        for (int i = 0; i < current.getBidUpdateSize(); i++) {
            if (current.getBidPrice(i) != bidPrices[i+bidOffset]) {
                throw new IllegalArgumentException("Ask price on level " + i + " is not equal to target!");
            }
            if (current.getBidVolume(i) != bidVolumes[i+bidOffset]) {
                throw new IllegalArgumentException("Ask volume on level " + i + " is not equal to target!");
            }
        }
        for (int i = bidOffset + current.getBidUpdateSize(); i < bidCount; i++) {
            if (previous.getBidPrice(i) != bidPrices[i]) {
                throw new IllegalArgumentException("Ask price on level " + i + " is not equal to target!");
            }
            if (previous.getBidVolume(i) != bidVolumes[i]) {
                throw new IllegalArgumentException("Ask volume on level " + i + " is not equal to target!");
            }
        }
    }
    
    /**
     * Copies into arrays sized to the largest marketDepth seen so far, so a side with more levels
     * than that throws ArrayIndexOutOfBoundsException.
     */
    private void storePrevious(IFullSnapshot previous) {        
        // Store ask side
        askCount = previous.getAskSnapshotSize();
        for (int i = 0; i < askCount; i++) {
            askPrices[i] = previous.getAskPrice(i);
            askVolumes[i] = previous.getAskVolume(i);
        }
        // Store bid side
        bidCount = previous.getBidSnapshotSize();
        for (int i = 0; i < bidCount; i++) {
            bidPrices[i] = previous.getBidPrice(i);
            bidVolumes[i] = previous.getBidVolume(i);
        }
    }
    
    /**
     * Method which initialize message with specified values
     * @param action the type of modification
     * @param depth the current depth of the order book
     * @param isAsk specifies if side of update is ASK
     * @param price price of the update
     * @param size size of the update
     */
    protected final void sendChanges(BookUpdateAction action, int depth, boolean isAsk, double price, double size) {
        // Each call first sends the change held from the previous call, then overwrites the shared
        // message with this one. The last change stays pending until ProcessDiff sends it with
        // isLast set.
        if (messageStored && receiver != null) {
            receiver.send(l2Message);
        }
        messageStored = true;
        // Send changes as L2 updates
        l2Message.setAction(action);
        l2Message.setPrice(price);
        l2Message.setSize(size);
        l2Message.setDepth((short) depth);
        l2Message.setIsAsk(isAsk);
        // With debug mode off the action is not validated and the shadow book is left untouched.
        if (!debugModeOn) {
            // Stop processing when debug mode is off
            return;
        }
        // Calculate order book state - Not needed when debugging is disabled
        if (action == BookUpdateAction.UPDATE) {
            // An update may only change the volume: depth must be an existing level and the price
            // must equal the stored price exactly.
            if (!isAsk) {
                if (depth >= bidCount || depth < 0) {
                    throw new IllegalArgumentException("Specified depth is incorrect!");
                }
                if (price != bidPrices[depth]) {
                    throw new IllegalArgumentException("The bid price on level " + depth + " is not equal to volume specified!");
                }
                bidVolumes[depth] = size;
            } else {
                if (depth >= askCount || depth < 0) {
                    throw new IllegalArgumentException("Specified depth is incorrect!");
                }
                if (price != askPrices[depth]) {
                    throw new IllegalArgumentException("The ask price on level " + depth + " is not equal to volume specified!");
                }
                askVolumes[depth] = size;
            }
        } else if (action == BookUpdateAction.INSERT) {
            if (!isAsk) {
                // Insert may target one past the last level, which appends.
                if (depth > bidCount || depth < 0) {
                    throw new IllegalArgumentException("Specified depth is incorrect!");
                }
                // The count is capped at the market depth of the current diff, so inserting into a
                // full side drops the deepest level. Example: depth 5 with 5 bids, insert at 2:
                // levels 2 and 3 move to 3 and 4, old level 4 is lost and the count stays 5.
                bidCount = Math.min(bidCount + 1, tempMarketDepth);
                // Shift all values on the right by 1
                for (int i = bidCount - 1; i > depth; i--) {
                    bidPrices[i] = bidPrices[i-1];
                    bidVolumes[i] = bidVolumes[i-1];
                }
                bidPrices[depth] = price;
                bidVolumes[depth] = size;
            } else {
                if (depth > askCount || depth < 0) {
                    throw new IllegalArgumentException("Specified depth is incorrect!");
                }
                askCount = Math.min(askCount + 1, tempMarketDepth);
                // Shift all values on the right by 1
                for (int i = askCount - 1; i > depth; i--) {
                    askPrices[i] = askPrices[i-1];
                    askVolumes[i] = askVolumes[i-1];
                }
                askPrices[depth] = price;
                askVolumes[depth] = size;
            }            
        } else if (action == BookUpdateAction.DELETE) {
            if (!isAsk) {
                if (depth >= bidCount || depth < 0) {
                    throw new IllegalArgumentException("Specified depth is incorrect!");
                }
                // Levels after depth move left by one; the slot past the new count keeps a stale
                // copy.
                bidCount--;
                // Shift all values on the right to the left by 1
                for (int i = depth; i < bidCount; i++) {
                    bidPrices[i] = bidPrices[i+1];
                    bidVolumes[i] = bidVolumes[i+1];
                }
            } else {
                if (depth >= askCount || depth < 0) {
                    throw new IllegalArgumentException("Specified depth is incorrect!");
                }
                askCount--;
                // Shift all values on the right to the left by 1
                for (int i = depth; i < askCount; i++) {
                    askPrices[i] = askPrices[i+1];
                    askVolumes[i] = askVolumes[i+1];
                }
            }            
        } else {
            // Reached only in debug mode, after the message has already been filled; with debug
            // off any action passes through unchecked.
            throw new IllegalArgumentException("Unexpected message type.");
        }
        
        // Check order book state
        double previousPrice = Double.NEGATIVE_INFINITY;
        // Same ordering rule as IsValidSnapshot, applied to the shadow book after every single
        // change; equal best bid and best ask pass.
        for (int i = bidCount - 1; i >= 0; i--) {
            if (bidPrices[i] < previousPrice) {
                throw new IllegalArgumentException("Invalid order book state.");
            } else {
                previousPrice = bidPrices[i];
            }
        }
        for (int i = 0; i < askCount; i++) {
            if (askPrices[i] < previousPrice) {
                throw new IllegalArgumentException("Invalid order book state.");
            } else {
                previousPrice = askPrices[i];
            }
        }        
    }    
}
