package lansaren.qsrv.hf.pub;

/**
 * Packs an exchange code of up to ten characters from '!' to '_' (upper-case letters, digits and
 * most punctuation) into a long, six bits a character, first character highest. null and
 * Long.MIN_VALUE stand for each other.
 */
public final class ExchangeCodec {
    private static final int MAX_LENGTH = 10;
    private static final int BITS = 6;
    private static final char FIRST = '!';
    private static final char LAST = '_';

    private ExchangeCodec() {
    }

    /**
     * @throws IllegalArgumentException if the code is longer than ten characters or holds a
     *         character outside '!'..'_'
     */
    public static long codeToLong(CharSequence code) {
        if (code == null)
            return Long.MIN_VALUE;
        if (code.length() > MAX_LENGTH)
            throw new IllegalArgumentException("Exchange code is longer than " + MAX_LENGTH + ": " + code);

        long result = 0;
        for (int i = 0; i < MAX_LENGTH; i++) {
            int value = 0;
            if (i < code.length()) {
                char c = code.charAt(i);
                if (c < FIRST || c > LAST)
                    throw new IllegalArgumentException("Illegal character '" + c + "' in exchange code " + code);
                value = c - FIRST + 1;
            }
            result = (result << BITS) | value;
        }
        return result;
    }

    /**
     * Like codeToLong, but a code that cannot be encoded gives Long.MIN_VALUE.
     */
    public static long codeToLongSafely(CharSequence code) {
        try {
            return codeToLong(code);
        } catch (IllegalArgumentException e) {
            return Long.MIN_VALUE;
        }
    }

    public static String longToCode(long value) {
        if (value == Long.MIN_VALUE)
            return null;

        StringBuilder sb = new StringBuilder(MAX_LENGTH);
        for (int i = MAX_LENGTH - 1; i >= 0; i--) {
            int c = (int) (value >>> (i * BITS)) & ((1 << BITS) - 1);
            if (c == 0)
                break;
            sb.append((char) (FIRST + c - 1));
        }
        return sb.toString();
    }
}
