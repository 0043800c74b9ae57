import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Parses an SRT stream into two parallel vectors, times holding long[]{start, end} in microseconds
 * and lines holding the String[] rows of each cue. It polls the player clock on a timer to show
 * the cue covering the current media time.
 */
public class SubtitlePlayer {

	private start midlet;
       
	private RefreshTask ticker;
	private Timer timer;
        public boolean running = false;
        private CharMap decoder;

        private int blockIndex = 0;
        private Vector lines;
        public Vector times; // {startTime, endTime}
        public int currentIndex;
        
	public SubtitlePlayer(start midlet) {
		this.midlet = midlet;
                reset();
        }

        /**
         * Holds the object lock, so a tick never runs while loadSubtitles is refilling the
         * vectors. Any exception, such as a player not yet created, is swallowed and the tick does
         * nothing.
         */
        synchronized void updateSubtitle() {
            try {
                long time = midlet.player.player.getMediaTime();
                long[] t;
                int index = -1;

                // If the clock is now before the start of the current cue, playback went
                // backwards: the cue is blanked and the scan restarts from cue 0. Otherwise it
                // resumes at currentIndex, which keeps a normal tick short.
                if (currentIndex > -1) {
                    t = (long[])times.elementAt(currentIndex);
                    if (t[0] > time) {
                        currentIndex = -1;
                        midlet.player.setLines(null);
                    }
                }

                for (int i = Math.max(0, currentIndex); i <= times.size() -1; i++) {
                    t = (long[])times.elementAt(i);
                    if (t[0] <= time) {
                        if (t[1] >= time) {
                            index = i;
                            break;
                        } try {
                            if (i + 1 == times.size() || ((long[])times.elementAt(i + 1))[0] > time) {
                                if (midlet.player.lines != null) {
                                    midlet.player.setLines(null); // blank the subtitle while between subtitle lines or after the last
                                }
                                break;
                            }
                        } catch (Exception e) {}
                    }
                }
                // Redraws only when a different cue is found, or the cue found was blanked. Index
                // -1 (no cue covers the time) leaves the screen as it is.
                if ((currentIndex != index || midlet.player.lines == null) && index > -1) {
                    showLine(index);
                }
            } catch (Exception e) {}
        }

        /**
         * An out-of-range index throws before currentIndex is assigned, so currentIndex keeps
         * naming the cue on screen.
         */
        synchronized void showLine(int index) {
            try {
                String[] line = (String[])lines.elementAt(index);
                currentIndex = index;
                System.out.println("t: " + line[0]);
                midlet.player.setLines(line);
                times.elementAt(index);
            } catch (Exception e) {
            }
        }

        /**
         * currentIndex -1 means no cue has been shown yet. The timer is stopped first so no tick
         * runs against the emptied vectors.
         */
        void reset() {
                stopTimer();
                blockIndex = 0;
                decoder = null;
                times = null;
                lines = null;
                times = new Vector(); // in, out time pairs in microseconds
                lines = new Vector();
                currentIndex = -1;
        }

        /**
         * Returns -1 on success and 2 on any failure. On failure the timer is not restarted. Only
         * CRLF line breaks are recognised, so a file with bare LF yields no cues.
         */
        synchronized int loadSubtitles(InputStream input) {
            reset();

            if (midlet.encodingIndex > -1) {
                decoder = new CharMap(midlet.encodingIndex, midlet);
            } else {
                decoder = new CharMap();
            }

            String str = "";

            Vector subLines = new Vector();
            // Raw timing lines; the times field is rebuilt below from the parsed values.
            Vector timingLines = new Vector();
            String lineBreak = "\r\n";
            blockIndex = 1;
            // State 0 waits for the block number, 1 takes the timing line, 2 collects text until a
            // blank line. Block numbers must rise; a gap is passed over, and any other line in
            // state 0, a blank one say, is dropped. The end of the stream ends the last block.
            int state = 0;
            String ch;

            try {
                int read = 0;
                while (read != -1) {
                    read = input.read();
                    ch = read == -1 ? lineBreak + lineBreak : "" + (char)read;
                    str += ch;
                    if (str.endsWith(lineBreak)) {
                        if (state == 0) {
                            try {
                                int number = Integer.parseInt(str.trim());
                                if (number >= blockIndex) {
                                    blockIndex = number + 1;
                                    state = 1;
                                }
                            } catch (Exception e) {}
                            str = "";
                        } else if (state == 1) {
                            timingLines.addElement(str);
                            str = "";
                            state = 2;
                        } else if (state == 2) {
                            if (str.endsWith(lineBreak + lineBreak)) {
                                subLines.addElement(str);
                                str = "";
                                state = 0;
                            }
                        }
                    }
                }

                this.times = new Vector();
                
                String[] texts = new String[2];
                long[] t;

                // Cues are paired by position; any surplus on either side is ignored.
                for (int i = 0; i <= Math.min(subLines.size(), timingLines.size()) - 1; i++) {
                    texts[1] = (String)subLines.elementAt(i); // text
                    texts[0] = (String)timingLines.elementAt(i); // time

                    t = new long[2];
                    // Timing line layout "00:01:02,345 --> 00:01:04,000": start at chars 0-11, the
                    // 5-char arrow at 12-16, end at 17-28. Here the start is 62345 ms, stored as
                    // 62345000 µs. A shorter line makes substring throw and the whole load fail.
                    t[0] = parseTimestamp(texts[0].substring(0, 12)) * 1000L; // convert ms to microseconds
                    t[1] = parseTimestamp(texts[0].substring(17, 29)) * 1000L;
                    this.times.addElement(t);

                    // The collected text ends with "\r\n\r\n". The CRLFs between its rows are kept
                    // for splitLines.
                    texts[1] = texts[1].substring(0, texts[1].length() - 4); // strip trailing empty line
                    texts[1] = decoder.translate(texts[1]);
                    String[] rows = splitLines(texts[1]);
                    lines.addElement(rows);
                }

                // First tick after 1 s, then every 100 ms.
                startTimer(1000, 100);

                return -1;
            } catch (Exception e) {
                System.out.println("" + e);
                return 2;
            }
        }
       
