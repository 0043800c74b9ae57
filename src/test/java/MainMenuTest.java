/*
 * Checks the language, photo folder, help, about and exit commands of the main menu, and the
 * settings and language loaders behind them. open reaches private Command fields of start by
 * reflection, sends one and waits for any screen but mainMenu. Settings are read back through
 * RecordStoreHelper from store "d", whose slots the tests address by index, and Emulator.restart
 * shows what a new instance reads from them. The last two tests call LanguageLoader and
 * SubtitlePlayer.parseHex directly.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Language, photo folder, help, about, exit; settings and language files. */
public class MainMenuTest {

    private start m;

    /**
     * command is the name of a Command field in start, which the MIDlet keeps private.
     */
    private Displayable open(String command) throws Exception {
        Emulator.command((Command) Emulator.field(m, command));
        return Emulator.await(d -> d != m.mainMenu);
    }

    @Test
    public void languagesAreListedByNameAndAFullOneIsAppliedAndSaved() throws Exception {
        m = Emulator.toMainMenu();
        List languages = (List) open("languageCommand");
        assertEquals("Abridged", languages.getString(0));
        assertEquals("English", languages.getString(1));
        assertEquals(1, languages.getSelectedIndex());
        List menu = m.mainMenu;
        Emulator.choose("English");
        // Choosing a full language rebuilds mainMenu, so the wait compares against the old menu
        // and accepts either the new menu or the player.
        Emulator.await(d -> m.mainMenu != menu && (d == m.mainMenu || d == m.player));
        assertEquals(127, m.strings.length);
        // Slot 5 of store "d" holds "0" after English is chosen, although English is at index 1 of
        // the list.
        assertEquals("0", RecordStoreHelper.loadStrings("d").elementAt(5));
    }

    @Test
    public void aLanguageFileOfAnotherCountShowsTheReport() throws Exception {
        m = Emulator.toMainMenu();
        open("languageCommand");
        Emulator.choose("Abridged");
        Form report = (Form) Emulator.await(d -> d instanceof Form);
        assertEquals("Abridged", Emulator.row("Name: "));
        // The report's word count equals the current m.strings.length, which is expected to differ
        // from the 127 of a full language.
        assertEquals("" + m.strings.length, Emulator.row("Words: "));
        assertEquals("/lang/b", Emulator.row("Filename: "));
        assertNotEquals(127, m.strings.length);
    }

    @Test
    public void photoFolderGetsATrailingSlashAndIsSaved() throws Exception {
        m = Emulator.toMainMenu();
        TextBox box = (TextBox) open("folderCommand");
        assertEquals("", box.getString());
        box.setString("c/pics");
        Emulator.command(m.okCommand);
        Emulator.await(d -> d == m.mainMenu);
        // The slash is added to the entry "c/pics", both in photoDir and in slot 7 of store "d".
        assertEquals("c/pics/", m.photoDir);
        assertEquals("c/pics/", RecordStoreHelper.loadStrings("d").elementAt(7));
    }

    @Test
    public void helpShowsTheKeysAndTheSnapshotRowOnlyWithAFolder() throws Exception {
        m = Emulator.toMainMenu();
        Form help = (Form) open("infoCommand");
        assertEquals(m.strings[38], help.getTitle());
        // Without a photo folder, help has 14 items.
        assertEquals(14, help.size());
        assertEquals(" " + m.strings[40], Emulator.row(m.strings[39]));
        assertEquals(" " + m.strings[91], Emulator.row(m.strings[90]));
        Emulator.command(m.backCommand);
        Emulator.await(d -> d == m.mainMenu);
        // Setting photoDir directly makes the next help form show the strings[102] row with the
        // folder in parentheses.
        m.photoDir = "c/pics/";
        open("infoCommand");
        assertEquals(" " + m.strings[103] + " (c/pics/)", Emulator.row(m.strings[102]));
    }

