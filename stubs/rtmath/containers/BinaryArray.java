/*
 * Stand-in for the outside rtmath library, which is not available: only the members this project
 * calls, written from its callers.
 */
package rtmath.containers;

import java.util.Arrays;

import rtmath.containers.interfaces.BinaryArrayReadOnly;

/**
 * A growable sequence of bytes.
 */
public class BinaryArray implements BinaryArrayReadOnly {
    private byte[] data = new byte[16];
    private int size;

    @Override
    public int size() {
        return size;
    }

    @Override
    public byte get(int index) {
        if (index < 0 || index >= size)
            throw new IndexOutOfBoundsException(index + " of " + size);
        return data[index];
    }

    public void clear() {
        size = 0;
    }

    public void append(byte[] bytes) {
        ensureCapacity(size + bytes.length);
        System.arraycopy(bytes, 0, data, size, bytes.length);
        size += bytes.length;
    }

    /**
     * Replaces the content with a copy of src's bytes.
     */
    public void assign(BinaryArrayReadOnly src) {
        ensureCapacity(src.size());
        for (int i = 0; i < src.size(); i++)
            data[i] = src.get(i);
        size = src.size();
    }

    private void ensureCapacity(int capacity) {
        if (capacity > data.length)
            data = Arrays.copyOf(data, Math.max(capacity, 2 * data.length));
    }
}
