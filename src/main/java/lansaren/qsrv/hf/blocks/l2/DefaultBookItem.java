/*
 * Mutable price level that is pooled and reused: set fills every field, and reset turns the item
 * into a placeholder with NaN price and size and Integer.MIN_VALUE order count.
 */
package lansaren.qsrv.hf.blocks.l2;

class DefaultBookItem implements BookItem {

    private double price;
    private double size;
    private int numberOfOrders;
    private CharSequence quoteId;
    private final StringBuilder quoteIdBuffer = new StringBuilder();

    DefaultBookItem() {
        reset();
    }

    /**
     * The quote id is copied into the item's own builder, so the item does not keep the caller's
     * sequence; getQuoteId returns that builder, which the next set overwrites.
     */
    DefaultBookItem set(double price, double size, int numberOfOrders, CharSequence quoteId) {
        this.price = price;
        this.size = size;
        this.numberOfOrders = numberOfOrders;

        if (quoteId == null)
            this.quoteId = null;
        else {
            quoteIdBuffer.setLength(0);
            this.quoteId = quoteIdBuffer.append(quoteId);
        }

        return this;
    }

    DefaultBookItem reset() {
        price = Double.NaN;
        size = Double.NaN;
        numberOfOrders = Integer.MIN_VALUE;
        quoteId = null;

        return this;
    }

    void setPrice(double price) {
        this.price = price;
    }

    void setSize(double size) {
        this.size = size;
    }

    @Override
    public double getPrice() {
        return price;
    }

    @Override
    public double getSize() {
        return size;
    }

    @Override
    public int getNumberOfOrders() {
        return numberOfOrders;
    }

    @Override
    public CharSequence getQuoteId() {
        return quoteId;
    }
}
