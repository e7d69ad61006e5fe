/*
 * Represents one action in an L2Message list: side, action, level index, price, size, order count
 * and quote id. Price, size and order count start at the unset markers (NaN and
 * Integer.MIN_VALUE), so an action that only sets side, action and level leaves them unset. The
 * action and the quote id start null.
 */
package lansaren.timebase.api.messages;

public class Level2Action implements Level2ActionInfo {
    private boolean isAsk;
    private BookUpdateAction action;
    private short level;
    private double price = Double.NaN;
    private double size = Double.NaN;
    private int numOfOrders = Integer.MIN_VALUE;
    private CharSequence quoteId;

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
    public short getLevel() {
        return level;
    }

    public void setLevel(short level) {
        this.level = level;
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
    public String toString() {
        // Prints side, action, level and price/size, as in "bid INSERT [0] 100.0/1.0". The
        // aggregation test compares the exact text of a merged action list, so changing this
        // format breaks it.
        return (isAsk ? "ask " : "bid ") + action + " [" + level + "] " + price + "/" + size;
    }
}
