/**
 * Turns part of a byte array into a String by reading one UTF-8 sequence from each lead byte and
 * appending the result to a StringBuffer.
 */
public final class Utf8Decoder {

    /**
     * Decodes 1- to 4-byte sequences; a 4-byte one gives a surrogate pair. 0xC3 0xA9 gives
     * (0x03 << 6) | 0x29 = 0xE9. Bytes that start no sequence, or one cut off by the end, become
     * '?'.
     */
    public static String decodeUtf8(byte[] bytes, int offset, int length) {
        char ch = 0;
        char partial = 0;
        char lead = 0;
        StringBuffer buffer = new StringBuffer();
        // end is exclusive; if offset + length runs past the array, reading it throws
        // ArrayIndexOutOfBoundsException.
        int end = offset + length;

        for (int index = offset; index < end; ++index) {
            if ((bytes[index] & 0x80) == 0) {
                ch = (char) bytes[index];
            } else if ((bytes[index] & 0xE0) == 0xC0 && index + 1 < end) {
                // Only the low six bits of each following byte are used; they are not checked to
                // be continuation bytes.
                partial = (char) ((bytes[index] & 0x1F) << 6);
                ++index;
                ch = (char) (partial | bytes[index] & 0x3F);
            } else if ((bytes[index] & 0xF0) == 0xE0 && index + 2 < end) {
                lead = (char) ((bytes[index] & 0x0F) << 12);
                ++index;
                partial = (char) (lead | (bytes[index] & 0x3F) << 6);
                ++index;
                ch = (char) (partial | bytes[index] & 0x3F);
            } else if ((bytes[index] & 0xF8) == 0xF0 && index + 3 < end) {
                int code = (bytes[index] & 0x07) << 18;
                ++index;
                code |= (bytes[index] & 0x3F) << 12;
                ++index;
                code |= (bytes[index] & 0x3F) << 6;
                ++index;
                // F0 9F 98 80 gives 0x1F600, and minus 0x10000 that is 0xF600, so the high
                // surrogate is 0xD83D and the low one 0xDE00.
                code = (code | bytes[index] & 0x3F) - 0x10000;
                buffer.append((char) (0xD800 | code >> 10));
                ch = (char) (0xDC00 | code & 0x3FF);
            } else {
                // A lone or truncated lead byte yields one '?', and the bytes after it are read
                // again as lead bytes.
                ch = '?';
            }

            buffer.append(ch);
        }

        return buffer.toString();
    }
}
