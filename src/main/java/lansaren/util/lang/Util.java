package lansaren.util.lang;

import java.io.Closeable;
import java.io.IOException;

public final class Util {
    public static final String NATIVE_LINE_BREAK = System.lineSeparator();

    private Util() {
    }

    /**
     * Compares by content, so a String and a StringBuilder with the same text are equal; two
     * nulls are equal.
     */
    public static boolean equals(CharSequence a, CharSequence b) {
        if (a == b)
            return true;
        if (a == null || b == null || a.length() != b.length())
            return false;

        for (int i = 0; i < a.length(); i++)
            if (a.charAt(i) != b.charAt(i))
                return false;

        return true;
    }

    /**
     * Hashes by content with the same formula as String.hashCode; null gives 0.
     */
    public static int hashCode(CharSequence s) {
        if (s == null)
            return 0;

        int h = 0;
        for (int i = 0; i < s.length(); i++)
            h = 31 * h + s.charAt(i);

        return h;
    }

    /**
     * Closes c unless it is null.
     */
    public static void close(Closeable c) throws IOException {
        if (c != null)
            c.close();
    }
}
