package lansaren.qsrv.hf.blocks.booksim;

import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.timebase.api.messages.BestBidOfferMessage;
import lansaren.timebase.api.messages.BookUpdateAction;
import lansaren.timebase.api.messages.L2SnapshotHelper;
import lansaren.timebase.api.messages.L2SnapshotMessage;
import lansaren.timebase.api.messages.Level2Message;
import lansaren.util.lang.Util;
import lansaren.util.time.GMT;

/**
 * One validated side of a BookPair: levels best first (offers rising, bids falling), at most
 * maxNumLevels of them. Prices and sizes are held as fixed-point values (Level2Config.d2n), unset
 * order counts as Level2Config.INAN. A failed check invalidates the side before it throws; the
 * next reset makes it valid again.
 */
final class Book {
    /**
     * The audit trail drops its oldest half past this many characters.
     */
    private static final int        MAX_AUDIT_TRAIL = 1 << 16;

    private final Level2Config      config;
    private final BookPair          pair;
    private final boolean           isOffer;
    private final int               maxNumLevels;
    private final long []           prices;
    private final long []           sizes;
    private final int []            numOfOrders;
    private int                     numLevels = 0;
    private boolean                 valid = true;
    private Book                    opposite;

    /**
     * The top as last written by fillBBOData; an empty side is LNAN and 0.
     */
    private long                    bboPrice = Level2Config.LNAN;
    private long                    bboSize = 0;

    /**
     * With SelfValidationLevel.DEBUG, a log of this side's latest inputs; null otherwise.
     */
    StringBuilder                   auditTrail = null;

    Book (Level2Config config, BookPair pair, boolean isOffer) {
        this (config, pair, isOffer, config.getMaxNumLevels ());
    }

    Book (Level2Config config, BookPair pair, boolean isOffer, int maxNumLevels) {
        this.config = config;
        this.pair = pair;
        this.isOffer = isOffer;
        this.maxNumLevels = maxNumLevels;
        this.prices = new long [maxNumLevels];
        this.sizes = new long [maxNumLevels];
        this.numOfOrders = new int [maxNumLevels];
    }

    void setOpposite (Book opposite) {
        this.opposite = opposite;
    }

    boolean isOfferSide () {
        return (isOffer);
    }

    boolean isValid () {
        return (valid);
    }

    void invalidate () {
        valid = false;
    }

    int getCurrentNumLevels () {
        return (numLevels);
    }

    double getPrice (int depth) {
        return (Level2Config.n2d (prices [checkIndex (depth)]));
    }

    double getSize (int depth) {
        return (Level2Config.n2d (sizes [checkIndex (depth)]));
    }

    int getNumOfOrders (int depth) {
        return (numOfOrders [checkIndex (depth)]);
    }

    /**
     * NaN past the last level.
     */
    double getPriceNoX (int depth) {
        return (depth < numLevels ? Level2Config.n2d (prices [depth]) : Double.NaN);
    }

    double getSizeNoX (int depth) {
        return (depth < numLevels ? Level2Config.n2d (sizes [depth]) : Double.NaN);
    }

    private int checkIndex (int depth) {
        if (depth < 0 || depth >= numLevels)
            throw new IndexOutOfBoundsException ("Depth " + depth + " of " + numLevels + " levels in " + this);

        return (depth);
    }

    /**
     * @return the depth of the level with this price, or -(insertion point) - 1 in this side's
     *         order
     */
    int binarySearchPrice (double price) {
        final long      key = Level2Config.d2n (price);
        int             low = 0;
        int             high = numLevels - 1;

        while (low <= high) {
            int         mid = (low + high) >>> 1;
            // Negative when the level at mid is better than the key, so the key lies deeper.
            int         cmp = isOffer ? Long.compare (prices [mid], key) : Long.compare (key, prices [mid]);

            if (cmp < 0)
                low = mid + 1;
            else if (cmp > 0)
                high = mid - 1;
            else
                return (mid);
        }

        return (-(low + 1));
    }

    /**
     * Replaces this side with the first numLevels levels of the arrays, at most maxNumLevels of
     * them; null arrays and 0 levels empty it. nOfOrders may be null.
     */
    void reset (long timestamp, int nanosComponent, int numLevels, double [] prices, double [] sizes, int [] nOfOrders) {
        final int       n = Math.min (numLevels, maxNumLevels);

        if (log (timestamp, nanosComponent))
            logLevels (n, prices, sizes);

        this.numLevels = 0;

        for (int ii = 0; ii < n; ii++) {
            check (timestamp, nanosComponent, ii, prices [ii], sizes [ii]);
            set (ii, prices [ii], sizes [ii], nOfOrders == null ? Level2Config.INAN : nOfOrders [ii]);
            this.numLevels = ii + 1;
            checkOrder (timestamp, nanosComponent, ii);
        }

        valid = true;
    }

