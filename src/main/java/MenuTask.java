/*
 * Runs one deferred UI step for the midlet, chosen by midlet.nextState: 0 builds the file browser
 * for pendingFile[0], 10 lists search results, 1 plays the selected video, 2 shows the player, 11
 * restores the video area, 25 resumes at the saved media time and 666 loads the selected subtitle
 * file. Any other value only cancels the midlet's task. Results reach the screen through
 * midlet.show or the midlet's shared forms.
 */
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

final class MenuTask extends TimerTask {

        private final start midlet;

	MenuTask(start midlet) {
		this.midlet = midlet;
	}

        public final void run() {
         midlet.cancelTask();

         if (midlet.nextState == 0) {
         //FILE BROWSER

         String title = midlet.strings[6];
         // An empty pendingFile[0] means the filesystem roots, titled strings[6]; otherwise the
         // folder path is the title.
         if (!midlet.pendingFile[0].equals("")) title = midlet.pendingFile[0];
         midlet.fileList = new List(title, Choice.IMPLICIT);
         try {midlet.fileList.setFitPolicy(Choice.TEXT_WRAP_ON);} catch (Exception e) {}
         String path = midlet.pendingFile[0];
         Vector files = FileAccess.listFiles(path, false);
         midlet.lastFolder = midlet.pendingFile[0];
         // Names ending in "/" sort first, then the rest compare case-insensitively.
         files = FileAccess.sortNames(files);
         // The ".." entry exists only below the roots and shifts every file's list index by one.
         if (!midlet.pendingFile[0].equals("")) midlet.fileList.append("..", midlet.player.icons[4]);
         String ext;
         for (int k = 0; k <= files.size() - 1; k++) {
                path = (String)files.elementAt(k);
                ext = ""; // extension
                try {
                        // Names shorter than four characters throw here and keep an empty
                        // extension.
                        ext = path.substring(path.length() - 4).toLowerCase();
                } catch (Exception e) {}
                int icon = 2; // unknown
                if (title.equals(midlet.strings[6])) icon = 3; // filesystem root
                else if (path.endsWith("/")) icon = 4; // directory
                else if (ext.equals(".mp4") || ext.equals(".3gp")) icon = 5; // video
                else if (ext.equals(".srt") || ext.equals(".sub")) icon = 10; // subtitle
                midlet.fileList.append(path, midlet.player.icons[icon]);
                // Example: inside a folder, a match at k = 2 highlights list index 3, because ".."
                // sits at 0.
                if (path.equals(midlet.pendingFile[1])) midlet.fileList.setSelectedIndex(k + (midlet.pendingFile[0].equals("") ? 0 : 1), true); // set highlighted list item index
         } // end for

         midlet.fileList.addCommand(midlet.closeCommand);
         midlet.fileList.addCommand(midlet.fileCommand);
         midlet.fileList.addCommand(midlet.okCommand);
         midlet.show(midlet.fileList);

         } else if (midlet.nextState == 11) {
         // RESTORE VIDEO DISPLAY
         midlet.player.resetSubtitleIndex();
         midlet.player.refresh();
         
         try {
            // osdState holds x, y, width and height; a failure here leaves the video area as it
            // was.
            midlet.player.videoControl.setDisplaySize(midlet.player.osdState[2], midlet.player.osdState[3]);
            midlet.player.videoControl.setDisplayLocation(midlet.player.osdState[0], midlet.player.osdState[1]);
        } catch (Exception e) {}

         midlet.player.infoShown = false;

         } else if (midlet.nextState == 25) {
         // RESUME PLAYBACK
         midlet.player.play(midlet.player.mediaUrl, midlet.mediaTime);
         // The volume is restored after playback restarts; a failure keeps the player's level.
         try {midlet.player.volumeControl.setLevel(midlet.volume);}
         catch (Exception e) {}

         } else if (midlet.nextState == 10) {
         // SEARCH MEDIA
         midlet.fileList = new List(null, Choice.IMPLICIT);
         midlet.fileList.addCommand(midlet.closeCommand);
         midlet.fileList.addCommand(midlet.okCommand);
         midlet.searchResults = new Vector();

         midlet.scanDirectory("");
         // searchResults holds String[] entries, sorted and listed by element [1]. Only .srt names
         // get the subtitle icon.
         midlet.searchResults = FileAccess.sortNames(midlet.searchResults);
         for (int i = 0; i <= midlet.searchResults.size() - 1; i++) {
                String[] result = (String[])midlet.searchResults.elementAt(i);
                int icon = 5;
                if (result[1].toUpperCase().endsWith(".SRT")) icon = 10;
                midlet.fileList.append(result[1], midlet.player.icons[icon]);
         }

         midlet.show(midlet.fileList);

         } else if (midlet.nextState == 1) {
         // PLAY VIDEO
         midlet.player.release();
         String videoPath = midlet.getSelectedPath();
         // A non-empty return is treated as an error message and shown with the path instead of
         // the player.
         String msg = midlet.player.play(videoPath, -1L);
         if (!msg.equals("")) {
                 midlet.statusForm = new Form(null);
                 midlet.statusForm.append(start.makeStringItem(midlet.strings[7], " " + msg));
                 midlet.statusForm.append(start.makeStringItem(midlet.strings[8], " " + videoPath));
                 midlet.statusForm.addCommand(midlet.backCommand);
                 midlet.show(midlet.statusForm);
                 midlet.player.resetSubtitleIndex();
                 midlet.player.refresh();
         }

         } else if (midlet.nextState == 2) {
         // SHOW PLAYER
         midlet.show(midlet.player);
         // The player is shown before playback is marked as running.
         midlet.player.setPlaying(1);

         } else if (midlet.nextState == 666) {
         // LOAD SUBTITLES
         String subtitlePath = midlet.getSelectedPath();
         String msg;
         midlet.subtitlePlayer.reset();
         FileAccess file = new FileAccess();
         // The subtitle player is reset first, so a file that fails to open leaves no old
         // subtitles active.
         boolean opened = file.openForRead(subtitlePath);
         if (opened) {
            int result = midlet.subtitlePlayer.loadSubtitles(file.input);
            // loadSubtitles returns -1 on success, which selects strings[68]; any other result
            // selects strings[67].
            msg = midlet.strings[result == -1 ? 68 : 67];
         } else msg = midlet.strings[69];
         // Earlier items are removed so the form holds only this message.
         midlet.messageForm.deleteAll();
         midlet.messageForm.append(start.makeStringItem(msg, null));
         midlet.messageForm.addCommand(midlet.backCommand);
        } // end state block

   } // end run()

}
