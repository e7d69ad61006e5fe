package lansaren.qsrv.hf.blocks.l2;

import lansaren.qsrv.hf.pub.InstrumentIdentity;
import lansaren.util.lang.CookieContainer;

import rtmath.containers.BinaryArray;

/**
 * Interface for L2 order book.
 *
 * @param <COOKIE>  Type of {@link #setCookie(Object)} cookie.
 */
public interface Book<COOKIE> extends InstrumentIdentity, CookieContainer<COOKIE> {
    /**
     * Returns the book last update timestamp.
     */
    public abstract long        getLastUpdateTimestamp ();
    
    /**
     * Checks if book has entitlement id set.
     * 
     * @see #getEntitlementId()
     */
    public abstract boolean     hasEntitlementId();

    /**
     * Returns entitlement id or <code>null</code> if id is not set.
     * <p/>
     * Check book content availability using {@link #hasEntitlementId()}
     * 
     * @see #hasEntitlementId()
     */
    public abstract BinaryArray getEntitlementId();

    /**
     * Returns the book exchange.
     */
    public abstract CharSequence    getExchange();

    /**
     * Returns the book exchange code.
     */
    public abstract long            getExchangeCode();

    /**
     * Returns the number of side (bid or ask) items in the book. 
     */
    public abstract int         getSize (boolean isAsk);

    /**
     * Retrieves the item at a given level on a given side.
     * 
     * @param level level of the book item (starting from zero)
     */
    public abstract BookItem    getItem (int level, boolean isAsk);

    /**
     * Walks the book given a walker.
     */
    public abstract void        walk (BookWalker walker);

    /**
     * Walks the book in the given direction.
     */
    public abstract void        walk (BookWalker walker, BookWalker.Direction direction);

    /**
     * Walks one side of the book.
     */
    public abstract void        walk (BookWalker walker, boolean isAsk);
}