    /**
     * Replaces this side with the levels up to the first NaN price.
     */
    void reset (long timestamp, int nanosComponent,
                double p0, double s0, int n0, double p1, double s1, int n1, double p2, double s2, int n2,
                double p3, double s3, int n3, double p4, double s4, int n4, double p5, double s5, int n5,
                double p6, double s6, int n6, double p7, double s7, int n7, double p8, double s8, int n8,
                double p9, double s9, int n9) {
        final double [] p = { p0, p1, p2, p3, p4, p5, p6, p7, p8, p9 };
        final double [] s = { s0, s1, s2, s3, s4, s5, s6, s7, s8, s9 };
        final int []    n = { n0, n1, n2, n3, n4, n5, n6, n7, n8, n9 };
        int             num = 0;

        while (num < p.length && !Double.isNaN (p [num]))
            num++;

        reset (timestamp, nanosComponent, num, p, s, n);
    }

    /**
     * Inserts at depth and shifts deeper levels down; a full side drops its deepest level.
     */
    void insert (long timestamp, int nanosComponent, int depth, double price, double size, int numOfOrders) {
        if (log (timestamp, nanosComponent))
            logAction (BookUpdateAction.INSERT, depth, price, size);

        if (depth < 0 || depth > numLevels) {
            invalidate ();
            throw new DepthOutOfCurrentRangeException (timestamp, nanosComponent, pair, isOffer, depth, numLevels);
        }

        check (timestamp, nanosComponent, depth, price, size);

        if (depth == maxNumLevels)
            return;     // below the deepest level of a full side

        final int       kept = Math.min (numLevels, maxNumLevels - 1);

        System.arraycopy (prices, depth, prices, depth + 1, kept - depth);
        System.arraycopy (sizes, depth, sizes, depth + 1, kept - depth);
        System.arraycopy (this.numOfOrders, depth, this.numOfOrders, depth + 1, kept - depth);
        set (depth, price, size, numOfOrders);
        numLevels = kept + 1;

        checkOrder (timestamp, nanosComponent, depth);
        checkOrder (timestamp, nanosComponent, depth + 1);
    }

    /**
     * Changes size and orders of the level at depth, whose price must be the given one.
     */
    void update (long timestamp, int nanosComponent, int depth, double price, double size, int numOfOrders) {
        if (log (timestamp, nanosComponent))
            logAction (BookUpdateAction.UPDATE, depth, price, size);

        checkCurrentDepth (timestamp, nanosComponent, depth);
        check (timestamp, nanosComponent, depth, price, size);

        if (Level2Config.d2n (price) != prices [depth]) {
            invalidate ();
            throw new WrongPriceException (timestamp, nanosComponent, pair, isOffer, depth, price, getPrice (depth));
        }

        set (depth, price, size, numOfOrders);
    }

    /**
     * Removes the level at depth. With delete augmentation checking, price and size must match
     * the level.
     */
    void delete (long timestamp, int nanosComponent, int depth, double price, double size) {
        if (log (timestamp, nanosComponent))
            logAction (BookUpdateAction.DELETE, depth, price, size);

        checkCurrentDepth (timestamp, nanosComponent, depth);

        if (config.getCheckDeleteAugmentation ()) {
            if (!matches (price, prices [depth], config.getDACPriceTolerance ())) {
                invalidate ();
                throw new WrongPriceException (timestamp, nanosComponent, pair, isOffer, depth, price, getPrice (depth));
            }

            if (!matches (size, sizes [depth], config.getDACSizeTolerance ())) {
                invalidate ();
                throw new WrongDeleteSizeException (timestamp, nanosComponent, pair, isOffer, depth, size, getSize (depth));
            }
        }

        numLevels--;
        System.arraycopy (prices, depth + 1, prices, depth, numLevels - depth);
        System.arraycopy (sizes, depth + 1, sizes, depth, numLevels - depth);
        System.arraycopy (numOfOrders, depth + 1, numOfOrders, depth, numLevels - depth);
    }

    private static boolean matches (double value, long expected, double tolerance) {
        if (tolerance == Level2Config.CHECK_BITWISE_EQUALITY)
            return (Level2Config.d2n (value) == expected);

        return (Math.abs (value - Level2Config.n2d (expected)) <= tolerance);
    }

