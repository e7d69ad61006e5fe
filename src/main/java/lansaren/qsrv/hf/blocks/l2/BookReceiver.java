/*
 * Callback through which holders hand over each matching concurrent book.
 */
package lansaren.qsrv.hf.blocks.l2;

public interface BookReceiver<COOKIE> {
    void onBook(ConcurrentBook<COOKIE> book);
}
