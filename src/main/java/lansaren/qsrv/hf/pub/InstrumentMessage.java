/*
 * Holds the fields that every instrument message shares, a symbol, an instrument type and two
 * times, behind plain getters and setters that store values as given.
 */
package lansaren.qsrv.hf.pub;

/**
 * A message about one instrument. Times are Long.MIN_VALUE while unset; nanoTime is read through
 * TimeStamp.getNanosComponent.
 */
public class InstrumentMessage implements InstrumentIdentity, Cloneable {
    private CharSequence symbol;
    private InstrumentType instrumentType;
    private long timeStampMs = Long.MIN_VALUE;
    private long nanoTime = Long.MIN_VALUE;

    @Override
    public CharSequence getSymbol() {
        return symbol;
    }

    /**
     * The sequence is stored by reference, so a later change to a mutable CharSequence shows
     * through this message.
     */
    public void setSymbol(CharSequence symbol) {
        this.symbol = symbol;
    }

    @Override
    public InstrumentType getInstrumentType() {
        return instrumentType;
    }

    public void setInstrumentType(InstrumentType instrumentType) {
        this.instrumentType = instrumentType;
    }

    public long getTimeStampMs() {
        return timeStampMs;
    }

    public void setTimeStampMs(long timeStampMs) {
        this.timeStampMs = timeStampMs;
    }

    public long getNanoTime() {
        return nanoTime;
    }

    public void setNanoTime(long nanoTime) {
        this.nanoTime = nanoTime;
    }

    /**
     * A shallow copy: referenced objects are shared with this message.
     */
    @Override
    public InstrumentMessage clone() {
        try {
            // Cannot fail, because this class implements Cloneable; the cast holds because
            // Object.clone keeps the runtime class, so a subclass gets a copy of its own type.
            return (InstrumentMessage) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        // Only the millisecond time is shown; nanoTime is left out.
        return getClass().getSimpleName() + " " + symbol + ":" + instrumentType + " time=" + timeStampMs;
    }
}
