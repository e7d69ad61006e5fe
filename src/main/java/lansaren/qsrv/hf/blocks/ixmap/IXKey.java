/*
 * Defines instrument identity for hashed maps as the triple of symbol, exchange code and
 * instrument type. The three values are read through abstract accessors, so keys of different
 * concrete classes that hold the same values are equal and hash alike.
 */
package lansaren.qsrv.hf.blocks.ixmap;

import lansaren.qsrv.hf.pub.InstrumentType;
import lansaren.util.lang.Util;

public abstract class IXKey {
    protected abstract CharSequence getExchangeCode();
    protected abstract CharSequence getSymbol();
    protected abstract InstrumentType getType();

    public boolean equals (Object rhs) {
        IXKey   rhsk = (IXKey) rhs;

        return Util.equals (rhsk.getSymbol(), this.getSymbol()) &&
               Util.equals (rhsk.getExchangeCode(), this.getExchangeCode()) &&
               this.getType() == rhsk.getType();
    }

    /**
     * The hash depends only on the three accessor values, so a reusable lookup key and a stored
     * key with the same values land in the same bucket.
     */
    public int hashCode () {
        int hashCode = Util.hashCode(this.getSymbol());
        hashCode = hashCode * 41 + Util.hashCode(this.getExchangeCode());

        return hashCode * 31 + (this.getType().ordinal());
    }

    @Override
    public String toString() {
        return getSymbol() + ":" + getType() + "@" + getExchangeCode();
    }
}