        /**
         * Splits on CRLF and drops empty rows; text after the last CRLF is kept. "a\r\n\r\nb"
         * gives {"a", "b"}, and an empty string gives an empty array.
         */
        static String[] splitLines(String str) {
            Vector v = new Vector();
            String expectBreak = "\r\n";
            String buf = "";

            for (int i = 0; i <= str.length() - 1; i++) {
                String line = "";
                buf += str.charAt(i);
                if (buf.endsWith(expectBreak)) {
                    line = buf.substring(0, buf.length() - 2);
                    if (!line.equals("")) v.addElement(line);
                    buf = "";
                }
            }

            if (!buf.equals("")) {
                v.addElement(buf);
            }

            String[] lines = new String[v.size()];
            for (int i = 0; i <= lines.length - 1; i++) {
                lines[i] = (String)v.elementAt(i);
            }
            return lines;
        }

        /**
         * Parses "HH:MM:SS,mmm" into milliseconds: "01:02:03,456" gives (3600 + 120 + 3) * 1000 +
         * 456 = 3723456. If a field fails to parse, the sum reached so far is returned, which is 0
         * when the hours fail.
         */
        static long parseTimestamp(String timeStamp) {
        long millis = 0;
        try {
            millis = Integer.parseInt(timeStamp.substring(0, 2)) * 60 * 60; // hours
            millis+= Integer.parseInt(timeStamp.substring(3, 5)) * 60; // minutes
            millis+= Integer.parseInt(timeStamp.substring(6, 8)); // seconds
            millis *= 1000L;
            millis += Integer.parseInt(timeStamp.substring(9));
        } catch (Exception e) {}
        return millis;
    }

    /**
     * Any running timer is stopped first so only one RefreshTask ticks.
     */
    synchronized void startTimer(int delay, int repeat) {
        stopTimer();
        running = true;
        timer = new Timer();
        ticker = new RefreshTask(this);
        timer.schedule(ticker, 1000, 100);
    }

    /**
     * Callable when no timer exists; the cancel calls on null throw and are caught.
     */
    synchronized void stopTimer() {
        running = false;
        try {
            ticker.cancel();
        } catch (Exception e) {}
        try {
            timer.cancel();
        } catch (Exception e) {}
        ticker = null;
        timer = null;
    }

    /**
     * Leaves midlet and both vectors null.
     */
    public SubtitlePlayer() {}

    /****************************************************************************
     * Static utility methods                                                   *
     ****************************************************************************/

