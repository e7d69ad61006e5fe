/*
 * Holds a top-of-book quote for one instrument, on top of the common market message fields: a
 * price, a size and a packed exchange code for each side. Every field starts in the unchanged
 * state, with NaN prices and sizes and Long.MIN_VALUE exchange ids. A producer that fills only one
 * side therefore leaves the other side reading as unchanged, as the L1 conversion test expects.
 */
package lansaren.timebase.api.messages;

import lansaren.qsrv.hf.pub.ExchangeCodec;

/**
 * Top of book. A side with exchange id Long.MIN_VALUE and a NaN price and size is unchanged; an
 * empty side has a NaN price and size 0.
 */
public class BestBidOfferMessage extends MarketMessage {
    private double bidPrice = Double.NaN;
    private double bidSize = Double.NaN;
    private long bidExchangeId = Long.MIN_VALUE;
    private double offerPrice = Double.NaN;
    private double offerSize = Double.NaN;
    private long offerExchangeId = Long.MIN_VALUE;

    public double getBidPrice() {
        return bidPrice;
    }

    public void setBidPrice(double bidPrice) {
        this.bidPrice = bidPrice;
    }

    public double getBidSize() {
        return bidSize;
    }

    public void setBidSize(double bidSize) {
        this.bidSize = bidSize;
    }

    public long getBidExchangeId() {
        return bidExchangeId;
    }

    public void setBidExchangeId(long bidExchangeId) {
        this.bidExchangeId = bidExchangeId;
    }

    public double getOfferPrice() {
        return offerPrice;
    }

    public void setOfferPrice(double offerPrice) {
        this.offerPrice = offerPrice;
    }

    public double getOfferSize() {
        return offerSize;
    }

    public void setOfferSize(double offerSize) {
        this.offerSize = offerSize;
    }

    public long getOfferExchangeId() {
        return offerExchangeId;
    }

    public void setOfferExchangeId(long offerExchangeId) {
        this.offerExchangeId = offerExchangeId;
    }

    @Override
    public String toString() {
        // Each packed exchange id is turned back into its code text through ExchangeCodec, so the
        // printout shows exchange codes rather than raw longs.
        return super.toString() + " bid " + bidPrice + "/" + bidSize + "@" + ExchangeCodec.longToCode(bidExchangeId) +
            " offer " + offerPrice + "/" + offerSize + "@" + ExchangeCodec.longToCode(offerExchangeId);
    }
}
