package lansaren.util.collections.generated;

import java.util.ArrayList;

/**
 * Growable list of bytes.
 */
public class ByteArrayList extends ArrayList<Byte> {
}