    /**
     * Creates a gradient image from the top color down to black.  Colors are in RGB format.
     * @param start Top color
     * @param end not used
     */
    static Image createGradientImage(int start, int end, int width, int height) {
        // Each channel moves linearly from the start value to 0. With red 200 and height 100, row
        // 50 gets 200 - 200 * 50 / 100 = 100. Height 0 ends in the catch and returns a 1x1 image.
        try {
                int[][] colors = {
                        {start >> 16 & 0xff, start >> 8 & 0xff, start & 0xff},
                        {0, 0, 0}
                };
                boolean[] direction = new boolean[3];
                int[] distance = new int[3];

                for (int i = 0; i < 3; i++) { // determine direction/distance
                        if (colors[0][i] > colors[1][i]) {
                                distance[i] = colors[0][i] - colors[1][i];
                                direction[i] = false; // negative
                        } else {
                                direction[i] = true; // positive
                                distance[i] = colors[1][i] - colors[0][i];
                        }
                }

                Image image = Image.createImage(width, height);
                Graphics g = image.getGraphics();
                int[] rgb = new int[3];
                for (int j = 0; j <= height; j++) {
                        for (int i = 0; i < 3; i++) {
                                int move = (distance[i] * j) / height;
                                if (direction[i]) {
                                        rgb[i] = colors[0][i] + move;
                                } else {
                                        rgb[i] = colors[0][i] - move;
                                }
                                if (rgb[i] < 0) rgb[i] = 0;
                                else if (rgb[i] > 255) rgb[i] = 255;
                        }
                        g.setColor(rgb[0], rgb[1], rgb[2]);
                        g.drawLine(0, j, width, j);
                }
                return image;
        } catch (Exception e) { return Image.createImage(1, 1); }
    }

    /**
     * Creates a 16x16 swatch filled with one color and framed in its inverse.
     * @param width not used
     * @param height not used
     * @param color the fill color in RGB format
     */
    static Image createSwatch(int width, int height, int color) {
            try {
                    Image image = Image.createImage(16, 16);
                    Graphics g = image.getGraphics();
                    // setColor uses only the low 24 bits, so ~color is the inverted RGB: 0x336699
                    // is framed in 0xCC9966.
                    g.setColor(color);
                    g.fillRect(0, 0, 16, 16);
                    g.setColor(~color);
                    g.drawRect(0, 0, 15, 15);
                    return image;
            } catch (Exception e) { return Image.createImage(1, 1); }
    }

    /**
     * Round-trips the color through a 1x1 image, so the result is the value the image actually
     * stores, alpha byte included. The failure value -1 equals opaque white.
     */
    static int toRgb(int color) {
            try {
                    Image image = Image.createImage(1, 1);
                    Graphics g = image.getGraphics();
                    g.setColor(color);
                    g.fillRect(0, 0, 1, 1);
                    int[] rgb = new int[1];
                    image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
                    return rgb[0];
            } catch (Exception e) { return -1; }
    }

    /**
     * Creates a solid text image, as ARGB without anti-aliasing when alpha is true.
     * @param backgroundColor if alpha is true, then this param is not used.
     */
    static Image createTextImage(Font font, String text, int textColor, boolean alpha, int backgroundColor) {
        // Empty text gives width 0, so createImage throws and null is returned.
        try {
            int width = font.stringWidth(text);
            int height = font.getHeight();

            Image image;
            Graphics g;
            image = Image.createImage(width, height);
            g = image.getGraphics();
            g.setFont(font);

            if (alpha) {
                    g.setColor(0);
                    g.fillRect(0, 0, width, height);
                    g.setColor(0xFFFFFF);
                    g.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // parse for color
                    int[] rgb = new int[width * height];
                    image.getRGB(rgb, 0, width, 0, 0, width, height);

                    // Opaque black becomes alpha 1. textColor is stored as is, including edge pixels, so its top byte acts as
                    // alpha and must be 0xFF for opaque text.
                    for (int i = 0; i <= rgb.length - 1; i++) {
                            if (rgb[i] == 0xFF000000) rgb[i] = 0x01000000; // Background pixels become almost fully transparent, the rest take the text color.
                                    else rgb[i] = textColor;
                    }
                    return Image.createRGBImage(rgb, width, height, true);
            } else {
                    g.setColor(backgroundColor);
                    g.fillRect(0, 0, width, height);
                    g.setColor(textColor);
                    g.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
                    return image;
            }
        } catch (Exception e) { return null; }
    }

    /**
     * Reads digits right to left, case-insensitive: "ff" gives 255. Any non-hex char returns -1,
     * so "FFFFFFFF" cannot be told from an error. An empty string gives 0. After eight digits the
     * multiplier shifts to 0, so further leading digits add nothing.
     */
    static int parseHex(String hexStr) {
            String buf = hexStr.toUpperCase();
            int dec = 0;
            int multiplier = 1;
            char c;
            int d;
            try {
            for (int i = buf.length() - 1; i >= 0; i--) {
                    c = buf.charAt(i);
                    if (c >= '0' && c <= '9') d = c - '0';
                    else if (c >= 'A' && c <= 'F') d = 10 + (c - 'A');
                    else return -1;
                    dec += d * multiplier;
                    multiplier = multiplier << 4;
            }
            } catch (Exception e) {return -1;}
            return dec;
    }

}
