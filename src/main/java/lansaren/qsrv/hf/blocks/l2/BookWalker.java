package lansaren.qsrv.hf.blocks.l2;

/**
 * Contract between caller and callee during
 * walking through book side.
 */
public interface BookWalker {

    /**
     * Starts order book traversal having initial book
     * as argument.
     *
     * @param book to traverse.
     * @return flag indicating either walking should be
     * continued or stopped.
     */
    boolean onWalkStarted(Book book);

    /**
     * Perform actual handling of book item.
     *
     * @return flag indicating either walking should be
     * continued or stopped.
     */
    boolean onBookItem(Book book, boolean isAsk, int level, BookItem item);

    /**
     * End order book traversal. No items can be observed after
     * that point.
     *
     * @param book traversed book.
     * @return flag indicating either walking should be
     * continued or stopped.
     */
    boolean onWalkFinished(Book book);

    /**
     * Defines way of traversing over {@link Book}.
     */
    enum Direction {
        /**
         * The walker callbacks only get the side and level. The traversal order is chosen by the
         * code that drives the walk.
         */
        VERTICAL, HORIZONTAL;
    }
}
