/*
 * Renders a book as a text table, with ask and bid levels side by side, into an Appendable. It
 * works as a book walker whose start callback does all of the writing. The output target is either
 * set in the constructor and then used by dump(Book), or passed to the two-argument dump, which
 * replaces the stored target and returns it.
 */
package lansaren.qsrv.hf.blocks.l2;

import lansaren.util.io.UncheckedIOException;
import lansaren.util.lang.Util;

import java.io.IOException;
import java.util.Formatter;

public class BookDumper implements BookWalker {
    private Appendable to;

    public BookDumper() {
    }

    public BookDumper(Appendable to) {
        this.to = to;
    }

    /**
     * This overload needs a target from the constructor or from an earlier two-argument dump;
     * otherwise it throws IllegalStateException before walking.
     */
    public void dump(Book book) {
        if (to == null)
            throw new IllegalStateException("Output not initialized");

        book.walk(this);
    }

    public <T extends Appendable> T dump(Book book, T to) {
        this.to = to;

        book.walk(this);

        return to;
    }

    @Override
    public boolean onWalkStarted(Book book) {
        try {
            to.append("Book ")
                    .append(book.getSymbol())
                    .append(':')
                    .append(book.getInstrumentType() != null ? book.getInstrumentType().name() : "UNKNOWN")
                    .append(':')
                    .append(book.getExchangeCode() != Long.MIN_VALUE ? book.getExchange() : "UNKNOWN")
                    .append(Util.NATIVE_LINE_BREAK);

            Formatter fmt = new Formatter(to);
            String divider = "-----------------------------------------------------";
            to.append(divider).append(Util.NATIVE_LINE_BREAK);

            fmt.format("N | %22s | %22s |%n", "Ask (Price/Size)", "Bid (Price/Size)");
            to.append(divider).append(Util.NATIVE_LINE_BREAK);

            // The row count is the larger side's size. For example, 3 asks and 5 bids give rows 0
            // to 4, and a cell is left blank wherever getItem returns null for that side.
            for (int i = 0; i < Math.max(book.getSize(true), book.getSize(false)); i++) {
                BookItem ask = book.getItem(i, true);
                BookItem bid = book.getItem(i, false);

                fmt.format("%2d| %22s | %22s |%n",
                        i,
                        ask != null ? ask.getPrice() + "/" + ask.getSize() : "",
                        bid != null ? bid.getPrice() + "/" + bid.getSize() : ""
                );
            }

            // Formatter keeps the appendable's IOException to itself until asked.
            if (fmt.ioException() != null)
                throw fmt.ioException();

            to.append(divider).append(Util.NATIVE_LINE_BREAK);

            return false;
        } catch (IOException e) {
            // IO errors from direct appends and from the Formatter are rethrown unchecked, because
            // the walker callbacks cannot declare IOException.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean onBookItem(Book book, boolean isAsk, int level, BookItem item) {
        return true;
    }

    @Override
    public boolean onWalkFinished(Book book) {
        return true;
    }
}
