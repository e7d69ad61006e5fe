/*
 * Converts between L2Snapshot books and a one-line text form so tests can build a book and compare
 * it as a string. book parses into a ten-level snapshot, and text renders it back, trimmed so that
 * an empty side leaves only the bar, as in "| 101.0/3" or "|".
 */
package lansaren.qsrv.hf.connectors.util;

/**
 * Writes and reads L2Snapshot books as text: "bids | asks", each level "price/size", best first.
 */
final class Books {
    private Books() {
    }

    static L2Snapshot book(String text) {
        L2Snapshot book = new L2Snapshot(10);
        // The limit of -1 keeps a trailing empty side, so "100/5 |" still splits in two; without
        // it sides[1] would not exist.
        String[] sides = text.split("\\|", -1);
        book.bidDepth = parse(sides[0], book.bidPrices, book.bidSizes);
        book.askDepth = parse(sides[1], book.askPrices, book.askSizes);
        return book;
    }

    static String text(L2Snapshot book) {
        return (side(book.bidPrices, book.bidSizes, book.bidDepth) + " | " + side(book.askPrices, book.askSizes, book.askDepth)).trim();
    }

    private static int parse(String side, double[] prices, long[] sizes) {
        int n = 0;
        for (String level : side.trim().split(" ")) {
            // Doubled spaces and an empty side give empty tokens, which are skipped rather than
            // parsed.
            if (!level.isEmpty()) {
                prices[n] = Double.parseDouble(level.split("/")[0]);
                sizes[n++] = Long.parseLong(level.split("/")[1]);
            }
        }
        return n;
    }

    private static String side(double[] prices, long[] sizes, int depth) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++)
            sb.append(i == 0 ? "" : " ").append(prices[i]).append('/').append(sizes[i]);
        return sb.toString();
    }
}
