import java.util.Vector;

/**
 * This is helper class it represents a record stored as a delimited String.
 */
public final class DelimitedRecord {
    /**
     * the name of the record
     */
    public String key = "";

    /**
     * the contents of the record
     */
    public String value = "";

    /**
     * the playback position in microseconds
     */
    public long mediaTime = 0;

    /**
     * the second stored timestamp
     */
    public long modifiedTime = 0;

    /**
     * the third stored timestamp
     */
    public long accessTime = 0;

    /**
     * the state of this record: -1 until parsed, 0 if the key exists, 1 otherwise
     */
    public short state = -1;

    /**
     * empty constructor
     */
    public DelimitedRecord() {
    }

    /**
     * creates the record from a delimited String
     * @param data the delimited String
     * @param dummy unused
     */
    public DelimitedRecord(String data, boolean dummy) {
        // Split drops a trailing empty piece, so a record with fewer than five pieces throws below
        // and its remaining fields keep their defaults.
        Vector vec = split("\0", data);
        // A missing piece or a non-numeric timestamp ends parsing silently; fields already
        // assigned keep their parsed values.
        try {
            key = (String) vec.elementAt(0);
            value = (String) vec.elementAt(1);
            mediaTime = Long.parseLong((String) vec.elementAt(2));
            modifiedTime = Long.parseLong((String) vec.elementAt(3));
            accessTime = Long.parseLong((String) vec.elementAt(4));
        } catch (Exception e) {
        }
        // State is set even when parsing failed, in which case key may still be "".
        state = FileAccess.exists(key, false) ? (short) 0
                : (short) 1;
    }

    /**
     * prduces a delimited String from this obj
     * @return the delimited string
     */
    public final String toString() {
        // NULs become \1 so the value cannot add extra fields; this also changes the stored value,
        // and parsing never restores it.
        value = value.replace('\0', '\1');
        return (key + '\0' + value + '\0' + mediaTime + '\0' + modifiedTime +
                '\0' + accessTime);
    }

    /**
     * splits a delimited String into pieces
     * @param delimitor what to split on
     * @param str what string to split
     * @return a vector of the pieces
     */
    private static Vector split(String delimitor, String str) {
        Vector vec = new Vector();
        // Concatenation turns a null argument into the text "null".
        str = "" + str;
        while (str.indexOf(delimitor) != -1) {
            vec.addElement(str.substring(0, str.indexOf(delimitor)));
            try {
                str = str.substring(str.indexOf(delimitor) +
                                    delimitor.length());
            } catch (Exception e) {
                str = "";
            }
        }
        // A trailing empty piece is dropped, for example "a\0" gives only "a".
        if (!str.equals("")) {
            vec.addElement(str);
        }
        return vec;
    }

}
