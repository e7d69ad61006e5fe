package lansaren.qsrv.hf.blocks.ixmap;

import lansaren.qsrv.hf.pub.InstrumentType;

import java.util.HashMap;

/**
 * Map keyed by any IXKey. The get overload below looks up with a reused mutable key, so a lookup
 * allocates no key.
 */
public class IXMap<T> extends HashMap<IXKey, T> {
    
    // hashCode and equals are invoked on this for lookups. All fields are treated as final -- 
    // (in particular, symbol is never modified in place, but instead points to passed in char sequence).
    private final MutableIXKey keyBuffer = new MutableIXKey ();

    public IXMap() {
        
    }
    
    public IXMap(int initialCapacity) {
        super(initialCapacity);
    }
    
    /**
     * Looks up value in the map. Don't keep any references onto exchangeCode or symbol.
     */
    public T get (CharSequence exchangeCode, CharSequence symbol, InstrumentType type) {
        // One shared buffer per map, so calls to this get must not overlap, for example from
        // different threads. Stored keys must be ImmutableIXKey, because this buffer changes on
        // every call.
        keyBuffer.exchangeCode = exchangeCode;
        keyBuffer.symbol = symbol;
        keyBuffer.type = type;
        return get (keyBuffer);
    }
}
