/**
 * Objects of this class hold the translation information for unconvertable characters
 */
public final class CharMap {
    /**
     * the mapped from chars
     */
    private char[] from = null; 
	
    /**
     * the mapped to chars
     */
    private char[] to = null;

    /**
     * builds the translation map from the loaded table
     * @param encoding what encoding to use
     * @param midlet passed on to the loader
     */
    public CharMap(int encoding, start midlet) {
        String[] entries = LanguageLoader.loadStrings(encoding - '0', midlet);
        // The last loaded string is skipped. Each other entry holds two hex digits for the source
        // code and a third char for the replacement, so "E9e" maps char 0xE9 to 'e'.
        from = new char[entries.length - 1];
        to = new char[entries.length - 1];
        for (int i = 0; i <= entries.length - 2; i++) {
            int code = hexToByte(entries[i].substring(0, 2));
            from[i] = (char) code;
            to[i] = entries[i].charAt(2);
        }
    }

    /**
     * default constructor just inits
     */
    public CharMap() {
        from = new char[0];
        to = new char[0];
    }

    /**
     * converts a hex pair to an int
     * @param hexPair the hex pair to convert
     * @return the converted hexpair
     */
    private static int hexToByte(String hexPair) {
        int[] returnValues = {0, 0};
        String hexChars[] = {hexPair.substring(0, 1), hexPair.substring(1, 2)};
        String[] charTable = {"A", "B", "C", "D", "E", "F"};
        for (int i = 0; i <= 1; i++) {
            try {
                // Only digits and uppercase A-F are recognised; any other char, lowercase
                // included, counts as 0.
                returnValues[i] = Integer.parseInt(hexChars[i]);
            } catch (Exception e) {
                for (int j = 0; j <= charTable.length - 1; j++) {
                    if (charTable[j].equals(hexChars[i])) {
                        returnValues[i] = 10 + j;
                        break;
                    }
                }
            }
        }
        // For example "1F" gives (1 << 4) + 15 = 31.
        return (returnValues[0] << 4) + returnValues[1];
    }


    /**
     * does the conversion from unconvertable to translated text
     * @param toTranslate what text to convert
     * @return the converted text
     */
    public final String translate(String toTranslate) {
        String result = new String(toTranslate);
        for (int i = 0; i <= to.length - 1; i++) {
            // Mappings run in order, so a later one can rewrite the output of an earlier one.
            result = result.replace(from[i], to[i]);
        }
        return result;
    }

}
