package lansaren.qsrv.hf.blocks.l2;

import lansaren.qsrv.hf.pub.InstrumentType;

/**
 * Interface to hold {@link Book Book(s)}.
 */
public interface BookHolder<COOKIE> {

    /**
     * Gets book matching exchange, symbol and type details.
     *
     * @param exchange code of market on which book was formed.
     * @param symbol symbol of instrument.
     * @param type type of instrument.
     * @return book with given exchange, symbol and type details;
     * <code>null</code> when book can't be found.
     */
    Book<COOKIE> getBook(CharSequence exchange, CharSequence symbol, InstrumentType type);

    /**
     * Gets book matching exchange, symbol and type details
     * or creates new one with matching details when that book
     * doesn't exists.
     *
     * @param exchange code of market on which book was formed.
     * @param symbol symbol of instrument.
     * @param type type of instrument.
     * @return book with given exchange, symbol and type details.
     */
    Book<COOKIE> getOrCreateBook(CharSequence exchange, CharSequence symbol, InstrumentType type);

}
