package lansaren.qsrv.hf.blocks.booksim;

import lansaren.data.stream.MessageChannel;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.timebase.api.messages.BestBidOfferMessage;
import lansaren.timebase.api.messages.L2SnapshotMessage;
import lansaren.timebase.api.messages.Level2Message;

/**
 * Holds the book validation and output settings, and the single set of reusable output messages,
 * which is guarded by sendLock.
 */
public final class Level2Config {
    private static final int FIXED_EXP = 9;
    /**
     * Powers of ten from 10^0 to 10^FIXED_EXP (10 entries), filled in the static block below.
     */
    private static final long  []   EXPVAL = new long [FIXED_EXP + 1];
    private static final double DEC_BASE;

    public static final double  CHECK_BITWISE_EQUALITY = -1;
    public static final long    LNAN = -1L;
    public static final int     INAN = -1;

    /**
     * Converts a fixed-point value with 9 decimal places to a double, e.g. 1_500_000_000 gives
     * 1.5; the raw value LNAN (-1) is read as NaN.
     */
    public static double          n2d (long n) {
        if (n == LNAN)
            return (Double.NaN);
        else
            return (n / DEC_BASE);
    }

    /**
     * Inverse of n2d: scales by 10^9 and rounds half away from zero, e.g. 0.1 gives 100_000_000
     * and -2.5e-9 gives -3; NaN becomes LNAN.
     */
    public static long               d2n (double d) {
        if (Double.isNaN (d))
            return (LNAN);
        else
            return ((long) (d * DEC_BASE + (d > 0 ? 0.5 : -0.5)));
    }

    /**
     * exp must lie between FIXED_EXP and 2 * FIXED_EXP (9..18) or the array index is out of
     * bounds; e.g. (5, 10) gives 50. The product is not checked for overflow.
     */
    public static long decexp2n (long significand, int exp) {
        return significand * EXPVAL [exp - FIXED_EXP];
    }

    private int                             maxNumLevels;
    private int                             maxOutputNumLevels = 10;
    private volatile MessageChannel<InstrumentMessage>
                                            outputChannel = null;
    private double                          minBidOfferDistance = -1e-6;
    private double                          priceOrderingTolerance = -1e-6;
    private CheckMode                       checkSnapshotFrequency = CheckMode.FIX;
    private long                            periodicSnapshotInterval =  1000;
    private boolean                         checkDeleteAugmentation = false;
    private double                          cdaPriceTolerance;
    private double                          cdaSizeTolerance;
    private boolean                         checkSnapshotOrder = false;
    private boolean                         convertToL1 = false;
    private boolean                         fixDepth = false;
    /**
     * Guards the cached messages below and the selfValidator swap, so a message and its validation
     * are never interleaved with another sender.
     */
    final Object                            sendLock = new Object ();

    static {
        // After the loop, power is 10^FIXED_EXP, which becomes the fixed-point scale DEC_BASE.
        EXPVAL [0] = 1; long power = 1;

        for (int ii = 1; ii < EXPVAL.length; ii++) {
            power *= 10;
            EXPVAL [ii] = power;
        }

        DEC_BASE = power;
    }

    public Level2Config () {
        // Goes through the setter so the default passes the same 1..256 range check.
        setMaxNumLevels (10);
    }

    private L2SnapshotMessage       stockSnapshotMsg = null;
    private BestBidOfferMessage        stockBBOMsg = null;
    private Level2Message          stockIncrementMessage = null;

    //
    //  The following functions are called from within a synchronized (sendLock)
    //  block.
    //
    L2SnapshotMessage      getSnapshotMessage () {
        // Each getter returns the same instance every time, so a caller must fill and send it
        // before releasing sendLock or another thread may overwrite it.
        assert Thread.holdsLock (sendLock);
        if (stockSnapshotMsg == null)
            stockSnapshotMsg = new L2SnapshotMessage ();
        // Advertised depth is the smaller of the input and output limits.
        stockSnapshotMsg.setMaxMarketDepth ((short) Math.min (maxNumLevels, maxOutputNumLevels));
        return (stockSnapshotMsg);
    }

    Level2Message     getIncrementMessage () {
        assert Thread.holdsLock (sendLock);
        if (stockIncrementMessage == null)
            stockIncrementMessage = new Level2Message ();
        return (stockIncrementMessage);
    }

