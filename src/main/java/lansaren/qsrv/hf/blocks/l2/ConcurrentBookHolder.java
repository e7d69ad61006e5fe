/*
 * Callback-style book access: instead of returning books, each method passes the matching books to
 * a receiver, so an implementation can keep its locks held during each callback.
 */
package lansaren.qsrv.hf.blocks.l2;

import lansaren.qsrv.hf.pub.InstrumentType;

public interface ConcurrentBookHolder<COOKIE> {
    void getBooks(BookReceiver<COOKIE> receiver);
    void getBooks(BookReceiver<COOKIE> receiver, CharSequence exchange);
    void getBooks(BookReceiver<COOKIE> receiver, CharSequence symbol, InstrumentType type);
    void getBook(BookReceiver<COOKIE> receiver, CharSequence exchange, CharSequence symbol, InstrumentType type);
    void getOrCreateBook(ModifiedBookReceiver<COOKIE> receiver, CharSequence exchange, CharSequence symbol, InstrumentType type);
}
