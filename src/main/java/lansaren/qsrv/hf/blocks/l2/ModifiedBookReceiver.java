/*
 * Callback that receives a book together with whether it was just created.
 */
package lansaren.qsrv.hf.blocks.l2;

public interface ModifiedBookReceiver<COOKIE> {
    void onBook(ConcurrentBook<COOKIE> book, boolean justCreated);
}