    BestBidOfferMessage       getBBOMessage () {
        assert Thread.holdsLock (sendLock);
        if (stockBBOMsg == null)
            stockBBOMsg = new BestBidOfferMessage ();
        return (stockBBOMsg);
    }

    void                send (InstrumentMessage msg, Book book) {
        assert Thread.holdsLock (sendLock);
        // Validation runs before output. If the validator throws, the failure is wrapped with the
        // book's audit trail and the message never reaches the output channel.
        if (selfValidator != null)
            try {
                selfValidator.processMessage (msg);
            } catch (Throwable x) {
                throw new SelfValidationException (msg, book == null ? null : book.auditTrail, x);
            }
        if (outputChannel != null)
            outputChannel.send (msg);
    }

    /**
     * Should be called before validation; changing this after validation has
     * started SHOULD be safe, but may cause unexpected results.
     */

    public void         setMaxNumLevels (int n) {
        if (n < 1 || n > 256)
            throw new IllegalArgumentException ("n: " + n);

        this.maxNumLevels = n;
    }

    public int          getMaxNumLevels () {
        return (maxNumLevels);
    }

    /**
     * Can be called at any time; however changing this on the fly may result
     * in output messages being flushed (if reduction is requested). It has
     * no impact on the correctness of the actual book. The requested depth
     * will be minimum of the input and output depths.
     *
     * @param n     The requested depth of the output; must be at least 2.
     */

    public void         setMaxOutputNumLevels (int n) {
        if (n < 2)
            throw new IllegalArgumentException ("n: " + n);

        maxOutputNumLevels = n;

        // The validator checks the output stream, so its input depth must track our output depth.
        if (selfValidationConfig != null)
            selfValidationConfig.setMaxNumLevels (n);
    }

    public int          getMaxOutputNumLevels () {
        return (maxOutputNumLevels);
    }

    public boolean          getConvertToL1 () {
        return (convertToL1);
    }

    public void             setConvertToL1 (boolean flag) {
        this.convertToL1 = flag;
    }

    /**
     *  If set, and the stream contains fewer levels than maxNumLevels, artificial
     *  snapshots will be sent at regular intervals with deletes to zero filling the
     *  levels which have no data.
     */

    public boolean          getFixDepth () {
        return (fixDepth);
    }

    /**
     * Must be set before validation has begun.
     */

    public void             setFixDepth (boolean fix) {
        this.fixDepth = fix;
    }

    /**
     * Default is -1e-6 (this value as opposed to 0 is used to account for various
     * double rounding effects in the data feed).
     *
     * <p>Note: When recording a stream with FIX resolution, this requirement will
     * often be violated due to the quantisation error. Hence for such streams,
     * you should lower this threshold.
     */

    public double       getMinBidOfferDistance () {
        return (minBidOfferDistance);
    }

    /**
     * Must be set before validation has begun.
     */

    public void         setMinBidOfferDistance (double minBidOfferDistance) {
        this.minBidOfferDistance = minBidOfferDistance;
        // The following setters mirror their value into the validator's config so both judge the
        // stream by the same thresholds.
        if (selfValidationConfig != null)
            selfValidationConfig.setMinBidOfferDistance (minBidOfferDistance);
    }

    /**
     * See getMinBidOfferDistance(). This should be higher (has more negative value)
     * than the minimum bid-offer distance.
     */

    public double           getPriceOrderingTolerance () {
        return (priceOrderingTolerance);
    }

    public void             setPriceOrderingTolerance (double priceTolerance) {
        this.priceOrderingTolerance = priceTolerance;
        if (selfValidationConfig != null)
            selfValidationConfig.setPriceOrderingTolerance (priceTolerance);
    }


    //
    //  Must be called from within synchronized (sendLock) block.
    //
    boolean                 shouldOutputMessages () {
        // When false, callers can skip building output, since nothing would receive it.
        return (outputChannel != null || selfValidator != null);
    }

    /**
     * Must be called before validation. You must call this to receive ANY output.
     */

    public void         setOutputChannel (MessageChannel<InstrumentMessage> outputChannel) {
        this.outputChannel = outputChannel;
    }

