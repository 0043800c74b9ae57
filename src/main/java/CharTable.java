/**
 * Builds a character substitution table from strings loaded for a numbered part. Each entry's
 * first two characters give a hex code for the character to replace, and its third character gives
 * the replacement. The no-argument constructor makes an empty table, so translate returns the
 * input text as it is.
 */
public final class CharTable
{
    char[] from = null;
    char[] to = null;
    
    public CharTable(int iNumber, start iM)
    {
        // iNumber - '0' maps a digit character code to its numeric value, so '0' selects part 0.
        String[] sFileParts = LanguageLoader.loadStrings(iNumber - '0', iM);
        // The last loaded string is not read as a pair, so n strings give n - 1 mappings.
        from = new char[sFileParts.length - 1];
        to = new char[sFileParts.length - 1];
        for (int l = 0; l <= sFileParts.length - 2; l++) {
            from[l] = (char) parseHexPair(sFileParts[l].substring(0, 2));
            to[l] = sFileParts[l].charAt(2);
        }
    }
    
    public CharTable()
    {
        from = new char[0];
        to = new char[0];
    }
    
    private static int parseHexPair(String hexDualDigit)
    {
        int[] d = new int[] {0, 0};
        String[] hexChars = new String[] {hexDualDigit.substring(0, 1), hexDualDigit.substring(1, 2)};
        String[] letters = new String[] {"A", "B", "C", "D", "E", "F"};
        // Each digit is parsed on its own, and a lowercase or other non-hex character leaves 0, so
        // "4A" gives 4 * 16 + 10 = 74 but "4a" gives 64.
        for (int i = 0; i <= 1; i++) {
            try {
                d[i] = Integer.parseInt(hexChars[i]);
            } catch (Exception e) {
                for (int i2 = 0; i2 <= letters.length - 1; i2++) {
                    if (letters[i2].equals(hexChars[i])) {
                        d[i] = 10 + i2;
                        break;
                    }
                }
            }
        }
        return d[0] * 16 + d[1];
    }
    
    public final String translate(String s)
    {
        String result = "" + s;
        // Pairs are applied in order to the running result, so mapping a to b and then b to c
        // turns every a into c.
        for (int i = 0; i <= to.length - 1; i++) {
            result = result.replace(from[i], to[i]);
        }
        return result;
    }
}
