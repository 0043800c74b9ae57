/*
 * Checks what the player canvas does with each key while a clip plays: pause, seeks, volume, mute,
 * the on-screen info states, go to time, media info, snapshots and the backlight. Most tests call
 * playClip, which launches afresh, writes the test clip to c/ and plays it. They then send keys
 * straight to the canvas and inspect the Player, its controls and fields of m.player. Times are in
 * microseconds and compared with assertNear, which allows one second of playback after the
 * expected time.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;

import org.junit.Test;

/** Player keys, go to time, media info, snapshot, backlight. */
public class PlayerKeysTest {

    /**
     * One second in microseconds, the unit of Player media times.
     */
    private static final long SECOND = 1000000L;

    private start m;

    /**
     * Sets m and returns the Player then playing, so later tests can check whether a new one
     * replaced it.
     */
    private Player playClip() throws Exception {
        m = Emulator.toMainMenu();
        Emulator.write("c/clip.mp4", Emulator.clip());
        Emulator.play("c/clip.mp4");
        return m.player.player;
    }

    /**
     * Turns a game action such as Canvas.DOWN into the key code the canvas maps to it.
     */
    private void key(int gameAction) {
        Emulator.key(m.player.getKeyCode(gameAction));
    }

    private static void assertNear(long expected, long actual) {
        // The window runs from expected up to one second after it, since the clip keeps playing
        // between the key and the reading; the message is in milliseconds.
        assertTrue(actual / 1000 + " ms, not about " + expected / 1000, actual >= expected && actual < expected + SECOND);
    }

    @Test
    public void fireSeekVolumeAndMuteKeysActOnThePlayer() throws Exception {
        Player player = playClip();
        key(Canvas.FIRE);
        assertTrue(m.player.paused);
        // Pausing stops the Player without releasing it, leaving it PREFETCHED.
        assertEquals(Player.PREFETCHED, player.getState());
        key(Canvas.FIRE);
        assertFalse(m.player.paused);
        assertEquals(Player.STARTED, player.getState());

        long time = player.getMediaTime();
        key(Canvas.DOWN);
        assertNear(time + 10 * SECOND, player.getMediaTime());
        key(Canvas.UP);
        assertNear(time, player.getMediaTime());

        key(Canvas.LEFT);
        // LEFT lowers the volume by 5, from 100 to 95, and shows the info with osdState[4] at 0.
        assertEquals(95, m.player.volumeControl.getLevel());
        assertTrue(m.player.infoShown);
        assertEquals(0, m.player.osdState[4]);
        key(Canvas.RIGHT);
        key(Canvas.RIGHT);
        // Two RIGHT presses from 95 stop at 100, not 105.
        assertEquals(100, m.player.volumeControl.getLevel());
        Emulator.key('0');
        assertTrue(m.player.volumeControl.isMuted());
        Emulator.key('0');
        assertFalse(m.player.volumeControl.isMuted());
    }

    @Test
    public void seeksClampAtTheStartAndSkipPastTheEnd() throws Exception {
        Player player = playClip();
        key(Canvas.UP);
        // UP within the first 10 s clamps to 0 rather than going negative.
        assertNear(0, player.getMediaTime());
        for (int i = 0; i < 12; i++)
            key(Canvas.DOWN);
        // Twelve DOWN presses reach 120 s of the 125 s clip, and a thirteenth, which would reach
        // 130 s, leaves the position near 120 s.
        assertNear(120 * SECOND, player.getMediaTime());
        key(Canvas.DOWN);
        assertNear(120 * SECOND, player.getMediaTime());
    }

    @Test
    public void positionBarThenRemainingTimeThenHiddenAfterThreeSeconds() throws Exception {
        playClip();
        int[] box = {m.player.videoControl.getDisplayX(), m.player.videoControl.getDisplayY(),
                m.player.videoControl.getDisplayWidth(), m.player.videoControl.getDisplayHeight()};
        Emulator.key('2');
        assertTrue(m.player.infoShown);
        assertEquals(1, m.player.osdState[4]);
        // While the info shows, the video is placed lower on the canvas, so the old box is kept
        // for comparison.
        assertTrue(m.player.videoControl.getDisplayY() > box[1]);
        Emulator.key(-6);
        // Key code -6 moves osdState[4] from 1 to 2 and sets nextState to 11.
        assertEquals(2, m.player.osdState[4]);
        assertEquals(11, m.nextState);
        long shown = System.currentTimeMillis();
        Emulator.await(d -> !m.player.infoShown);
        // The info hides after about three seconds, so more than 2.5 s must pass, and the video
        // box then returns to what it was.
        assertTrue(System.currentTimeMillis() - shown > 2500);
        assertArrayEquals(box, new int[] {m.player.videoControl.getDisplayX(), m.player.videoControl.getDisplayY(),
                m.player.videoControl.getDisplayWidth(), m.player.videoControl.getDisplayHeight()});
    }

