/*
 * Represents one increment to one level of one book side as a standalone market message. It
 * carries the same data as a Level2Action, with depth in the place of level, plus the market
 * fields and the isLast flag. Price and size start at NaN and the order count at
 * Integer.MIN_VALUE; the action and the quote id start null.
 */
package lansaren.timebase.api.messages;

public class Level2Message extends MarketMessage implements Level2MessageInfo {
    private boolean isAsk;
    private BookUpdateAction action;
    private short depth;
    private double price = Double.NaN;
    private double size = Double.NaN;
    private int numOfOrders = Integer.MIN_VALUE;
    private CharSequence quoteId;
    /**
     * Defaults to false, so a message built without setIsLast(true) reads as part of a longer
     * event; the processor test clears the flag on one increment to leave an event open.
     */
    private boolean isLast;

    @Override
    public boolean isAsk() {
        return isAsk;
    }

    public void setIsAsk(boolean isAsk) {
        this.isAsk = isAsk;
    }

    @Override
    public BookUpdateAction getAction() {
        return action;
    }

    public void setAction(BookUpdateAction action) {
        this.action = action;
    }

    @Override
    public short getDepth() {
        return depth;
    }

    public void setDepth(short depth) {
        this.depth = depth;
    }

    @Override
    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    @Override
    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    @Override
    public int getNumOfOrders() {
        return numOfOrders;
    }

    public void setNumOfOrders(int numOfOrders) {
        this.numOfOrders = numOfOrders;
    }

    @Override
    public CharSequence getQuoteId() {
        return quoteId;
    }

    public void setQuoteId(CharSequence quoteId) {
        this.quoteId = quoteId;
    }

    @Override
    public boolean isLast() {
        return isLast;
    }

    public void setIsLast(boolean isLast) {
        this.isLast = isLast;
    }

    @Override
    public String toString() {
        // Appends " last" only when the flag is set, which is what separates the closing increment
        // of an event in logs.
        return super.toString() + (isAsk ? " ask " : " bid ") + action + " [" + depth + "] " + price + "/" + size +
            (isLast ? " last" : "");
    }
}
