/*
 * Drives the MIDlet through the emulator to check the display settings form and the subtitle look
 * form. Every test first plays a generated clip through playClip, which sets m. display() returns
 * only once a different player instance has started, which is how the tests see that a display
 * change rebuilds playback. Assertions then read the player's fields, its VideoControl and the
 * strings saved in record store "d".
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import org.junit.Test;

/** Display settings, subtitle look. */
public class SettingsFormsTest {

    private start m;

    private void playClip() throws Exception {
        m = Emulator.toMainMenu();
        Emulator.write("c/clip.mp4", Emulator.clip());
        Emulator.play("c/clip.mp4");
    }

    /** Opens the display form with key *, sets orientation, stretch and flip, and goes Back. */
    private void display(int orientation, boolean stretch, boolean flip) throws Exception {
        Emulator.key('*');
        Form form = (Form) Emulator.await(d -> d == m.settingsForm && m.strings[20].equals(d.getTitle()));
        java.util.List<ChoiceGroup> choices = Emulator.items(form, ChoiceGroup.class);
        assertEquals(4, choices.get(0).size());
        choices.get(0).setSelectedIndex(orientation, true);
        choices.get(1).setSelectedIndex(0, stretch);
        choices.get(2).setSelectedIndex(0, flip);
        // Kept so that the wait below ends only on a newly started player, not on the one from
        // before Back.
        Player before = m.player.player;
        Emulator.command(m.backCommand);
        Emulator.await(d -> d == m.player && m.player.player != null && m.player.player != before
                && m.player.player.getState() == Player.STARTED);
    }

    @Test
    public void displayChangeReplaysAtTheSameTimeAndVolumeAndIsSaved() throws Exception {
        playClip();
        Emulator.key(m.player.getKeyCode(Canvas.DOWN));
        Emulator.key(m.player.getKeyCode(Canvas.LEFT));
        // Taken before the replay: the new player must resume at or past this point, not from
        // zero.
        long time = m.player.player.getMediaTime();
        assertEquals(3, m.player.displayMode);
        Emulator.key('*');
        Emulator.await(d -> d == m.settingsForm);
        // The row labelled m.strings[19] shows the clip's source size, 32 by 24.
        assertEquals(" 32x24", Emulator.row(m.strings[19]));
        Emulator.command(m.backCommand);
        display(2, false, true);

        assertEquals(4, m.player.displayMode);
        assertTrue(m.player.flipped);
        assertTrue(m.player.player.getMediaTime() >= time);
        // A new Volume in the stub starts at 100, so 95 means the level set before was carried
        // over to the replacement player.
        assertEquals(95, m.player.volumeControl.getLevel());
        VideoControl video = m.player.videoControl;
        assertEquals(video.getSourceWidth(), video.getDisplayWidth());
        // Without stretch the box keeps the source width and is centred using integer halves: a
        // 176-pixel canvas would give 88 - 16 = 72.
        assertEquals(m.player.getWidth() / 2 - video.getSourceWidth() / 2, video.getDisplayX());
        assertEquals("4", RecordStoreHelper.loadStrings("d").elementAt(0));
        assertEquals("a", RecordStoreHelper.loadStrings("d").elementAt(1));
    }

    @Test
    public void seekKeysSwapWhenTurnedHalfAroundAndStretchFillsTheScreen() throws Exception {
        playClip();
        display(3, true, false);
        assertEquals(7, m.player.displayMode);
        assertEquals(m.player.getWidth(), m.player.videoControl.getDisplayWidth());
        assertEquals(m.player.getHeight(), m.player.videoControl.getDisplayHeight());
        // With orientation 3, the test expects Up to move the clock to between 10 and 11 seconds.
        Emulator.key(m.player.getKeyCode(Canvas.UP));
        long time = m.player.player.getMediaTime();
        assertTrue(time >= 10000000L && time < 11000000L);
    }

    @Test
    public void subtitleLookFormPicksAColourAndSavesOnOk() throws Exception {
        playClip();
        Emulator.key('3');
        Form form = (Form) Emulator.await(d -> d == m.colorForm);
        assertFalse(m.showSubtitlesChoice.isSelected(0));
        assertEquals("FFFFFF", m.colorField.getString());
        assertEquals(1, m.fontSizeChoice.getSelectedIndex());
        assertEquals("0", m.backgroundField.getString());
        assertTrue(m.transparentChoice.isSelected(0));

        // Sends colorPickCommand straight into commandAction, as if the colour field had fired it.
        m.commandAction((Command) Emulator.field(m, "colorPickCommand"), m.colorField);
        List colours = (List) Emulator.await(d -> d instanceof List && m.strings[80].equals(d.getTitle()));
        assertEquals(0, colours.getSelectedIndex());
        Emulator.choose(m.strings[83]);
        Emulator.await(d -> d == form);
        assertEquals("FF0000", m.colorField.getString());

        m.fontSizeChoice.setSelectedIndex(2, true);
        m.transparentChoice.setSelectedIndex(0, false);
        m.backgroundField.setString("00ff00");
        Emulator.command(m.okCommand);
        Emulator.await(d -> d == m.player);
        assertEquals(0xFF0000, m.player.colors[0]);
        assertEquals(Font.SIZE_LARGE, m.player.getFontSize());
        assertFalse(m.transparentBackground);
        assertEquals(0x00FF00, m.backgroundColor);
        java.util.Vector saved = RecordStoreHelper.loadStrings("d");
        // Values are saved as decimal strings of the ints, so slot 2 holds "16711680". Slot 9 is
        // empty once the background is no longer transparent.
        assertEquals("" + 0xFF0000, saved.elementAt(2));
        assertEquals("" + Font.SIZE_LARGE, saved.elementAt(3));
        assertEquals("", saved.elementAt(9));
        assertEquals("" + 0x00FF00, saved.elementAt(10));
    }

    @Test
    public void anInvalidHexColourKeepsTheForm() throws Exception {
        playClip();
        Emulator.key('3');
        Form form = (Form) Emulator.await(d -> d == m.colorForm);
        m.colorField.setString("12G");
        Emulator.command(m.okCommand);
        // There is no screen change to wait for, so a fixed pause gives OK time to act before the
        // test checks that nothing moved.
        Thread.sleep(200);
        assertSame(form, Emulator.current());
        assertEquals(0xFFFFFF, m.player.colors[0]);
    }
}