    @Test
    public void goToTimeSeeksToTheEnteredPosition() throws Exception {
        Player player = playClip();
        key(Canvas.DOWN);
        key(Canvas.LEFT);
        Emulator.key('9');
        Form form = (Form) Emulator.await(d -> d == m.settingsForm && m.strings[33].equals(d.getTitle()));
        assertTrue(m.player.paused);
        assertEquals("0", m.timeFields[0].getString());
        assertEquals("0", m.timeFields[1].getString());
        // The third field starts at the current position in whole seconds, about 10 after one
        // DOWN.
        assertEquals("" + player.getMediaTime() / SECOND, m.timeFields[2].getString());
        m.timeFields[1].setString("1");
        // 1 in the second field and 5 in the third give 1 * 60 + 5 = 65 s.
        m.timeFields[2].setString("5");
        m.commandAction(m.okCommand, form);
        Emulator.await(d -> d == m.player);
        // The seek is done with a new Player, which keeps the volume of 95 set by LEFT.
        assertNotSame(player, m.player.player);
        assertNear(65 * SECOND, m.player.player.getMediaTime());
        assertEquals(95, m.player.volumeControl.getLevel());
    }

    @Test
    public void goToTimeRejectsSixtySecondsOrMoreAndTimesPastTheEnd() throws Exception {
        Player player = playClip();
        Emulator.key('9');
        Form form = (Form) Emulator.await(d -> d == m.settingsForm && m.strings[33].equals(d.getTitle()));
        // 75 seconds is refused, and then 3 minutes, 180 s, is refused as past the 125 s end. The
        // form stays on show and the same Player stays near 0.
        m.timeFields[2].setString("75");
        m.commandAction(m.okCommand, form);
        m.timeFields[2].setString("0");
        m.timeFields[1].setString("3");
        m.commandAction(m.okCommand, form);
        Thread.sleep(200);
        assertSame(form, Emulator.current());
        assertSame(player, m.player.player);
        assertNear(0, player.getMediaTime());
    }

    @Test
    public void mediaInfoShowsNameSizeTypeTimeFileSizeAndVolume() throws Exception {
        playClip();
        File clip = new File(Emulator.FILES, "c/clip.mp4");
        int open = Emulator.openConnections();
        Emulator.key('8');
        Emulator.await(d -> d == m.settingsForm && d.getTitle() == null);
        assertTrue(m.player.paused);
        assertEquals(" clip.mp4", Emulator.row(m.strings[30]));
        assertEquals(" 32x24", Emulator.row(m.strings[19]));
        assertEquals(" video/mp4", Emulator.row(m.strings[31]));
        // The clip is 125 s, which shows as 00:02:05.
        assertEquals(" 00:00:00 / 00:02:05", Emulator.row(m.strings[32]));
        // The size row shows the file length divided by 1024, then that figure divided by 125 in
        // parentheses.
        assertEquals(" " + clip.length() / 1024 + " " + m.strings[61] + " (" + clip.length() / 1024 / 125 + " "
                + m.strings[62] + ")", Emulator.row(m.strings[60]));
        assertEquals(" 100%", Emulator.row(m.strings[28]));
        // The row labelled "title" comes from metadata inside the clip.
        assertEquals(" Blank test clip", Emulator.row("title"));
        // Reading the file size must close its connection again, leaving the count unchanged.
        assertEquals(open, Emulator.openConnections());
        Emulator.command(m.backCommand);
        Emulator.await(d -> d == m.player);
    }

    @Test
    public void snapshotWritesAJpegOfTheVideoIntoThePhotoFolder() throws Exception {
        m = Emulator.toMainMenu();
        new File(Emulator.FILES, "e/photos").mkdirs();
        // Sets the photo folder through the menu before playing, since the snapshot key writes
        // into it.
        Emulator.command((Command) Emulator.field(m, "folderCommand"));
        ((TextBox) Emulator.await(d -> d instanceof TextBox)).setString("e/photos");
        Emulator.command(m.okCommand);
        Emulator.await(d -> d == m.mainMenu);
        Emulator.write("c/clip.mp4", Emulator.clip());
        Emulator.play("c/clip.mp4");
        Emulator.key('1');
        File[] shots = new File(Emulator.FILES, "e/photos").listFiles();
        assertEquals(1, shots.length);
        // One JPEG named _img plus digits is written at the video's 32x24 size, and playback goes
        // on.
        assertTrue(shots[0].getName().matches("_img\\d+\\.jpg"));
        BufferedImage shot = ImageIO.read(shots[0]);
        assertEquals(32, shot.getWidth());
        assertEquals(24, shot.getHeight());
        assertFalse(m.player.paused);
    }

    @Test
    public void backlightIsKeptOnEveryFiveSecondsUnlessPaused() throws Exception {
        // DeviceControl keeps the light levels in a static array, read by reflection and reset to
        // 0 to see the next write.
        int[] lights = (int[]) Emulator.field(com.nokia.mid.ui.DeviceControl.class, "levels");
        lights[0] = 0;
        playClip();
        // Six seconds covers one five-second period of the timer that sets the light to 100.
        long end = System.currentTimeMillis() + 6000;
        while (lights[0] != 100 && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertEquals(100, lights[0]);
        key(Canvas.FIRE);
        lights[0] = 0;
        // While paused, no write may come within 5.5 s.
        Thread.sleep(5500);
        assertEquals(0, lights[0]);
    }
}
