/*
 * Drives the emulated MIDlet through its bookmark screens and checks the bookmark storage beneath
 * them. Each UI test starts from Emulator.toMainMenu and uses bookmark to play a clip, seek with
 * two DOWN presses and save it from the list that the main menu entry strings[108] opens. It then
 * checks that list's order, actions, details, renaming and deletion. Two tests call
 * Emulator.restart and pastOverlay to check that bookmarks come back in a new MIDlet instance. The
 * last two tests call DelimitedRecord and RecordStoreHelper directly on a running MIDlet.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Bookmarks; the bookmark record and the record store helper. */
public class BookmarksTest {

    /**
     * One second in the microseconds that Player.getMediaTime reports, so 20 * SECOND is 20 000
     * 000.
     */
    private static final long SECOND = 1000000L;

    /**
     * The MIDlet under test; it must be reassigned after each restart, because restart returns a
     * new start instance.
     */
    private start m;

    /** Plays the clip, moves 20 s on and bookmarks it from the main menu. */
    private void bookmark(String path) throws Exception {
        Emulator.write(path, Emulator.clip());
        Emulator.play(path);
        // DOWN seeks about 10 s on, as PlayerKeysTest checks, so two presses give the 20 s
        // position the bookmark holds.
        Emulator.key(m.player.getKeyCode(Canvas.DOWN));
        Emulator.key(m.player.getKeyCode(Canvas.DOWN));
        // '#' leaves the player for the main menu, pausing playback as BrowseTest checks.
        Emulator.key('#');
        Emulator.await(d -> d == m.mainMenu);
        Emulator.choose(m.strings[108]);
        List list = (List) Emulator.await(d -> d == m.bookmarkList);
        // While this clip is not yet bookmarked, the first entry is strings[109], and choosing it
        // adds the current media.
        assertEquals(m.strings[109], list.getString(0));
        Emulator.choose(0);
        // The list is replaced after an add, so the wait must exclude the old instance; d ==
        // m.bookmarkList alone would pass at once.
        Emulator.await(d -> d == m.bookmarkList && d != list);
        // Back returns to the main menu, so the next call to bookmark or choose starts from there.
        Emulator.command(m.backCommand);
        Emulator.await(d -> d == m.mainMenu);
    }

    /** Chooses the bookmark in the list on show and waits for its actions. */
    private List actions(String name) throws Exception {
        Emulator.choose(name);
        // The actions of a bookmark come as a List titled with its name, which tells it apart from
        // bookmarkList.
        return (List) Emulator.await(d -> d instanceof List && name.equals(d.getTitle()));
    }

    /**
     * Copies the strings of an LCDUI List so they can be compared with Arrays.asList in one
     * assertion.
     */
    private static java.util.List<String> entries(List list) {
        java.util.List<String> entries = new java.util.ArrayList<>();
        for (int i = 0; i < list.size(); i++)
            entries.add(list.getString(i));
        return entries;
    }

    @Test
    public void addsTheCurrentMediaAndPlaysItFromItsPositionAfterARestart() throws Exception {
        m = Emulator.toMainMenu();
        bookmark("c/clip.mp4");
        Emulator.choose(m.strings[108]);
        List list = (List) Emulator.await(d -> d == m.bookmarkList);
        // Unlike in bookmark, no strings[109] entry is expected here while the bookmarked clip is
        // still loaded.
        assertEquals(java.util.Arrays.asList("clip.mp4"), entries(list));
        assertEquals(0, list.getSelectedIndex());

        // Files and record stores survive the restart, so the entry must be read back from
        // storage.
        Emulator.restart();
        m = Emulator.pastOverlay();
        Emulator.choose(m.strings[108]);
        Emulator.await(d -> d == m.bookmarkList);
        List actions = actions("clip.mp4");
        // After a restart, all four actions are expected in this order, starting with play,
        // strings[110].
        assertEquals(java.util.Arrays.asList(m.strings[110], m.strings[112], m.strings[113], m.strings[114]), entries(actions));
        Emulator.choose(m.strings[110]);
        Emulator.awaitPlaying("c/clip.mp4");
        long time = m.player.player.getMediaTime();
        // The bookmark holds about 20 s (two 10 s seeks from the start), and up to 2 s of playing
        // is allowed before the clock is read.
        assertTrue(time >= 20 * SECOND && time < 22 * SECOND);
        // Leaving a player opened from a bookmark with '7' returns to bookmarkList rather than to
        // fileList.
        Emulator.key('7');
        Emulator.await(d -> d == m.bookmarkList);
    }

