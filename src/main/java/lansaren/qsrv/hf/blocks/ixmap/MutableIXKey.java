/*
 * Reusable instrument key whose public fields callers overwrite before each lookup, so no new key
 * object is needed per lookup.
 */
package lansaren.qsrv.hf.blocks.ixmap;

import lansaren.qsrv.hf.pub.InstrumentType;

public final class MutableIXKey extends IXKey {
    /**
     * These fields reference the caller's sequences, not copies.
     */
    public CharSequence         exchangeCode;
    public CharSequence         symbol;
    public InstrumentType       type;

    @Override
    protected CharSequence getExchangeCode() {
        return exchangeCode;
    }

    @Override
    protected CharSequence getSymbol() {
        return symbol;
    }

    @Override
    protected InstrumentType getType() {
        return type;
    }
}
