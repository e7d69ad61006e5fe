/*
 * An ArrayList subclass that keeps ArrayList's no-argument and capacity constructors.
 */
package lansaren.util.collections.generated;

import java.util.ArrayList;

/**
 * Growable list of objects.
 */
public class ObjectArrayList<E> extends ArrayList<E> {
    public ObjectArrayList() {
    }

    public ObjectArrayList(int initialCapacity) {
        super(initialCapacity);
    }
}
