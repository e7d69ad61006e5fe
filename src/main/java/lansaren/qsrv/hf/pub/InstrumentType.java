/*
 * Instrument kinds that a filter or a book pair is keyed by.
 */
package lansaren.qsrv.hf.pub;

public enum InstrumentType {
    EQUITY,
    OPTION,
    FUTURE,
    BOND,
    FX,
    INDEX,
    ETF,
    CUSTOM,
    SIMPLE_OPTION,
    STREAM,
    EXCHANGE_TRADED_SYNTHETIC
}