    @Test
    public void bookmarksAreSortedUpdatedRenamedShownAndDeleted() throws Exception {
        m = Emulator.toMainMenu();
        bookmark("c/zeta.mp4");
        // Alpha is added last, yet it is expected first: the order ignores case rather than
        // following insertion.
        bookmark("c/Alpha.mp4");
        Emulator.choose(m.strings[108]);
        List list = (List) Emulator.await(d -> d == m.bookmarkList);
        assertEquals(java.util.Arrays.asList("Alpha.mp4", "zeta.mp4"), entries(list));
        assertEquals(0, list.getSelectedIndex());
        assertEquals(m.strings[110], actions("zeta.mp4").getString(0));
        Emulator.command(m.backCommand);
        Emulator.await(d -> d == list);
        // The clip still loaded is Alpha.mp4, and its first action is strings[111] instead of
        // play.
        assertEquals(m.strings[111], actions("Alpha.mp4").getString(0));
        // Emulator.key reaches the player canvas whatever is on show, so this seeks the paused
        // clip from about 20 s to about 30 s before strings[111] stores the new position.
        Emulator.key(m.player.getKeyCode(Canvas.DOWN));
        Emulator.choose(m.strings[111]);
        Emulator.await(d -> d == m.bookmarkList && d != list);

        actions("Alpha.mp4");
        Emulator.choose(m.strings[112]);
        Emulator.await(d -> d == m.statusForm && m.strings[112].equals(d.getTitle()));
        assertEquals(" c/Alpha.mp4", Emulator.row(m.strings[116]));
        // About 30 s, so the time row is expected to start with "00:00:3".
        assertTrue(Emulator.row(m.strings[117]).startsWith(" 00:00:3"));
        Emulator.command(m.backCommand);
        Emulator.await(d -> d instanceof List && "Alpha.mp4".equals(d.getTitle()));

        Emulator.choose(m.strings[113]);
        ((TextBox) Emulator.await(d -> d instanceof TextBox)).setString("movie");
        Emulator.command(m.okCommand);
        List renamed = (List) Emulator.await(d -> d == m.bookmarkList);
        // The renamed entry keeps its place by name order, since "movie" sorts before "zeta.mp4".
        assertEquals(java.util.Arrays.asList("movie", "zeta.mp4"), entries(renamed));

        Emulator.choose("zeta.mp4");
        Emulator.await(d -> d instanceof List && "zeta.mp4".equals(d.getTitle()));
        Emulator.choose(m.strings[114]);
        List left = (List) Emulator.await(d -> d == m.bookmarkList && d != renamed);
        assertEquals(java.util.Arrays.asList("movie"), entries(left));
        // One stored string is left in store "book", matching the one bookmark still listed.
        assertEquals(1, RecordStoreHelper.loadStrings("book").size());
    }

    @Test
    public void theBookmarkOfAMissingFileHasNoPlay() throws Exception {
        m = Emulator.toMainMenu();
        bookmark("c/clip.mp4");
        bookmark("c/gone.mp4");
        // The file goes before the restart, so the list is built afresh against a missing file.
        new File(Emulator.FILES, "c/gone.mp4").delete();
        Emulator.restart();
        m = Emulator.pastOverlay();
        Emulator.choose(m.strings[108]);
        List list = (List) Emulator.await(d -> d == m.bookmarkList);
        // A bookmark whose file exists gets icons[5], the mp4 icon of the browser, and the missing
        // one gets icons[12].
        assertSame(m.player.icons[5], list.getImage(0));
        assertSame(m.player.icons[12], list.getImage(1));
        List actions = actions("gone.mp4");
        assertFalse(entries(actions).contains(m.strings[110]));
        Emulator.choose(m.strings[112]);
        Emulator.await(d -> d == m.statusForm);
        // row throws AssertionError when no item has this label, so the call alone asserts that
        // the strings[120] row is present.
        Emulator.row(m.strings[120]);
    }

    @Test
    public void recordsGoToTheirStringAndBackWithTheFileState() throws Exception {
        m = Emulator.running();
        // The file exists, so the parsed record is expected to report state 0.
        Emulator.write("c/here.mp4", new byte[1]);
        DelimitedRecord record = new DelimitedRecord();
        record.key = "c/here.mp4";
        // NUL separates the fields of the string form, so a NUL inside the value is expected to
        // come back as \1.
        record.value = "a\0b";
        record.mediaTime = 5;
        record.modifiedTime = 6;
        record.accessTime = 7;
        DelimitedRecord back = new DelimitedRecord(record.toString(), true);
        assertEquals("c/here.mp4", back.key);
        assertEquals("a\1b", back.value);
        assertEquals(5, back.mediaTime);
        assertEquals(6, back.modifiedTime);
        assertEquals(7, back.accessTime);
        assertEquals(0, back.state);

        // The third field, "x", is not a number. The expectation is that it leaves mediaTime at 0,
        // that the 9 after it is not read as modifiedTime, and that a key naming a missing file
        // gives state 1.
        DelimitedRecord cut = new DelimitedRecord("c/none.mp4\0name\0x\0" + 9, true);
        assertEquals("name", cut.value);
        assertEquals(0, cut.mediaTime);
        assertEquals(0, cut.modifiedTime);
        assertEquals(1, cut.state);
    }

    @Test
    public void storeSavesAllStringsInOneRecordAndOverwritesIt() throws Exception {
        m = Emulator.running();
        // A store that was never written reads back as an empty vector rather than failing.
        assertEquals(0, RecordStoreHelper.loadStrings("none").size());
        Vector strings = new Vector();
        strings.addElement("one");
        // An empty string must survive the round trip as an element of its own.
        strings.addElement("");
        RecordStoreHelper.saveStrings("test", strings);
        strings.setElementAt("two", 0);
        RecordStoreHelper.saveStrings("test", strings);
        assertEquals(strings, RecordStoreHelper.loadStrings("test"));
        // The second save replaced the first record instead of adding one, leaving a single
        // record.
        assertEquals(1, javax.microedition.rms.RecordStore.openRecordStore("test", false).getNumRecords());
    }
}
