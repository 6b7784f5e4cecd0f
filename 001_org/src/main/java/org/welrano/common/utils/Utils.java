/*
 * Static helpers: null-safe equality and hashing, used by Pair, and a round trip between an object
 * and a byte array through Java serialization.
 */
package org.welrano.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Utils {

    public static final String NEW_LINE = System.getProperty("line.separator");

    private Utils() {
    }

    /**
     * Null-safe equals.
     */
    public static boolean eq(Object o1, Object o2) {
        // Null equals only null; otherwise the decision is left to o1.equals.
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    /**
     * Null-safe hash code, 0 for null.
     */
    public static int hashCode(Object o) {
        return o == null ? 0 : o.hashCode();
    }

    /**
     * Reads an object written by {@link #toByteArray(Object)}.
     */
    public static <E> E fromByteArray(byte[] data, Class<E> type) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
        try {
            // cast throws ClassCastException when the stored object is not of the requested type;
            // a serialized null comes back as null.
            return type.cast(in.readObject());
        } finally {
            // Runs even when readObject or the cast throws.
            in.close();
        }
    }

    /**
     * Serializes the object; it must be Serializable.
     */
    public static byte[] toByteArray(Object value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            // Closing flushes the object stream's buffered data into bytes; reading bytes before
            // this could give an incomplete array.
            out.close();
            return bytes.toByteArray();
        } catch (IOException ex) {
            // A value that is not Serializable makes writeObject throw NotSerializableException,
            // an IOException, which is rethrown unchecked here.
            throw new IllegalArgumentException(ex);
        }
    }
}
