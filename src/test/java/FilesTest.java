/*
 * Checks media search, the delete prompt for a file, and the name order of FileAccess. The UI
 * tests launch afresh, write files under roots c/ and e/, and then act through Emulator. ask
 * selects an entry of the list on show and sends fileCommand to get the prompt form for that file.
 * The last test calls FileAccess.compareNames and sortNames directly, with no screen involved.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Search media, delete a file; name order and the file list helpers. */
public class FilesTest {

    private start m;

    @Test
    public void searchFindsMediaInNestedFoldersOfAllRootsAndPlaysAResult() throws Exception {
        m = Emulator.toMainMenu();
        Emulator.write("c/a/b/deep.3gp", Emulator.clip());
        Emulator.write("c/top.MP4", Emulator.clip());
        Emulator.write("c/a/notes.txt", new byte[1]);
        // The subtitle file lies on root e/, so the search must cover both roots.
        Emulator.write("e/x/clip.srt", "1\r\n".getBytes());
        // strings[5] starts the search, and the results come back in fileList with a null title
        // instead of a folder path.
        Emulator.choose(m.strings[5]);
        List results = (List) Emulator.await(d -> d == m.fileList && d.getTitle() == null);
        // The strings[59] item of statusForm counts three results: notes.txt is left out, and
        // top.MP4 is found despite its upper-case extension.
        assertEquals(" 3", ((StringItem) m.statusForm.get(2)).getText());
        assertEquals(m.strings[59], ((StringItem) m.statusForm.get(2)).getLabel());
        String[] names = {"clip.srt", "deep.3gp", "top.MP4"};
        assertEquals(names.length, results.size());
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], results.getString(i));
        assertSame(m.player.icons[10], results.getImage(0));
        assertSame(m.player.icons[5], results.getImage(1));

        // A result plays under its full path, not the name the list shows.
        Emulator.choose("deep.3gp");
        Emulator.awaitPlaying("c/a/b/deep.3gp");
    }

    @Test
    public void deleteRemovesTheFileAndKeepLeavesIt() throws Exception {
        m = Emulator.toMainMenu();
        File keep = Emulator.write("c/keep.mp4", new byte[1]);
        File drop = Emulator.write("c/drop.mp4", new byte[1]);
        Emulator.browse("c/");
        // Counted after browsing, so the final comparison shows that asking and deleting leave no
        // FileConnection open.
        int open = Emulator.openConnections();
        // The three entries are ".." and the two files.
        assertEquals(3, m.fileList.size());
        Form form = ask("keep.mp4");
        // The prompt's choice group starts at index 1, and OK with that choice leaves the file in
        // place.
        assertEquals(1, Emulator.items(form, ChoiceGroup.class).get(0).getSelectedIndex());
        Emulator.command(m.okCommand);
        Emulator.await(d -> d == m.fileList);
        assertTrue(keep.exists());

        form = ask("drop.mp4");
        // Index 0 is the choice that deletes the file on OK.
        Emulator.items(form, ChoiceGroup.class).get(0).setSelectedIndex(0, true);
        List before = m.fileList;
        Emulator.command(m.okCommand);
        // A delete rebuilds fileList, leaving ".." and keep.mp4, so the wait excludes the old
        // instance.
        List after = (List) Emulator.await(d -> d == m.fileList && d != before);
        assertFalse(drop.exists());
        assertEquals(2, after.size());
        assertEquals("keep.mp4", after.getString(1));
        assertEquals(open, Emulator.openConnections());
    }

    private Form ask(String name) throws Exception {
        List list = (List) Emulator.current();
        // No break: if several entries matched, the last one would be selected.
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(name))
                list.setSelectedIndex(i, true);
        Emulator.command(m.fileCommand);
        // The prompt is a Form titled with the file name, and its first StringItem is labelled
        // strings[121].
        Form form = (Form) Emulator.await(d -> d instanceof Form && name.equals(d.getTitle()));
        assertEquals(m.strings[121], Emulator.items(form, StringItem.class).get(0).getLabel());
        return form;
    }

    @Test
    public void fileCommandIgnoresFolders() throws Exception {
        m = Emulator.toMainMenu();
        Emulator.write("c/dir/x.mp4", new byte[1]);
        Emulator.browse("c/");
        // Index 1 is "dir/", right after "..".
        m.fileList.setSelectedIndex(1, true);
        Emulator.command(m.fileCommand);
        // Nothing is awaited because the screen must not change, so a short sleep gives the
        // command time to act.
        Thread.sleep(200);
        assertSame(m.fileList, Emulator.current());
        assertTrue(new File(Emulator.FILES, "c/dir").exists());
    }

    @Test
    public void namesSortFoldersFirstIgnoringCaseWithPrefixesFirst() {
        assertEquals(0, FileAccess.compareNames("a", "a"));
        // Names equal apart from case are still ordered, with the lower-case one after, so the
        // result is never 0 for them.
        assertEquals(1, FileAccess.compareNames("a", "A"));
        // A trailing slash marks a folder, and folders sort before files whatever their letters.
        assertEquals(-1, FileAccess.compareNames("z/", "a"));
        assertEquals(1, FileAccess.compareNames("a", "z/"));
        // A prefix sorts before the longer name, comparing without regard to case.
        assertEquals(-1, FileAccess.compareNames("ab", "ABC"));
        assertEquals(1, FileAccess.compareNames("b", "A"));
        Vector names = new Vector();
        String[] unsorted = {"b.mp4", "Z/", "a.srt", "A/"};
        for (String name : unsorted)
            names.addElement(name);
        assertEquals("[A/, Z/, a.srt, b.mp4]", FileAccess.sortNames(names).toString());
        // String[] pairs are ordered by their second element: "A" on e/ comes before "b" on c/.
        Vector pairs = new Vector();
        pairs.addElement(new String[] {"c/", "b"});
        pairs.addElement(new String[] {"e/", "A"});
        assertEquals("A", ((String[]) FileAccess.sortNames(pairs).elementAt(0))[1]);
    }
}
