public final class Utf8Decoder {

    /**
     * Decodes 1- to 4-byte sequences. 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9. Bytes that start
     * no sequence become '?'. A sequence cut off by the end throws an index exception.
     */
    public static String decodeUtf8(byte[] bytes, int offset, int length) {
        char ch = 0;
        char partial = 0;
        char lead = 0;
        StringBuffer buffer = new StringBuffer();
        int end = 0 + length;

        for (int index = 0; index < end; ++index) {
            if ((bytes[index] & 128) == 0) {
                ch = (char) bytes[index];
            } else if ((bytes[index] & 224) == 192) {
                partial = (char) (0 | (bytes[index] & 31) << 6);
                ++index;
                ch = (char) (partial | bytes[index] & 63);
            } else if ((bytes[index] & 240) == 224) {
                lead = (char) (0 | (bytes[index] & 15) << 12);
                ++index;
                partial = (char) (lead | (bytes[index] & 63) << 6);
                ++index;
                ch = (char) (partial | bytes[index] & 63);
            } else if ((bytes[index] & 248) == 240) {
                lead = (char) (0 | (bytes[index] & 7) << 18);
                ++index;
                partial = (char) (lead | (bytes[index] & 63) << 12);
                ++index;
                ch = (char) (partial | (bytes[index] & 63) << 6);
                ++index;
                ch = (char) (ch | bytes[index] & 63);
            } else {
                ch = (char) 63;
            }

            buffer.append(ch);
        }

        return buffer.toString();
    }
}
