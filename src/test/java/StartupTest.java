/*
 * Checks what the MIDlet shows on launch and which settings outlive a restart. Each test gets a
 * fresh instance from the emulator. The restart tests then write or produce record store "d", call
 * Emulator.restart() for a new instance, and read that instance's fields and the store back.
 */
import static org.junit.Assert.*;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;

import org.junit.Test;

/** Start-up, settings kept across a restart. */
public class StartupTest {

    @Test
    public void startsOnTheScreenOfTheMonthWithTheStringsOfLanguageA() throws Exception {
        start m = Emulator.launch();
        assertEquals(127, m.strings.length);
        String[] entries = {m.strings[3], m.strings[4], m.strings[5], m.strings[108]};
        for (int i = 0; i < entries.length; i++)
            assertEquals(entries[i], m.mainMenu.getString(i));
        // Calendar.MONTH counts from 0, hence the +1. In December, January, February, July and
        // August the player screen comes first, in mode 1 with an overlay image, and FIRE takes it
        // to mode 0. In March, say, the branch is skipped.
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        if (month <= 2 || month == 12 || month == 7 || month == 8) {
            assertSame(m.player, Emulator.current());
            assertEquals(1, m.player.mode);
            assertNotNull(m.player.overlayImage);
            Emulator.key(m.player.getKeyCode(Canvas.FIRE));
            assertEquals(0, m.player.mode);
        }
        Emulator.await(d -> d == m.mainMenu);
    }

    @Test
    public void aSavedLanguageWithTooFewStringsFallsBackToLanguageA() throws Exception {
        Emulator.toMainMenu();
        // Only six slots, with "1" in slot 5. After the restart, slot 5 must read "0" and the menu
        // must still use all 127 strings.
        java.util.Vector stored = new java.util.Vector();
        for (String slot : new String[] {"3", "", "0", "8", "0", "1"})
            stored.addElement(slot);
        RecordStoreHelper.saveStrings("d", stored);
        start again = Emulator.restart();
        assertEquals(127, again.strings.length);
        assertEquals(again.strings[4], again.mainMenu.getString(1));
        assertEquals("0", RecordStoreHelper.loadStrings("d").elementAt(5));
    }

    @Test
    public void settingsComeBackFromTheStoreAfterARestart() throws Exception {
        start m = Emulator.toMainMenu();
        // The folder is typed without a trailing slash and is expected back as "e/shots/".
        Emulator.command((Command) Emulator.field(m, "folderCommand"));
        ((TextBox) Emulator.await(d -> d instanceof TextBox)).setString("e/shots");
        Emulator.command(m.okCommand);
        Emulator.await(d -> d == m.mainMenu);
        Emulator.write("c/films/clip.mp4", Emulator.clip());
        Emulator.write("c/films/clip.srt", "1\r\n00:00:01,000 --> 00:00:02,000\r\nHi\r\n\r\n".getBytes());
        Emulator.play("c/films/clip.mp4");

        Emulator.key('*');
        Form display = (Form) Emulator.await(d -> d == m.settingsForm && m.strings[20].equals(d.getTitle()));
        // Orientation 2, no stretch, flip on: the same picks as the first SettingsFormsTest test,
        // so mode 4 and flipped are expected after the restart.
        Emulator.items(display, ChoiceGroup.class).get(0).setSelectedIndex(2, true);
        Emulator.items(display, ChoiceGroup.class).get(1).setSelectedIndex(0, false);
        Emulator.items(display, ChoiceGroup.class).get(2).setSelectedIndex(0, true);
        Emulator.command(m.backCommand);
        Emulator.await(d -> d == m.player && m.player.player != null && m.player.player.getState() == Player.STARTED);
        Emulator.key('3');
        Emulator.await(d -> d == m.colorForm);
        m.colorField.setString("00FF00");
        m.fontSizeChoice.setSelectedIndex(0, true);
        m.transparentChoice.setSelectedIndex(0, false);
        // Short hex is accepted: "FF" must come back as 0xFF.
        m.backgroundField.setString("FF");
        Emulator.command(m.okCommand);
        Emulator.await(d -> d == m.player);
        Emulator.key('7');
        Emulator.await(d -> d == m.fileList);
        Emulator.choose("clip.srt");
        Emulator.await(d -> d instanceof javax.microedition.lcdui.List && m.strings[93].equals(d.getTitle()));
        // m.strings[98] is the third entry of the encoding list, which is why encodingIndex 2 is
        // expected after the restart.
        Emulator.choose(m.strings[98]);
        // Waits for m.strings[68], the same message SubtitlesTest expects after a good load.
        Emulator.await(d -> d == m.messageForm && Emulator.items(m.messageForm, javax.microedition.lcdui.StringItem.class)
                .get(0).getLabel().equals(m.strings[68]));
        Emulator.command(m.backCommand);
        Emulator.await(d -> d == m.fileList);
        Emulator.command(m.closeCommand);
        Emulator.await(d -> d == m.mainMenu);

        start again = Emulator.restart();
        // A different instance, so the values below must have been read back at start-up.
        assertNotSame(m, again);
        assertEquals(4, again.player.displayMode);
        assertTrue(again.player.flipped);
        assertEquals(0x00FF00, again.player.colors[0]);
        assertEquals(0, again.player.getFontSize());
        assertEquals(2, again.encodingIndex);
        assertEquals("e/shots/", again.photoDir);
        assertEquals("c/films/", again.lastFolder);
        assertFalse(again.transparentBackground);
        assertEquals(0xFF, again.backgroundColor);
    }
}
