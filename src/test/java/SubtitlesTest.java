/*
 * Tests loading subtitles from the file list, and the SubtitlePlayer parser and character maps.
 * The UI tests browse to c/, choose a file, pick an encoding in the list titled m.strings[93], and
 * read the resulting message through load() and message(). The parser tests build a SubtitlePlayer
 * by hand on the running MIDlet with parse(). That helper feeds the text as ISO-8859-1 bytes and
 * stops the timer, and the tests then read its times vector and the lines it puts on m.player.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Load subtitles, .sub file; the SRT parser and the code-page maps. */
public class SubtitlesTest {

    /**
     * Two CRLF cues with non-ASCII letters: the first from 0.5 to 5 s over two lines, the second
     * from 10 to 20 s.
     */
    private static final String CUES = "1\r\n00:00:00,500 --> 00:00:05,000\r\nPříliš žluťoučký\r\nkůň\r\n\r\n"
            + "2\r\n00:00:10,000 --> 00:00:20,000\r\núpěl ďábelské ódy\r\n\r\n";

    private start m;

    /** Chooses the subtitle file in the list on show, then the encoding, and waits for the message. */
    private String load(String name, String encoding) throws Exception {
        Emulator.choose(name);
        List encodings = (List) Emulator.await(d -> d instanceof List && m.strings[93].equals(d.getTitle()));
        // The list opens on the saved encoding, or on its last entry while encodingIndex is -1. In
        // the order checked in the first test, that last entry is m.strings[96].
        assertEquals(m.encodingIndex == -1 ? encodings.size() - 1 : m.encodingIndex, encodings.getSelectedIndex());
        Emulator.choose(encoding);
        // A label equal to m.strings[70] does not end the wait; only a different one does.
        Emulator.await(d -> d == m.messageForm && !m.strings[70].equals(message()));
        String message = message();
        Emulator.command(m.backCommand);
        Emulator.await(d -> d == m.fileList);
        return message;
    }

    private String message() {
        return Emulator.items(m.messageForm, StringItem.class).get(0).getLabel();
    }

    @Test
    public void loadsWindows1250CuesAndShowsThemWithTheMediaTime() throws Exception {
        m = Emulator.toMainMenu();
        Emulator.write("c/clip.srt", CUES.getBytes("windows-1250"));
        Emulator.write("c/clip.mp4", Emulator.clip());
        Emulator.browse("c/");
        Emulator.choose("clip.srt");
        List encodings = (List) Emulator.await(d -> d instanceof List && m.strings[93].equals(d.getTitle()));
        // The entries are not in string-index order: 98 to 101 sit between 95 and 96, and 96 comes
        // last.
        int[] names = {94, 95, 98, 99, 100, 101, 96};
        assertEquals(names.length, encodings.size());
        for (int i = 0; i < names.length; i++)
            assertEquals(m.strings[names[i]], encodings.getString(i));
        Emulator.command(m.backCommand);
        Emulator.await(d -> d == m.fileList);
        assertEquals(m.strings[68], load("clip.srt", m.strings[94]));

        Emulator.choose("clip.mp4");
        // Lines stay null until the first cue shows, and its two text lines arrive split.
        Emulator.await(d -> m.player.lines != null);
        assertArrayEquals(new String[] {"Příliš žluťoučký", "kůň"}, m.player.lines);
        assertTrue(drawsText());
        // After one Down the test expects the second cue; after another, no cue at all.
        Emulator.key(m.player.getKeyCode(Canvas.DOWN));
        Emulator.await(d -> m.player.lines != null && m.player.lines.length == 1);
        assertArrayEquals(new String[] {"úpěl ďábelské ódy"}, m.player.lines);
        Emulator.key(m.player.getKeyCode(Canvas.DOWN));
        Emulator.await(d -> m.player.lines == null);
    }

    /**
     * Paints the player onto a black image and looks for the subtitle's white pixels. Every other
     * paint draws, and the emulator paints in between, so it takes two calls and a few tries.
     */
    private boolean drawsText() {
        Image screen = Image.createImage(m.player.getWidth(), m.player.getHeight());
        Graphics g = screen.getGraphics();
        int[] pixels = new int[m.player.getWidth() * m.player.getHeight()];
        // The clip and the black fill are reset on every try, so pixels from an earlier try cannot
        // count. The mask drops alpha before comparing with white.
        for (int attempt = 0; attempt < 20; attempt++) {
            g.setClip(0, 0, screen.getWidth(), screen.getHeight());
            g.setColor(0);
            g.fillRect(0, 0, screen.getWidth(), screen.getHeight());
            m.player.paint(g);
            m.player.paint(g);
            screen.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
            for (int pixel : pixels)
                if ((pixel & 0xFFFFFF) == 0xFFFFFF)
                    return true;
        }
        return false;
    }

    @Test
    public void subtitlesThatFailToParseOrToOpenGetTheirOwnMessage() throws Exception {
        m = Emulator.toMainMenu();
        Emulator.write("c/bad.srt", "1\r\n00:00:01 --> 2\r\nText\r\n\r\n".getBytes());
        File gone = Emulator.write("c/gone.srt", CUES.getBytes());
        Emulator.browse("c/");
        // The timing line lacks milliseconds and a proper end time, which must give m.strings[67].
        assertEquals(m.strings[67], load("bad.srt", m.strings[96]));
        // After choosing the last entry, m.strings[96], encodingIndex reads -1, the value load()
        // pairs with the last entry.
        assertEquals(-1, m.encodingIndex);
        // Deleted after the list was built, so the file is still listed but cannot be opened,
        // which must give m.strings[69].
        gone.delete();
        assertEquals(m.strings[69], load("gone.srt", m.strings[96]));
    }

