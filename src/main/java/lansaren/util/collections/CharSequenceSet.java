package lansaren.util.collections;

import java.util.HashSet;

/**
 * A set of texts held by content: a String and a StringBuilder with the same text are one member.
 * Members are stored as Strings.
 */
public class CharSequenceSet extends HashSet<String> {
    public boolean add(CharSequence s) {
        return super.add(s.toString());
    }

    @Override
    public boolean contains(Object o) {
        return super.contains(o instanceof CharSequence ? o.toString() : o);
    }

    @Override
    public boolean remove(Object o) {
        return super.remove(o instanceof CharSequence ? o.toString() : o);
    }
}
