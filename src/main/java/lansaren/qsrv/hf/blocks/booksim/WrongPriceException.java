/*
 * Reports a price at some depth that differs from the expected price, keeping both; depth 3 with
 * 10.5 against 10.25 reads "Wrong price [3] = 10.5; expected 10.25".
 */
package lansaren.qsrv.hf.blocks.booksim;

public class WrongPriceException extends BookDataException {
    public final double    price;
    public final double    expectedPrice;

    public WrongPriceException (long timestamp, int nanosComponent, BookPair books,
                                              Boolean offerSide, int depth, double price,
                                              double expectedPrice) {
        super (timestamp, nanosComponent, books, offerSide, depth,
               "Wrong price [" + depth + "] = " + price + "; expected " + expectedPrice);
        this.price = price;
        this.expectedPrice = expectedPrice;
    }
}
