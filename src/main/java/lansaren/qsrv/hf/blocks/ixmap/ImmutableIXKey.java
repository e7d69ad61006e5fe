/*
 * Stored instrument key that holds fixed String copies, so its equality and hash stay stable once
 * it is placed in a map.
 */
package lansaren.qsrv.hf.blocks.ixmap;

import lansaren.qsrv.hf.pub.InstrumentType;

public final class ImmutableIXKey extends IXKey {
    public final String         exchangeCode;
    public final String         symbol;
    public final InstrumentType type;

    /**
     * Strings detach the key from caller buffers that may change later; exchangeCode may be null,
     * but symbol may not, because toString is called on it unconditionally.
     */
    public ImmutableIXKey (CharSequence exchangeCode, CharSequence symbol, InstrumentType type) {
        this.exchangeCode = exchangeCode == null ? null : exchangeCode.toString();
        this.symbol = symbol.toString();
        this.type = type;
    }
    
    public ImmutableIXKey(IXKey copy) {    	
        this(copy.getExchangeCode(), copy.getSymbol(), copy.getType());
    }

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