    public long         getPeriodicSnapshotInterval () {
        return (periodicSnapshotInterval);
    }

    public void         setPeriodicSnapshotInterval (long periodicSnapshotInterval) {
        this.periodicSnapshotInterval = periodicSnapshotInterval;
        if (selfValidationConfig != null)
            selfValidationConfig.setPeriodicSnapshotInterval (periodicSnapshotInterval);
    }

    public boolean          getCheckDeleteAugmentation () {
        return (checkDeleteAugmentation);
    }

    public double       getDACPriceTolerance () {
        return (cdaPriceTolerance);
    }

    public double        getDACSizeTolerance () {
        return (cdaSizeTolerance);
    }

    /**
     * Allowed margin of error when checking if the current top levels are being
     * augmented with a DELETE with size != current top level size (and price matches)
     * versus the DELETE DEPTH == 1.
     *
     * This is necessary because some snapshots are built from two books, one showing
     * changes inside the current BBO, and one showing changes at the BBO.
     */

    public void         setCheckDeleteAugmentation (double priceTolerance, double sizeTolerance) {
        // Not mirrored to the validator, which always checks delete augmentation with its own 1e-8
        // tolerances.
        checkDeleteAugmentation = true;
        cdaPriceTolerance = priceTolerance;
        cdaSizeTolerance = sizeTolerance;
    }

    public void         setNoCheckDeleteAugmentation () {
        checkDeleteAugmentation = false;
    }

    public boolean          getCheckSnapshotOrder () {
        return (checkSnapshotOrder);
    }

    public void         setCheckSnapshotOrder (boolean mode) {
        checkSnapshotOrder = mode;
    }

    public CheckMode        getCheckSnapshotFrequency () {
        return (checkSnapshotFrequency);
    }

    public void             setCheckSnapshotFrequency (CheckMode mode) {
        checkSnapshotFrequency = mode;
        if (selfValidationConfig != null)
            selfValidationConfig.setCheckSnapshotFrequency (mode == CheckMode.IGNORE ? CheckMode.IGNORE :
                                                                                      CheckMode.DIAGNOSE);
    }

    private SelfValidationLevel     selfValidationLevel = SelfValidationLevel.NONE;
    private Level2Config            selfValidationConfig = null;
    private Level2Processor         selfValidator = null;


    public SelfValidationLevel      getSelfValidationLevel () {
        return (selfValidationLevel);
    }

    /**
     * Only NONE turns validation off. Settings are copied at this moment; convertToL1 and fixDepth
     * are not carried over.
     */
    public void                     setSelfValidationLevel (SelfValidationLevel level) {
        final boolean        on = level != SelfValidationLevel.NONE;
        final Level2Processor svp;

        if (on) {
            // The validator parses L2 messages only, so L1 output cannot be checked.
            if (convertToL1)
                throw new IllegalStateException ("Self Validation is only implemented when outputting L2 data");
            // The nested config has no output channel and no validator of its own, so the
            // validator only checks and forwards nothing.
            this.selfValidationConfig = new Level2Config ();
            // Validator input depth is our output depth; assigned directly, bypassing
            // setMaxNumLevels.
            selfValidationConfig.maxNumLevels = this.maxOutputNumLevels;
            selfValidationConfig.minBidOfferDistance = this.minBidOfferDistance;
            selfValidationConfig.priceOrderingTolerance = this.priceOrderingTolerance;
            selfValidationConfig.checkSnapshotFrequency =
                this.checkSnapshotFrequency == CheckMode.IGNORE ? CheckMode.IGNORE : CheckMode.DIAGNOSE;
            selfValidationConfig.periodicSnapshotInterval = this.periodicSnapshotInterval;
            selfValidationConfig.checkDeleteAugmentation = true;
            selfValidationConfig.cdaPriceTolerance = 1e-8;
            selfValidationConfig.cdaSizeTolerance = 1e-8;
            selfValidationConfig.checkSnapshotOrder = true;
            svp = new Level2Processor (selfValidationConfig);
        }
        else {
            this.selfValidationConfig = null;
            svp = null;
        }

        // Swapped under sendLock so an in-progress send sees either the old or the new validator,
        // never a mix.
        synchronized (sendLock) {
             this.selfValidator = svp;
        }

        this.selfValidationLevel = level;
    }
}
