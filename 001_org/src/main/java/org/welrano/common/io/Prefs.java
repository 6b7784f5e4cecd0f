/*
 * Stores settings in java.util.prefs user nodes, one node per package of the class passed in.
 * Strings and serialized objects too long for one entry are split across numbered keys "key.0",
 * "key.1" and so on. Getters try the plain key first and then join the numbered parts. Every
 * split-aware put also removes numbered parts left over from an earlier, longer value. curPackage
 * and curPrefs are static state shared by all callers and replaced whenever a class from another
 * package is passed.
 */
package org.welrano.common.io;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import org.welrano.common.log.Debug;
import org.welrano.common.utils.Utils;

/*
 * preferences: MAX_KEY_LENGTH: 80 characters, MAX_VALUE_LENGTH: 8192 characters
 */

public class Prefs {

    /**
     * With MAX_VALUE_LENGTH 8192 this is 6144 bytes; putByteArray stores bytes as Base64, which
     * writes 3 bytes as 4 characters, so 6144 bytes fill exactly 8192 characters.
     */
    private static final int MAX_BYTE_ARRAY_LENGTH = Preferences.MAX_VALUE_LENGTH * 3 / 4;

    private static Package curPackage = null;
    private static Preferences curPrefs = null;

    /**
     * Only the node of the last package used is cached; calls that alternate between packages
     * fetch the node again each time.
     */
    private static Preferences prefs(Class<?> clazz) {
        Package pack = clazz.getPackage();
        if (!pack.equals(curPackage)) {
            curPackage = pack;
            curPrefs = Preferences.userNodeForPackage(clazz);
        }
        return curPrefs;
    }

    public static String getString(Class<?> clazz, String key, String def) {
        // A value under the plain key wins, so long values must not leave a plain key behind, and
        // short values must not leave parts behind.
        String result = prefs(clazz).get(key, null);
        if (result != null) {
            return result;
        } else {
            StringBuilder builder = new StringBuilder();
            int index = 0;
            while (true) {
                String part = prefs(clazz).get(key + "." + index, null);
                if (part == null) {
                    // If part 0 is missing, nothing was stored and the default is returned;
                    // otherwise the parts read so far are joined in index order.
                    return (index == 0) ? def : builder.toString();
                }
                builder.append(part);
                index++;
            }
        }
    }

    public static void putString(Class<?> clazz, String key, String value) {
        int index = 0;
        // A value of exactly 8192 characters still goes under the plain key. A 20000-character
        // value becomes "key.0" and "key.1" with 8192 characters each and "key.2" with 3616.
        if (value.length() > Preferences.MAX_VALUE_LENGTH) {
            // Removed so that getString does not return an older short value in place of the new
            // parts.
            prefs(clazz).remove(key);
            int offset = 0;
            while (offset < value.length()) {
                int amount = Math.min(value.length() - offset, Preferences.MAX_VALUE_LENGTH);

                prefs(clazz).put(key + "." + index, value.substring(offset, offset + amount));

                offset += amount;
                index++;
            }
            // More than 10 parts means more than 81920 characters.
            if (index > 10) {
                Debug.warn("Class {0} has put a long preference value for key {1}, length: {2}", clazz.getSimpleName(), key, value.length());
            }
        } else {
            prefs(clazz).put(key, value);
        }
        // index is now the first part number not written, 0 for a short value or the part count
        // for a long one. Parts from an older value are removed from there on: old parts 0 to 4
        // and new parts 0 to 2 leave .3 and .4 to delete.
        while (prefs(clazz).get(key + "." + index, null) != null) {
            prefs(clazz).remove(key + "." + index);
            index++;
        }
    }

    public static long getLong(Class<?> clazz, String key, long def) {
        return prefs(clazz).getLong(key, def);
    }

    public static void putLong(Class<?> clazz, String key, long value) {
        prefs(clazz).putLong(key, value);
    }