    private void checkCurrentDepth (long timestamp, int nanosComponent, int depth) {
        if (depth < 0 || depth >= numLevels) {
            invalidate ();
            throw new DepthOutOfCurrentRangeException (timestamp, nanosComponent, pair, isOffer, depth, numLevels - 1);
        }
    }

    private void check (long timestamp, int nanosComponent, int depth, double price, double size) {
        if (Double.isNaN (price) || Double.isInfinite (price)) {
            invalidate ();
            throw new BadPriceException (timestamp, nanosComponent, pair, isOffer, depth, price);
        }

        if (!(size > 0) || Double.isInfinite (size)) {
            invalidate ();
            throw new BadSizeException (timestamp, nanosComponent, pair, isOffer, depth, size);
        }
    }

    /**
     * Checks the level at depth against the one above it, in the form of BookPair.checkCrossing:
     * the lower price plus the tolerance must not exceed the higher one.
     */
    private void checkOrder (long timestamp, int nanosComponent, int depth) {
        if (depth <= 0 || depth >= numLevels)
            return;

        final double    price = Level2Config.n2d (prices [depth]);
        final double    prev = Level2Config.n2d (prices [depth - 1]);
        final double    low = isOffer ? prev : price;
        final double    high = isOffer ? price : prev;

        if (low + config.getPriceOrderingTolerance () > high) {
            invalidate ();
            throw new BadPriceOrderException (timestamp, nanosComponent, pair, isOffer, depth, price, prev);
        }
    }

    private void set (int depth, double price, double size, int numOfOrders) {
        prices [depth] = Level2Config.d2n (price);
        sizes [depth] = Level2Config.d2n (size);
        this.numOfOrders [depth] = numOfOrders == Integer.MIN_VALUE ? Level2Config.INAN : numOfOrders;
    }

    /**
     * The depth of the output: no deeper than this side, the input, the output or a snapshot
     * message may go.
     */
    private int outputDepth () {
        return (Math.min (Math.min (maxNumLevels, L2SnapshotMessage.NUM_LEVELS),
                          Math.min (config.getMaxNumLevels (), config.getMaxOutputNumLevels ())));
    }

    private void fillHeader (InstrumentMessage msg, long timestamp, int nanosComponent) {
        msg.setSymbol (pair.id.symbol);
        msg.setInstrumentType (pair.id.type);
        msg.setTimeStampMs (timestamp);
        msg.setNanoTime (nanosComponent);
    }

    void sendSnapshot (long timestamp, int nanosComponent) {
        synchronized (config.sendLock) {
            if (!config.shouldOutputMessages ())
                return;

            final L2SnapshotMessage msg = config.getSnapshotMessage ();
            final int       depth = outputDepth ();
            final int       n = Math.min (numLevels, depth);

            fillHeader (msg, timestamp, nanosComponent);
            msg.setExchangeId (pair.exchangeCodeAsLong);
            msg.setIsAsk (isOffer);
            msg.setMaxMarketDepth ((short) depth);

            for (int ii = 0; ii < n; ii++) {
                L2SnapshotHelper.setPrice (msg, ii, Level2Config.n2d (prices [ii]));
                L2SnapshotHelper.setSize (msg, ii, Level2Config.n2d (sizes [ii]));
                L2SnapshotHelper.setNumOfOrders (msg, ii, numOfOrders [ii]);
            }

            L2SnapshotHelper.clearTail (msg, n);
            config.send (msg, this);
        }
    }

    /**
     * Publishes an increment already applied to this side, unless it lies at or past the output
     * depth. A delete inside the output window brings the level below it into view, which goes
     * out as an INSERT at the last output level; that INSERT then closes the event.
     */
    void sendIncrement (long timestamp, int nanosComponent, BookUpdateAction action, int depth,
                        double price, double size, int numOfOrders) {
        // Read before sendLock is taken, as the pair's monitor is taken before sendLock elsewhere.
        final boolean   last = !pair.isBooksInconsistent ();

        synchronized (config.sendLock) {
            final int       window = outputDepth ();

            if (!config.shouldOutputMessages () || depth >= window)
                return;

            final boolean   bringsInsert = action == BookUpdateAction.DELETE && numLevels >= window;

            send (timestamp, nanosComponent, last && !bringsInsert, action, depth, price, size, numOfOrders);

            if (bringsInsert)
                send (timestamp, nanosComponent, last, BookUpdateAction.INSERT, window - 1,
                      getPrice (window - 1), getSize (window - 1), getNumOfOrders (window - 1));
        }
    }

