package lansaren.timebase.api.messages;

/**
 * One change to one level of a book side. isLast marks the last message of a market event.
 */
public interface Level2MessageInfo extends MarketMessageInfo {
    boolean isAsk();

    BookUpdateAction getAction();

    short getDepth();

    double getPrice();

    double getSize();

    int getNumOfOrders();

    CharSequence getQuoteId();

    boolean isLast();
}
