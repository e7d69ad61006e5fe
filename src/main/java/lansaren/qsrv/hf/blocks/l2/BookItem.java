package lansaren.qsrv.hf.blocks.l2;

/**
 * Representation of single quote item at some level of
 * order book side.
 */
public interface BookItem {

    /**
     * Price of order
     */
    double getPrice();

    /**
     * Size of orders at that price
     */
    double getSize();

    /**
     * Number of orders at that price
     */
    int getNumberOfOrders();

    /**
     * Identifier of quote, aka order at given level of order book
     */
    CharSequence getQuoteId();
}
