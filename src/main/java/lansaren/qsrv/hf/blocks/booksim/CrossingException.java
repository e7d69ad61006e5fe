/*
 * Signals that top bid plus the configured minimum bid-offer distance exceeds top offer, keeping
 * both prices for whoever catches it.
 */
package lansaren.qsrv.hf.blocks.booksim;

public class CrossingException extends BookException {

    public final double offerPrice;
    public final double bidPrice;

    public CrossingException(long timestamp, int nanosComponent, BookPair books, double bidPrice, double offerPrice) {
        super(timestamp, nanosComponent, books, null, "Crossing condition: top bid = " + bidPrice + "; top offer = " + offerPrice);
        this.bidPrice = bidPrice;
        this.offerPrice = offerPrice;
    }
}