    private void send (long timestamp, int nanosComponent, boolean last, BookUpdateAction action, int depth,
                       double price, double size, int numOfOrders) {
        final Level2Message msg = config.getIncrementMessage ();

        fillHeader (msg, timestamp, nanosComponent);
        msg.setExchangeId (pair.exchangeCodeAsLong);
        msg.setIsAsk (isOffer);
        msg.setAction (action);
        msg.setDepth ((short) depth);
        msg.setPrice (price);
        msg.setSize (size);
        msg.setNumOfOrders (numOfOrders);
        msg.setIsLast (last);
        config.send (msg, this);
    }

    /**
     * Whether this side's top changed since fillBBOData last wrote it.
     */
    boolean bboDataChanged () {
        return (topPrice () != bboPrice || topSize () != bboSize);
    }

    private long topPrice () {
        return (numLevels > 0 ? prices [0] : Level2Config.LNAN);
    }

    private long topSize () {
        return (numLevels > 0 ? sizes [0] : 0);
    }

    /**
     * Writes this side's top into the BBO: a NaN price and zero size when the side is empty.
     */
    void fillBBOData (BestBidOfferMessage bbo) {
        bboPrice = topPrice ();
        bboSize = topSize ();

        if (isOffer) {
            bbo.setOfferPrice (Level2Config.n2d (bboPrice));
            bbo.setOfferSize (Level2Config.n2d (bboSize));
            bbo.setOfferExchangeId (pair.exchangeCodeAsLong);
        } else {
            bbo.setBidPrice (Level2Config.n2d (bboPrice));
            bbo.setBidSize (Level2Config.n2d (bboSize));
            bbo.setBidExchangeId (pair.exchangeCodeAsLong);
        }
    }

    /**
     * Marks the given side of the BBO unchanged: no exchange, a NaN price and size.
     */
    static void clearBBOData (BestBidOfferMessage bbo, boolean isOffer) {
        if (isOffer) {
            bbo.setOfferPrice (Double.NaN);
            bbo.setOfferSize (Double.NaN);
            bbo.setOfferExchangeId (Long.MIN_VALUE);
        } else {
            bbo.setBidPrice (Double.NaN);
            bbo.setBidSize (Double.NaN);
            bbo.setBidExchangeId (Long.MIN_VALUE);
        }
    }

    /**
     * Sends a BBO with this side filled and the other one unchanged, if this side's top changed.
     */
    void sendBBOData (long timestamp, int nanosComponent) {
        if (!bboDataChanged ())
            return;

        synchronized (config.sendLock) {
            final BestBidOfferMessage bbo = config.getBBOMessage ();

            fillHeader (bbo, timestamp, nanosComponent);
            fillBBOData (bbo);
            clearBBOData (bbo, !isOffer);
            config.send (bbo, this);
        }
    }

    /**
     * Starts an audit trail line when SelfValidationLevel.DEBUG is on; otherwise drops the trail.
     *
     * @return whether the caller should log its input
     */
    private boolean log (long timestamp, int nanosComponent) {
        if (config.getSelfValidationLevel () != SelfValidationLevel.DEBUG) {
            auditTrail = null;
            return (false);
        }

        if (auditTrail == null)
            auditTrail = new StringBuilder ();
        else if (auditTrail.length () > MAX_AUDIT_TRAIL)
            auditTrail.delete (0, auditTrail.indexOf (Util.NATIVE_LINE_BREAK, MAX_AUDIT_TRAIL / 2) + Util.NATIVE_LINE_BREAK.length ());

        if (timestamp != Long.MIN_VALUE)
            auditTrail.append (GMT.formatNanos (timestamp, nanosComponent)).append (' ');

        return (true);
    }

    private void logLevels (int n, double [] prices, double [] sizes) {
        auditTrail.append ("SNAPSHOT");

        for (int ii = 0; ii < n; ii++)
            auditTrail.append (' ').append (prices [ii]).append ('/').append (sizes [ii]);

        auditTrail.append (Util.NATIVE_LINE_BREAK);
    }

    private void logAction (BookUpdateAction action, int depth, double price, double size) {
        auditTrail.append (action).append (" [").append (depth).append ("] ")
            .append (price).append ('/').append (size).append (Util.NATIVE_LINE_BREAK);
    }

    @Override
    public String toString () {
        return (pair + (isOffer ? ":Offers" : ":Bids"));
    }
}
