/*
 * Loads one language's strings from a bundled resource, one string per line, with the resource
 * chosen by letter: index 0 reads /lang/a and index 2 reads /lang/c.
 */
import java.io.InputStream;
import java.util.Vector;

public final class LanguageLoader {

    static String[] loadStrings(int valueIndex, start midlet) {
        try {
            InputStream input = midlet.getClass().getResourceAsStream("/lang/" + ((char)(valueIndex + 'a')));
            Vector values = new Vector();
            int read = 0;
            StringBuffer sb = new StringBuffer();

            // A CR or LF ends the current string; a CR also swallows the following byte, so CRLF
            // counts as one break.
            while (read != -1) {
                read = input.read();
                if (read != '\r' && read != '\n') {
                   if (read != -1) sb.append((char)read);
                } else {
                    if (read == '\r') input.read();
                    values.addElement(sb.toString());
                    sb = new StringBuffer();
                }
            }
            // The text after the last break is always added, even when it is empty.
            values.addElement(sb.toString());

            try {input.close();} catch (Exception e) {}

            String[] result = new String[values.size()];
            for (int i = 0; i <= result.length - 1; i++) {
                result[i] = (String)values.elementAt(i);
                if (i == 0) {
                    // skip the three leading bytes of the file
                    result[0] = result[0].substring(3);
                }
                try {
                    result[i] = Utf8Decoder.decodeUtf8(result[i].getBytes(), 0, result[i].length());
                } catch (Exception e) {}
            }
            // Any failure, such as a missing resource giving a null stream, returns null instead
            // of an array.
            return result;
        } catch (Exception e) {return null;}
    }

}
