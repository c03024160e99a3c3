/*
 * Hex helpers for the frame format: single digits, fixed-width numbers, per-character string
 * encoding, parsing, and the XOR checksum.
 */
package app.emu;

public class HexUtil {
    private static final char[] HEX_DIGITS = {'0','1','2','3','4','5','6','7',
        '8','9','A','B','C','D','E','F'};

    /**
     * Maps 0-9 to digits and 10-15 to 'A'-'F'; there is no range check.
     */
    public static char toHexDigit(int n) {
        return (char) (n >= 0 && n <= 9 ? '0' + n : 'A' + n - 10);
    }

    // checksum is constructed by applying XOR to single characters, not numerical values
    // returns the checksum in a single character
    public static char xorChecksum(char[] a, int offset, int length) {
        char x = 0;
        for (int i = offset; i < offset + length; i++) {
            x = (char)(x ^ a[i]);
        }
        return x;
    }

    /**
     * Pads with '0' up to minLength but writes at most minLength digits, keeping the leading ones.
     * For example, 0xA with 2 gives "0A", and 0x1A3 gives "1A".
     */
    public static void writeHex(char[] buffer, int offset, int value, int minLength) {
        String chars = Integer.toHexString(value).toUpperCase();
        for (int i = chars.length(); i < minLength; i++) {
            buffer[offset++] = '0';
        }
        for (int i = 0; i < chars.length() && i < minLength; i++) {
            buffer[offset++] = chars.charAt(i);
        }
    }

    /**
     * Each char's low byte becomes two digits, padded with "00" pairs; minLength counts output
     * chars, so "AB" with 8 gives "41420000".
     */
    public static void writeHexString(char[] buffer, int offset, String str, int minLength) {
        int i;
        for (i = 0; i < str.length() && i * 2 < minLength; i++) {
            char a = str.charAt(i);
            byte hi = (byte) ((a & 0xf0) >> 4);
            byte lo = (byte) (a & 0xf);

            buffer[offset++] = HEX_DIGITS[hi];
            buffer[offset++] = HEX_DIGITS[lo];
        }
        for (; i * 2 < minLength; i++) {
            buffer[offset++] = '0';
            buffer[offset++] = '0';
        }
    }

    /**
     * The cast to short makes "FFFF" parse as -1; non-hex text throws NumberFormatException.
     */
    public static int parseHexShort(char[] buffer, int offset, int length) {
        return (short) Integer.parseInt(new String(buffer, offset, length), 16);
    }

    public static long parseHexLong(char[] buffer, int offset, int length) {
        return (int) Long.parseLong(new String(buffer, offset, length), 16);
    }
}