    public static int getInt(Class<?> clazz, String key, int def) {
        return prefs(clazz).getInt(key, def);
    }

    public static void putInt(Class<?> clazz, String key, int value) {
        prefs(clazz).putInt(key, value);
    }

    public static float getFloat(Class<?> clazz, String key, float def) {
        return prefs(clazz).getFloat(key, def);
    }

    public static void putFloat(Class<?> clazz, String key, float value) {
        prefs(clazz).putFloat(key, value);
    }

    public static double getDouble(Class<?> clazz, String key, double def) {
        return prefs(clazz).getDouble(key, def);
    }

    public static void putDouble(Class<?> clazz, String key, double value) {
        prefs(clazz).putDouble(key, value);
    }

    public static boolean getBoolean(Class<?> clazz, String key, boolean def) {
        return prefs(clazz).getBoolean(key, def);
    }

    public static void putBoolean(Class<?> clazz, String key, boolean value) {
        prefs(clazz).putBoolean(key, value);
    }

    public static void remove(Class<?> clazz, String key) {
        prefs(clazz).remove(key);
    }

    private static byte[] getByteArray(Class<?> clazz, String key) {
        return prefs(clazz).getByteArray(key, null);
    }

    private static void putByteArray(Class<?> clazz, String key, byte[] value) {
        assert value.length <= MAX_BYTE_ARRAY_LENGTH;
        prefs(clazz).putByteArray(key, value);
    }

    /**
     * Reads the same layout as getString, but as Base64 byte arrays; any exception while
     * rebuilding the object yields the default.
     */
    public static <E> E getObject(Class<?> clazz, String key, E def, Class<E> type) {
        byte[] data = getByteArray(clazz, key);
        if (data != null) {
            try {
                return Utils.<E>fromByteArray(data, type);
            } catch (Exception ex) {
                return def;
            }
        } else {
            List<byte[]> parts = new ArrayList<>();
            int length = 0;
            for (int i = 0; ; i++) {
                byte[] part = getByteArray(clazz, key + "." + i);
                if (part == null) {
                    break;
                }
                parts.add(part);
                length += part.length;
            }
            if (parts.isEmpty()) {
                return def;
            } else {
                // The parts are copied back in index order, so the bytes match what putObject
                // split.
                data = new byte[length];

                int offset = 0;
                for (byte[] part : parts) {
                    System.arraycopy(part, 0, data, offset, part.length);
                    offset += part.length;
                }
                try {
                    return Utils.<E>fromByteArray(data, type);
                } catch (Exception ex) {
                    return def;
                }
            }
        }
    }

    public static <E> void putObject(Class<?> clazz, String key, E value) {
        int index = 0;
        byte[] data = Utils.toByteArray(value);
        // A 15000-byte object becomes blocks of 6144, 6144 and 2712 bytes under "key.0" to
        // "key.2"; 6144 bytes or fewer go under the plain key.
        if (data.length > MAX_BYTE_ARRAY_LENGTH) {
            // Removes the plain key, which would otherwise hide the new parts from getObject.
            remove(clazz, key);
            int offset = 0;
            while (offset < data.length) {
                int amount = Math.min(data.length - offset, MAX_BYTE_ARRAY_LENGTH);
                byte[] block = new byte[amount];
                System.arraycopy(data, offset, block, 0, amount);

                putByteArray(clazz, key + "." + index, block);

                offset += amount;
                index++;
            }
            if (index > 10) {
                Debug.warn("Class {0} has put a long preference value for key {1}, length: {2}", clazz.getSimpleName(), key, data.length);
            }
        } else {
            putByteArray(clazz, key, data);
        }
        // Byte arrays are stored as strings, so get sees them; this removes parts of an older,
        // longer object.
        while (prefs(clazz).get(key + "." + index, null) != null) {
            prefs(clazz).remove(key + "." + index);
            index++;
        }
    }
}
