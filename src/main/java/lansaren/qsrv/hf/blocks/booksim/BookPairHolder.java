/*
 * Looks up or creates the BookPair for an exchange, symbol and instrument type.
 */
package lansaren.qsrv.hf.blocks.booksim;

import lansaren.qsrv.hf.pub.InstrumentType;

public interface BookPairHolder {
    BookPair getOrCreateBookPair (CharSequence exchange, CharSequence symbol, InstrumentType instrumentType);
}
