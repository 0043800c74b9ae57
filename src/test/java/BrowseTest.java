/*
 * Drives file browsing, playback and the moves between the player, the file list and the main menu
 * through Emulator. Each test launches afresh with Emulator.toMainMenu, which empties the roots,
 * so files are written only after it. Each screen is awaited with Emulator.await, which polls the
 * current displayable for up to 10 s. Lists are checked by their strings and by the identity of
 * the images in m.player.icons.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Browse files, play a video, navigation. */
public class BrowseTest {

    @Test
    public void browsesIntoFoldersAndBackUpReselectingTheFolderLeft() throws Exception {
        start m = Emulator.toMainMenu();
        Emulator.write("c/films/b.mp4", new byte[8]);
        Emulator.write("c/films/a.srt", new byte[8]);
        Emulator.write("c/films/notes.txt", new byte[8]);
        Emulator.write("c/films/Zed/x.3gp", new byte[8]);
        // strings[4] opens fileList at the top level, titled strings[6], which lists the roots.
        Emulator.choose(m.strings[4]);
        List roots = (List) Emulator.await(d -> d == m.fileList);
        assertEquals(m.strings[6], roots.getTitle());
        assertEquals("c/", roots.getString(0));
        assertSame(m.player.icons[3], roots.getImage(0));

        Emulator.choose("c/");
        Emulator.await(d -> d == m.fileList && "c/".equals(d.getTitle()));
        Emulator.choose("films/");
        List films = (List) Emulator.await(d -> d == m.fileList && "c/films/".equals(d.getTitle()));
        // ".." comes first and folders before files. Names then follow case-insensitive order, and
        // notes.txt is listed although it is no media. The icons are icons[4] for folders and
        // "..", icons[10] for the subtitle file, icons[5] for the mp4, and icons[2] for the rest.
        String[] names = {"..", "Zed/", "a.srt", "b.mp4", "notes.txt"};
        int[] icons = {4, 4, 10, 5, 2};
        assertEquals(names.length, films.size());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], films.getString(i));
            assertSame(m.player.icons[icons[i]], films.getImage(i));
        }

        Emulator.choose("..");
        // Each folder change builds a new fileList, so the wait excludes the list just left.
        List up = (List) Emulator.await(d -> d == m.fileList && d != films);
        assertEquals("c/", up.getTitle());
        // Going up selects the folder that was left, here films/ in c/.
        assertEquals("films/", up.getString(up.getSelectedIndex()));
        Emulator.choose("..");
        List top = (List) Emulator.await(d -> d == m.fileList && d != up);
        assertEquals(m.strings[6], top.getTitle());
        assertEquals("c/", top.getString(top.getSelectedIndex()));
    }

    @Test
    public void playsAVideoChosenInTheList() throws Exception {
        start m = Emulator.toMainMenu();
        Emulator.write("c/films/clip.mp4", Emulator.clip());
        Emulator.play("c/films/clip.mp4");
        assertEquals("c/films/clip.mp4", m.player.mediaUrl);
        assertFalse(m.player.paused);
        // 125 000 000 µs is the 125 s length of the test clip.
        assertEquals(125000000L, m.player.player.getDuration());
        long time = m.player.player.getMediaTime();
        // Waiting 300 ms and seeing the clock advance shows the player is started and not only
        // prefetched.
        Thread.sleep(300);
        assertTrue(m.player.player.getMediaTime() > time);
    }

    @Test
    public void aFileThatCannotBePlayedShowsTheErrorAndThePath() throws Exception {
        start m = Emulator.toMainMenu();
        // A text file with an mp4 name cannot be played, so choosing it must lead to the error
        // form.
        Emulator.write("c/bad.mp4", "this is no ISO media file, only text".getBytes());
        Emulator.browse("c/");
        Emulator.choose("bad.mp4");
        Form error = (Form) Emulator.await(d -> d == m.statusForm);
        // The error form has no title. Its strings[7] row carries the exception and its strings[8]
        // row the path.
        assertNull(error.getTitle());
        assertTrue(Emulator.row(m.strings[7]).contains("MediaException"));
        assertEquals(" c/bad.mp4", Emulator.row(m.strings[8]));
        Emulator.command(m.backCommand);
        Emulator.await(d -> d == m.fileList);
    }

    @Test
    public void keysAndCommandsMoveBetweenPlayerListsAndMenu() throws Exception {
        start m = Emulator.toMainMenu();
        Emulator.write("c/clip.mp4", Emulator.clip());
        Emulator.play("c/clip.mp4");
        Emulator.key('7');
        Emulator.await(d -> d == m.fileList);
        assertTrue(m.player.paused);
        Emulator.choose("clip.mp4");
        Emulator.awaitPlaying("c/clip.mp4");
        // Key code -7 also leaves the player for fileList, like '7'.
        Emulator.key(-7);
        Emulator.await(d -> d == m.fileList);

        javax.microedition.media.Player first = m.player.player;
        Emulator.choose("clip.mp4");
        // Choosing the same clip again must create a new Player, so the wait compares against the
        // first one.
        Emulator.await(d -> m.player.player != first);
        Emulator.awaitPlaying("c/clip.mp4");
        Emulator.key('#');
        Emulator.await(d -> d == m.mainMenu);
        assertEquals(0, m.mainMenu.getSelectedIndex());
        assertTrue(m.player.paused);
        // "visible" is a private field of the video control, read by reflection, and it is false
        // while the menu covers the player.
        assertEquals(false, Emulator.field(m.player.videoControl, "visible"));
        Emulator.command(m.backCommand);
        Emulator.await(d -> d == m.player);
        assertFalse(m.player.paused);
        assertEquals(true, Emulator.field(m.player.videoControl, "visible"));
        // a pause with FIRE stays when the player comes back
        Emulator.key(m.player.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
        Emulator.key('#');
        Emulator.await(d -> d == m.mainMenu);
        Emulator.command(m.backCommand);
        Emulator.await(d -> d == m.player);
        assertTrue(m.player.paused);

        Emulator.key(-7);
        Emulator.await(d -> d == m.fileList);
        // closeCommand leaves the file list for the main menu, and slot 8 of settings store "d"
        // then holds the last folder, "c/".
        Emulator.command(m.closeCommand);
        Emulator.await(d -> d == m.mainMenu);
        assertEquals("c/", RecordStoreHelper.loadStrings("d").elementAt(8));
    }
}
