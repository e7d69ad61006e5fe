package lansaren.qsrv.hf.pub;

/**
 * Names an instrument by symbol and type.
 */
public interface InstrumentIdentity {
    CharSequence getSymbol();

    InstrumentType getInstrumentType();
}