    @Test
    public void aSubFileShowsThatOnlySrtIsRead() throws Exception {
        m = Emulator.toMainMenu();
        Emulator.write("c/old.sub", "{1}{2}Text".getBytes());
        Emulator.browse("c/");
        Emulator.choose("old.sub");
        Form form = (Form) Emulator.await(d -> d == m.messageForm);
        assertEquals(m.strings[71], ((StringItem) form.get(0)).getText());
        Emulator.command(m.backCommand);
        Emulator.await(d -> d == m.fileList);
    }

    private SubtitlePlayer parse(String srt, int encoding) throws Exception {
        m = Emulator.running();
        m.encodingIndex = encoding;
        SubtitlePlayer subtitles = new SubtitlePlayer(m);
        assertEquals(-1, subtitles.loadSubtitles(new ByteArrayInputStream(srt.getBytes("ISO-8859-1"))));
        subtitles.stopTimer();
        return subtitles;
    }

    @Test
    public void parserReadsTimingsInMicrosecondsAndSplitsMultiLineText() throws Exception {
        // 01:02:03,456 is 3723.456 s, so 3,723,456,000 microseconds; the end time gives
        // 3,724,000,000. The blank line after One ends the block, so Two never becomes a cue.
        SubtitlePlayer subtitles = parse("1\r\n01:02:03,456 --> 01:02:04,000\r\nOne\r\n\r\nTwo\r\n\r\n\r\n", -1);
        assertEquals(1, subtitles.times.size());
        assertArrayEquals(new long[] {3723456000L, 3724000000L}, (long[]) subtitles.times.elementAt(0));
        subtitles.showLine(0);
        assertArrayEquals(new String[] {"One"}, m.player.lines);
        assertArrayEquals(new String[] {"a", "b", "c"}, SubtitlePlayer.splitLines("a\r\n\r\nb\r\nc"));
    }

    @Test
    public void parserTakesBlocksOnlyInNumberOrderAndOnlyWithCrlf() throws Exception {
        String one = "1\r\n00:00:01,000 --> 00:00:02,000\r\nA\r\n\r\n";
        String two = "2\r\n00:00:02,000 --> 00:00:03,000\r\nB\r\n\r\n";
        assertEquals(2, parse(one + two, -1).times.size());
        // blank lines and a gap are passed over, a number below the last is not, and the end of
        // the stream ends the last block
        SubtitlePlayer gaps = parse("\r\n" + one + "\r\n4\r\n00:00:04,000 --> 00:00:05,000\r\nD\r\n\r\n" + two
                + "5\r\n00:00:05,000 --> 00:00:06,000\r\nE\r\n", -1);
        // Numbers run 1, 4, 2, 5. Block 2 falls below 4 and is skipped, so the third cue is block
        // 5 at 5,000,000 microseconds, ended by the stream rather than a blank line.
        assertEquals(3, gaps.times.size());
        assertEquals(5000000L, ((long[]) gaps.times.elementAt(2))[0]);
        gaps.showLine(2);
        assertArrayEquals(new String[] {"E"}, m.player.lines);
        // The same block with bare LF line ends gives no cue at all.
        assertEquals(0, parse("1\n00:00:01,000 --> 00:00:02,000\nA\n\n", -1).times.size());
        m.encodingIndex = -1;
        // A timing line that cannot be read makes loadSubtitles return 2 instead of -1.
        assertEquals(2, new SubtitlePlayer(m).loadSubtitles(new ByteArrayInputStream("1\r\nshort\r\nA\r\n\r\n".getBytes())));
    }

    @Test
    public void cuesFollowTheClockBackwards() throws Exception {
        m = Emulator.toMainMenu();
        Emulator.write("c/clip.mp4", Emulator.clip());
        Emulator.play("c/clip.mp4");
        SubtitlePlayer subtitles = parse("1\r\n00:00:01,000 --> 00:00:03,000\r\nA\r\n\r\n"
                + "2\r\n00:00:05,000 --> 00:00:07,000\r\nB\r\n\r\n3\r\n00:00:09,000 --> 00:00:11,000\r\nC\r\n\r\n", -1);
        // The clock jumps back and forth. At 0 s and 4 s no cue covers it, since 0 s is before the
        // first cue and 4 s falls in the 3 to 5 s gap. Going back from 6 s to 2 s must bring A
        // back.
        int[] seconds = {10, 2, 6, 2, 0, 4, 2};
        String[] shown = {"C", "A", "B", "A", null, null, "A"};
        for (int i = 0; i < seconds.length; i++) {
            m.player.player.setMediaTime(seconds[i] * 1000000L);
            subtitles.updateSubtitle();
            assertEquals(seconds[i] + " s", shown[i], m.player.lines == null ? null : m.player.lines[0]);
        }
    }

    @Test
    public void codePageMapsTurnBytesIntoTheirLetters() throws Exception {
        SubtitlePlayer cyrillic = parse("1\r\n00:00:01,000 --> 00:00:02,000\r\n\u00cf\u00f0\u00e8\u00e2\u00e5\u00f2\r\n\r\n", 1);
        cyrillic.showLine(0);
        assertArrayEquals(new String[] {"Привет"}, m.player.lines);
        assertEquals("¨Ø", new CharMap(5, m).translate("\u008d\u00a8"));
    }
}
