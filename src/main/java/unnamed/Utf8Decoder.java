package unnamed;

/**
 * Helper to decode UTF8 data into Java strings.
 *
 */
public final class Utf8Decoder {
    /**
     * Creates a string from UTF8 byte data.
     *
     * @param data	the data to decode 要解码前的数据
     * @param offset the offset within the data, where the string begins. 在数据，字符串开头的偏移量
     * @param len the length of the string	字符串的长度
     */
    public static String decode(byte[] data, int offset, int len) {
		StringBuffer buf = new StringBuffer();
	
		// offset+len must lie within data; a sequence cut off by the end is not read past it.
		final int end = offset + len;
		for (int i=offset; i<end; i++) {
		    char c;
	
		    if ((data[i] & 0x80) == 0)
		    {
		    	c =  (char) (data[i]);
		    }
		    else if ((data[i] & 0xE0) == 0xC0 && i + 1 < end)
			{
			    //2-byte sequence (U+0080..U+07FF)
			    c = 0;
			    // Continuation bytes are not validated. Example: C3 A9 gives (0x03<<6)|0x29 =
			    // 0xE9.
			    c |= (char) ((data[i] & 0x1F) << 6);
			    i++;
			    c |=(char) ((data[i] & 0x3f) << 0);
			}
		    else if ((data[i] & 0xF0) == 0xE0 && i + 2 < end)
			{
			    //3-byte sequence (U+0800..U+FFFF)
			    c = 0;
			    c |= (char) ((data[i] & 0x0F) << 12);
			    i++;
			    c |=(char) ((data[i] & 0x3f) << 6);
		    	i++;
			    c |= (char) ((data[i] & 0x3f) << 0);
			}
		    else if ((data[i] & 0xF8) == 0xF0 && i + 3 < end)
			{
			    //4-byte sequence (U+10000..U+1FFFFF), appended as a surrogate pair
			    int code = 0;
			    code |= (data[i] & 0x07) << 18;
			    i++;
			    code |= (data[i] & 0x3f) << 12;
		    	i++;
			    code |= (data[i] & 0x3f) << 6;
		    	i++;
			    code |= (data[i] & 0x3f) << 0;
			    buf.append((char) (0xD800 | (code - 0x10000) >> 10));
			    c = (char) (0xDC00 | code & 0x3FF);
			}
		    else
		    {
		    	// A stray continuation byte, a lead byte of 0xF8 or above, or a sequence cut off by
		    	// the end becomes one '?' per byte.
		    	c = '?';
		    }
	
		    buf.append(c);
		}

		return buf.toString();
    }
}