    @Test
    public void aboutShowsTheRowsWithALabel() throws Exception {
        m = Emulator.toMainMenu();
        Form about = (Form) open("aboutCommand");
        assertEquals(m.strings[10], about.getTitle());
        // Four rows always appear, and one more for each of strings[23] and strings[25] that is
        // not empty, whose value is the next string.
        int rows = 4;
        for (int label : new int[] {23, 25})
            if (!m.strings[label].equals("")) {
                assertEquals(" " + m.strings[label + 1], Emulator.row(m.strings[label]));
                rows++;
            }
        assertEquals(rows, about.size());
        Emulator.command(m.backCommand);
        Emulator.await(d -> d == m.mainMenu);
    }

    @Test
    public void exitSavesTheSettingsAndEndsTheMidlet() throws Exception {
        m = Emulator.toMainMenu();
        Emulator.write("c/films/clip.mp4", Emulator.clip());
        Emulator.play("c/films/clip.mp4");
        Emulator.key('#');
        Emulator.await(d -> d == m.mainMenu);
        assertEquals(m.strings[14], ((Command) Emulator.field(m, "exitCommand")).getLabel());
        Emulator.command((Command) Emulator.field(m, "exitCommand"));
        long end = System.currentTimeMillis() + 5000;
        // Exit is not synchronous, so this polls for up to 5 s until MIDletBridge no longer
        // reports m.
        while (org.microemu.MIDletBridge.getCurrentMIDlet() == m && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertNotSame(m, org.microemu.MIDletBridge.getCurrentMIDlet());
        // lastFolder in the restarted instance shows that exit saved the folder of the played
        // clip.
        assertEquals("c/films/", Emulator.restart().lastFolder);
    }

    @Test
    public void settingsAreReadInOrderUpToABadSlot() throws Exception {
        m = Emulator.toMainMenu();
        Vector stored = new Vector();
        // Slot 3, "x", is not a number, so reading stops there. encodingIndex stays 0, and the
        // later slots are ignored: photoDir is not "c/pics/" and backgroundColor is not 7.
        String[] slots = {"6", "a", "255", "x", "3", "0", "", "c/pics/", "", "", "7"};
        for (String slot : slots)
            stored.addElement(slot);
        RecordStoreHelper.saveStrings("d", stored);
        start again = Emulator.restart();
        assertEquals(6, again.player.displayMode);
        assertTrue(again.player.flipped);
        assertEquals(255, again.player.colors[0]);
        assertEquals(0, again.encodingIndex);
        assertEquals("", again.photoDir);
        assertEquals(0, again.backgroundColor);
    }

    @Test
    public void languageFilesLoseTheBomSplitAtLineEndsAndDecodeUtf8() throws Exception {
        m = Emulator.running();
        String[] strings = LanguageLoader.loadStrings(1, m);
        assertEquals(3, strings.length);
        assertEquals("Kurz", strings[0]);
        // Covers a surrogate pair and two-byte letters, so the loader must decode UTF-8 rather
        // than single bytes.
        assertEquals("Zwei \uD83D\uDE00", strings[1]);
        assertEquals("Drei äö", strings[2]);
        // Index 20 has no language file, and the loader returns null rather than throwing.
        assertNull(LanguageLoader.loadStrings(20, m));
    }

    @Test
    public void hexColoursParseCaseInsensitivelyAndRejectOtherCharacters() {
        assertEquals(0xFF00aa, SubtitlePlayer.parseHex("ff00AA"));
        assertEquals(0, SubtitlePlayer.parseHex(""));
        // '#' is no hex digit, so the whole string is rejected with -1.
        assertEquals(-1, SubtitlePlayer.parseHex("#FFF"));
        // Nine digits overflow 32 bits: 0x123456789 keeps its low 32 bits, 0x23456789.
        assertEquals(0x23456789, SubtitlePlayer.parseHex("123456789"));
    }
}
