/*
 * Stand-in for the outside rtmath library, which is not available: only the members this project
 * calls, written from its callers.
 */
package rtmath.containers.interfaces;

/**
 * A read-only view of a sequence of bytes.
 */
public interface BinaryArrayReadOnly {
    int size();

    byte get(int index);
}
