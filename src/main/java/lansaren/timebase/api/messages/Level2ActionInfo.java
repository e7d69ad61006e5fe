package lansaren.timebase.api.messages;

/**
 * One change to one level of a book side; level 0 is the best price.
 */
public interface Level2ActionInfo {
    boolean isAsk();

    BookUpdateAction getAction();

    short getLevel();

    double getPrice();

    double getSize();

    int getNumOfOrders();

    CharSequence getQuoteId();
}
