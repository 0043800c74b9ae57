import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.Predicate;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.microedition.ImplFactory;

/**
 * Runs the MIDlet `start` in MicroEmulator's headless emulator, in this JVM, with user.home in a
 * temporary folder: the FileConnection roots c/ and e/ and the record stores lie there.
 */
final class Emulator {

    static final File HOME;
    static final File FILES;
    static start midlet;

    static {
        try {
            HOME = Files.createTempDirectory("handset").toFile();
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("user.home", HOME.getPath());
        FILES = new File(HOME, ".microemulator/filesystem");
    }

    /** Starts the MIDlet on empty roots c/ and e/ and empty record stores. */
    static start launch() throws Exception {
        delete(new File(HOME, ".microemulator"));
        new File(FILES, "c").mkdirs();
        new File(FILES, "e").mkdirs();
        return restart();
    }

    /** Starts the MIDlet again, keeping the files and the record stores. */
    static start restart() throws Exception {
        final start before = midlet;
        if (before != null) {
            // the instance before is left behind: its timers must not act any more
            before.cancelTask();
            before.subtitlePlayer.stopTimer();
            before.player.release();
            before.player.paused = true;
        }
        new Thread(() -> Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
                "--impl", "org.microemu.cldc.file.FileSystem", "start"})).start();
        long end = System.currentTimeMillis() + 20000;
        Object current;
        while (!((current = MIDletBridge.getCurrentMIDlet()) instanceof start) || current == before
                || Display.getDisplay((start) current).getCurrent() == null) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the MIDlet did not start");
            Thread.sleep(50);
        }
        midlet = (start) current;
        return midlet;
    }

    /** The MIDlet that runs, started when none does yet. */
    static start running() throws Exception {
        return midlet == null ? launch() : midlet;
    }

    /** Launched afresh, past the start-up overlay of some months, on the main menu. */
    static start toMainMenu() throws Exception {
        launch();
        return pastOverlay();
    }

    /** Past the start-up overlay of some months, on the main menu. */
    static start pastOverlay() throws Exception {
        if (current() == midlet.player)
            key(midlet.player.getKeyCode(Canvas.FIRE));
        await(d -> d == midlet.mainMenu);
        return midlet;
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static Displayable await(Predicate<Displayable> shown) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!shown.test(current())) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("screen not shown, still " + current() + " " + title());
            Thread.sleep(20);
        }
        return current();
    }

    static String title() {
        Displayable d = current();
        return d == null ? null : d.getTitle();
    }

    static void key(int keyCode) {
        midlet.player.keyPressed(keyCode);
    }

    static void command(Command command) {
        midlet.commandAction(command, current());
    }

    /** Chooses an entry of the list on show, as FIRE on an implicit list does. */
    static void choose(int index) {
        List list = (List) current();
        list.setSelectedIndex(index, true);
        midlet.commandAction(List.SELECT_COMMAND, list);
    }

    static void choose(String entry) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                choose(i);
                return;
            }
        }
        throw new AssertionError(entry + " not in " + list.getTitle());
    }

    /** Writes a file under the emulated roots, such as "c/videos/a.mp4". */
    static File write(String path, byte[] content) throws IOException {
        File file = new File(FILES, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    static byte[] clip() throws IOException {
        try {
            return Files.readAllBytes(java.nio.file.Paths.get(Emulator.class.getResource("/clip.mp4").toURI()));
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /** From the main menu, browses from the folder of the last visit to folder, such as "c/videos/". */
    static void browse(String folder) throws Exception {
        choose(midlet.strings[4]);
        await(d -> d == midlet.fileList);
        while (!folder.startsWith(shownFolder())) {
            final List above = midlet.fileList;
            choose("..");
            await(d -> d == midlet.fileList && d != above);
        }
        while (!shownFolder().equals(folder)) {
            String shown = shownFolder();
            String part = folder.substring(shown.length(), folder.indexOf('/', shown.length()) + 1);
            choose(part);
            final String next = shown + part;
            await(d -> d == midlet.fileList && next.equals(d.getTitle()));
        }
    }

    private static String shownFolder() {
        return midlet.strings[6].equals(title()) ? "" : title();
    }

    /** From the main menu, browses to the file and plays it, waiting for the clock to run. */
    static void play(String path) throws Exception {
        browse(path.substring(0, path.lastIndexOf('/') + 1));
        choose(path.substring(path.lastIndexOf('/') + 1));
        awaitPlaying(path);
    }

    /** Waits until the player on show plays path, not the clip before it. */
    static void awaitPlaying(String path) throws InterruptedException {
        await(d -> d == midlet.player && midlet.player.mediaUrl.equals(path) && midlet.player.player != null
                && midlet.player.player.getState() == javax.microedition.media.Player.STARTED);
    }

    /** The items of a form of the given type, in their order. */
    static <T> java.util.List<T> items(Form form, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<>();
        for (int i = 0; i < form.size(); i++)
            if (type.isInstance(form.get(i)))
                found.add(type.cast(form.get(i)));
        return found;
    }

    /** The text of the string item labelled label on the form on show. */
    static String row(String label) {
        for (StringItem item : items((Form) current(), StringItem.class))
            if (label.equals(item.getLabel()))
                return item.getText();
        throw new AssertionError("no row " + label);
    }

    /** A private field, such as a command that start keeps to itself, or a static one of a class. */
    static Object field(Object owner, String name) throws Exception {
        Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    /** The FileConnections that the MIDlet holds open now. */
    static int openConnections() throws Exception {
        return ((java.util.List<?>) field(ImplFactory.getCGFImplementation("file:///"), "openConnection")).size();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }
}
