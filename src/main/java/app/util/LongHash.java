/*
 * Provides a long-to-int hash and a table that turns ASCII characters into digit values.
 */
package app.util;

import java.util.Arrays;

public final class LongHash {

    /** Maps ASCII digits and letters to their values in bases up to 36; -1 for anything else. */
    public static final class HexDecodeTable {
        public static final byte[] hexValues;

        static {
            byte[] table = new byte[128];
            Arrays.fill(table, (byte) -1);
            for (int digit = 0; digit < 10; digit++) {
                table[digit + 48] = (byte) digit;
            }
            for (int letter = 0; letter < 26; letter++) {
                byte b = (byte) (letter + 10);
                table[letter + 65] = b;
                table[letter + 97] = b;
            }
            hexValues = table;
        }
    }

    public static int hashLong(long value) {
        // XORs the high and low 32 bits, as Long.hashCode does. For example, -1 gives 0 because
        // both halves are all ones.
        return (int) (value ^ (value >>> 32));
    }
}
