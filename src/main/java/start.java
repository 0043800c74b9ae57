/*
 * Runs the menus, settings and bookmarks of a video player MIDlet around a VideoCanvas and a
 * SubtitlePlayer. startApp restores settings from the record store "d", loads a language string
 * table and builds the screens. Both commandAction methods route each key press by comparing the
 * command or the current displayable against the shared screen fields, and show() makes a screen
 * current while registering this object as its listener. Slow work, such as listing folders,
 * searching, opening a video or subtitles, and reopening after a display change, is deferred: the
 * code sets nextState and scheduleTask starts a MenuTask 33 ms later. Changed settings are written
 * back through syncSettings(false), and bookmarks are stored as DelimitedRecord strings in the
 * record store "book".
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class start extends MIDlet implements CommandListener, ItemCommandListener {
	
	private Display display = Display.getDisplay(this);
	/**
	 * startApp can run again after a pause; once this is true, a later call only shows the player
	 * again and calls setPlaying(1).
	 */
	private boolean started = false;
	
	Command okCommand, backCommand, closeCommand;
	private Command aboutCommand, exitCommand, languageCommand, infoCommand, colorPickCommand;
	Command fileCommand;
	private Command folderCommand;
	Form statusForm;
	List fileList;
	
	private List colorList;
	
	List mainMenu;
	private List encodingList, bookmarkActions;
	List bookmarkList;
	private TextBox bookmarkNameBox;
	/**
	 * Null until the language list is first built; each element is {id as text, display name},
	 * sorted by name.
	 */
	private Vector languageEntries = null;
	/**
	 * The TextField whose colour-pick command opened colorList; the chosen hex name is written
	 * back into it.
	 */
	private Object colorItem;
	private Form fileActionForm;
	private ChoiceGroup fileActionChoice;
	Form messageForm;
	String photoDir, lastFolder = "";
	/**
	 * {folder, file} pair stored by showLoadingScreen for the deferred task.
	 */
	String[] pendingFile;
	/**
	 * State code set just before each scheduleTask call; the values used here are 0, 1, 10, 25 and
	 * 666.
	 */
	int nextState;
	TextField timeFields[], backgroundField, colorField;
	
	private int languageId = 0;
	ChoiceGroup fontSizeChoice, showSubtitlesChoice, transparentChoice;
	/**
	 * RGB value parsed from backgroundField as hex, or 0 when that text does not parse.
	 */
	int backgroundColor = 0;
	boolean transparentBackground = true;
	Form colorForm;
	private MenuTask timerTask;
	private Timer timer;
	SubtitlePlayer subtitlePlayer;
	String[] strings;
	
	/**
	 * Position in encodingList, where -1 stands for the list's last entry.
	 */
	int encodingIndex = 0;

	/**
	 * Parallel to colorValues and to the order of colorList entries: entry i shows colorValues[i],
	 * and colorNames[i] is the hex text written into the field.
	 */
	private static final String[] colorNames = {"FFFFFF", "0", "FF0000", "00FF00", "0000FF", "FFFF00", "808080"};
	private static final int[] colorValues = {0xffffff, 0x000000, 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0x808080};

	protected void startApp() {
		if (started) {
			show(player);
			player.setPlaying(1);
			return;
		}
		
		player = new VideoCanvas(this);
		subtitlePlayer = new SubtitlePlayer(this);
		photoDir = System.getProperty("fileconn.dir.photos");
		if (photoDir == null)
			photoDir = "";
		else {
			try {
				photoDir = photoDir.substring(8);
				photoDir = photoDir.trim();
			} catch (Exception e) {
				photoDir = "";
			}
		}
		
		// Loads the saved settings before the folder check and the language load, because both use
		// lastFolder and languageId; a saved photoDir replaces the property value.
		syncSettings(true);
		if (!FileAccess.exists(lastFolder, true))
			lastFolder = "";

		strings = LanguageLoader.loadStrings(languageId, this);
		// buildUi and the handlers index the table up to strings[125], so a table with fewer than
		// 127 entries is replaced by language 0 and that choice is saved.
		if (strings.length < 127) {
			languageId = 0;
			strings = LanguageLoader.loadStrings(languageId, this);
			syncSettings(false);
		}
		
		buildUi();
		started = true;
	}
	
	/**
	 * The settings record is positional: 0 display mode, 1 flipped ("a"), 2 colour, 3 font size, 4
	 * encoding, 5 language, 6 an empty slot never read here, 7 photoDir, 8 lastFolder, 9
	 * transparent ("y"), 10 background colour. While loading, the first exception (no record,
	 * short vector, bad number) stops reading, so earlier fields keep their loaded values and
	 * later ones keep their current values. player must already exist.
	 */
	final void syncSettings(boolean load) {
		if (load) {
			Vector values = RecordStoreHelper.loadStrings("d");
			try {
				player.displayMode = Integer.parseInt((String) (values.elementAt(0)));
				player.flipped = ((String) (values.elementAt(1))).equals("a");
				
				player.colors[0] = Integer.parseInt((String) (values.elementAt(2)));
				// colors[1] is never stored; it is always derived from colors[0] through toRgb.
				player.colors[1] = SubtitlePlayer.toRgb(player.colors[0]);
				player.setFontSize(Integer.parseInt((String) (values.elementAt(3))));
				encodingIndex = Integer.parseInt((String) (values.elementAt(4)));
				languageId = Integer.parseInt((String) (values.elementAt(5)));
				photoDir = (String) (values.elementAt(7));
				lastFolder = (String) (values.elementAt(8));
				transparentBackground = ((String) (values.elementAt(9))).equals("y");
				backgroundColor = Integer.parseInt((String) (values.elementAt(10)));
			} catch (Exception e) {
			}
			return;
		}
		
		Vector values = new Vector();
		values.addElement("" + player.displayMode);
		values.addElement(player.flipped ? "a" : "");
		values.addElement("" + player.colors[0]);
		values.addElement("" + player.getFontSize());
		values.addElement("" + encodingIndex);
		values.addElement("" + languageId);
		values.addElement("");
		values.addElement("" + photoDir);
		values.addElement("" + lastFolder);
		values.addElement(transparentBackground ? "y" : "");
		values.addElement("" + backgroundColor);
		RecordStoreHelper.saveStrings("d", values);
	}
	
	/**
	 * Recreates every command and shared screen from the current strings, so it is called again
	 * after a language change; it ends by showing either the player or the main menu.
	 */
	private void buildUi() {
		okCommand = new Command(strings[0], Command.OK, 1);
		backCommand = new Command(strings[1], Command.BACK, 1);
		closeCommand = new Command(strings[2], Command.BACK, 1);

		this.aboutCommand = new Command(strings[10], Command.ITEM, 1);
		this.infoCommand = new Command(strings[38], Command.ITEM, 1);
		this.exitCommand = new Command(strings[14], Command.ITEM, 1);
		this.languageCommand = new Command(strings[37], Command.ITEM, 1);
		this.colorPickCommand = new Command(strings[79], Command.ITEM, 1);
		this.fileCommand = new Command(strings[92], Command.ITEM, 1);
		this.folderCommand = new Command(strings[105], Command.ITEM, 1);
		
		// handleMenuLabel matches these entry labels (strings[3], [4], [5] and [108]) as text, not
		// by position.
		mainMenu = new List("M:VIDEO", List.IMPLICIT);
		mainMenu.append(strings[3], this.player.icons[0]);
		mainMenu.append(strings[4], this.player.icons[0]);
		mainMenu.append(strings[5], this.player.icons[0]);
		mainMenu.append(strings[108], this.player.icons[6]);

		colorForm = new Form(strings[72]);
		showSubtitlesChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
		showSubtitlesChoice.append(strings[73], null);
		colorForm.append(showSubtitlesChoice);

		colorField = new TextField(strings[74], "", 6, TextField.ANY);
		colorForm.append(colorField);
		
		fontSizeChoice = new ChoiceGroup(strings[75], ChoiceGroup.POPUP);
		// Three font sizes; on OK the selected index is shifted left by 3, giving 0, 8 or 16 for
		// setFontSize.
		for (int i = 76; i <= 78; i++)
			fontSizeChoice.append(strings[i], null);

		colorForm.append(fontSizeChoice);
		transparentChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
		transparentChoice.append(strings[124], null);
		backgroundField = new TextField(strings[125], "", 6, TextField.ANY);
		
		// Both colour text fields carry the pick command, which commandAction(Command, Item)
		// handles.
		backgroundField.addCommand(colorPickCommand);
		backgroundField.setItemCommandListener(this);
		
		colorField.addCommand(colorPickCommand);
		colorField.setItemCommandListener(this);
		
		colorForm.append(transparentChoice);
		colorForm.append(backgroundField);
		
		colorForm.addCommand(backCommand);
		colorForm.addCommand(okCommand);

		colorList = new List(strings[80], List.IMPLICIT);
		// i from 81 to 85 maps to colorValues[0..4]; entries 5 and 6 are appended separately, so
		// the list order still matches colorNames.
		for (int i = 81; i <= 85; i++)
			colorList.append(strings[i], SubtitlePlayer.createSwatch(16, 16, colorValues[i - 81]));
			
		colorList.append(strings[106], SubtitlePlayer.createSwatch(16, 16, colorValues[5]));
		colorList.append(strings[107], SubtitlePlayer.createSwatch(16, 16, colorValues[6]));
		
		colorList.addCommand(backCommand);
		colorList.addCommand(okCommand);
		
		mainMenu.addCommand(okCommand);
		mainMenu.addCommand(backCommand);
		mainMenu.addCommand(languageCommand);
		mainMenu.addCommand(folderCommand);
		mainMenu.addCommand(infoCommand);
		mainMenu.addCommand(aboutCommand);
		mainMenu.addCommand(exitCommand);
		
		Calendar date = Calendar.getInstance();
		date.setTime(new Date());
		// Calendar.MONTH counts from 0, so month runs from 1 to 12.
		int month = date.get(Calendar.MONTH) + 1;
		
		// For months 1, 2, 7, 8 and 12 the resource "/q" (months 7 and 8) or "/m" is scaled to the
		// canvas, drawn into the buffer with a white one-pixel border, and the player is shown
		// first; if the image fails, the player is still shown.
		if (month < 3 || month == 12 || month == 7 || month == 8) {
			try {
				player.overlayImage = Image.createImage("/" + (month == 7 || month == 8 ? "q" : "m"));
				player.overlayImage = scaleImage(player.overlayImage, player.getWidth(), player.getHeight());
				player.mode = 1;
				player.bufferGraphics.drawImage(player.overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				player.bufferGraphics.setColor(0xffffff);
				player.bufferGraphics.drawRect(0, 0, player.getWidth() - 1, player.getHeight() - 1);
			} catch (Exception e) {
			}
			
			show(player);
		} else
			show(mainMenu);
	}
	
	// nearest-neighbour resize; returns the image itself when it already has the requested size
	private static Image scaleImage(Image image, int width, int height) {
		int targetWidth = width;
		int targetHeight = height;
		
		// The clamp only affects the size of the pixel buffer and the loop; createRGBImage still
		// receives the requested width and height.
		if (targetWidth < 1)
			targetWidth = 1;
		if (targetHeight < 1)
			targetHeight = 1;
		
		// Compared against the requested size, not the clamped one.
		if (image.getWidth() == width && image.getHeight() == height)
			return image;
		
		int[] source = new int[image.getWidth() * image.getHeight()];
		image.getRGB(source, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		int sourceWidth = image.getWidth();
		int sourceHeight = image.getHeight();
		
		int[] scaled = new int[targetWidth * targetHeight];
		for (int y = 0; y < targetHeight; y++) {
			// Integer division picks the source row at or below the exact position, e.g. a 100-row
			// source scaled to 240 rows maps y=239 to row 239*100/240 = 99; columns are chosen the
			// same way.
			int sourceY = y * sourceHeight / targetHeight;
			for (int x = 0; x < targetWidth; x++)
				scaled[targetWidth * y + x] = source[sourceWidth * sourceY + x * sourceWidth / targetWidth];
		}
		
		return Image.createRGBImage(scaled, width, height, false);
	}
	
	/**
	 * Each item gets its own expanded line, so label and value pairs stack vertically.
	 */
	public static StringItem makeStringItem(String label, String text) {
		StringItem item = new StringItem(label, text);
		item.setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_2 | Item.LAYOUT_EXPAND);
		return item;
	}
	
	/**
	 * Shows an untitled form with strings[66]; because it has no title, Back from it returns to
	 * fileList.
	 */
	private void showLoadingScreen(String path, String file) {
		statusForm = new Form(null);
		StringItem item = new StringItem(strings[66], null);
		item.setLayout(StringItem.LAYOUT_CENTER | StringItem.LAYOUT_VCENTER);
		statusForm.append(item);
		show(statusForm);
		
		// State 0 means the pair in pendingFile is the next thing to load.
		nextState = 0;
		pendingFile = new String[] {path, file};
		scheduleTask(33);
	}
	
	/**
	 * Recursively collects .mp4, .3gp and .srt files as {folder, name} pairs into searchResults,
	 * which must already exist. An empty path means the top level, where every entry is scanned as
	 * its own root.
	 */
	final void scanDirectory(String path) {
		String root = path;
		Vector files = FileAccess.listFiles(path, false);
		
		if (path.equals("")) {
			for (int i = 0; i <= files.size() - 1; i++)
				scanDirectory((String) (files.elementAt(i)));
		} else {
			String file;
			for (int i = 0; i <= files.size() - 1; i++) {
				file = (String) (files.elementAt(i));
				String extension;
				
				try {
					// Takes the last four characters in lower case; names shorter than four
					// characters throw and get an empty extension.
					extension = file.substring(file.length() - 4).toLowerCase();
				} catch (Exception e) {
					extension = "";
				}
				
				// Entries ending in "/" are folders; the concatenation relies on path itself
				// ending in "/".
				if (file.endsWith("/"))
					scanDirectory(path + file);
				else if (extension.equals(".mp4") || extension.equals(".3gp") || extension.equals(".srt")) {
					searchResults.addElement(new String[] {path, file});
					// Replaces the third item of the search form built in handleMenuLabel for
					// strings[5], which is the result counter, so that form must be the current
					// statusForm.
					statusForm.set(2, new StringItem(strings[59], " " + searchResults.size()));
				}
			}
		}
	}
	
	/**
	 * Only the colour fields register this listener. It preselects the colorList entry whose name
	 * matches the field text exactly (case-sensitive, so "ff0000" matches nothing) and leaves the
	 * selection unchanged when nothing matches.
	 */
	public void commandAction(Command command, Item item) {
		if (!(item instanceof TextField))
			return;
		
		for (int i = 0; i < colorList.size(); i++) {
			if (((TextField) item).getString().equals(colorNames[i])) {
				colorList.setSelectedIndex(i, true);
				break;
			}
		}
		
		colorItem = item;
		show(colorList);
	}
	
	protected void pauseApp() {
	}

	protected void destroyApp(boolean arg0) {
	}
	
	/**
	 * Cancels any pending task and timer first, so at most one deferred task is outstanding; a
	 * fresh Timer is made each time.
	 */
	final synchronized void scheduleTask(int delay) {
		cancelTask();
		timer = new Timer();
		timerTask = new MenuTask(this);
		timer.schedule(timerTask, delay);
	}
	
	final synchronized void cancelTask() {
		try {
			// Both fields are null before the first schedule, and the catches absorb that.
			timerTask.cancel();
		} catch (Exception e) {
		}
		try {
			timer.cancel();
		} catch (Exception e) {
		}
		timerTask = null;
		timer = null;
	}

	/**
	 * Splits at the last '/' before the final character, so a trailing slash stays with the name:
	 * "a/b/c/" gives {"a/b/", "c/"}. With no earlier slash, such as "c/", it returns {"", ""}.
	 */
	private static String[] splitPath(String path) {
		for (int i = path.length() - 2; i >= 0; i--) {
			if (path.charAt(i) == '/')
				return new String[] {path.substring(0, i + 1), path.substring(i + 1)};
		}
		
		return new String[] {"", ""};
	}
	
	/**
	 * A titled list has its folder as the title, e.g. title "E:/Video/" and entry "a.mp4" give
	 * "E:/Video/a.mp4"; a title equal to strings[6] marks the top level and contributes nothing.
	 */
	final String getSelectedPath() {
		String title;
		
		// An untitled file list holds search results, so the path comes from searchResults by
		// index.
		if ((title = fileList.getTitle()) == null) {
			String[] parts = (String[]) searchResults.elementAt(fileList.getSelectedIndex());
			return parts[0] + parts[1];
		}
		
		if (title.equals(strings[6]))
			title = "";

		return title + fileList.getString(fileList.getSelectedIndex());
	}

    final void show(Displayable displayable) {
        // The listener is set on every screen shown, so all soft keys come back to commandAction.
        display.setCurrent(displayable);
        displayable.setCommandListener(this);
    }
	
	/**
	 * The Back command is checked first, and only the screens named in that branch react to it.
	 * Any other command falls through to checks on the screen or the command, whose order decides
	 * which branch handles OK. A screen not matched by any branch ignores the command.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command.equals(backCommand)) {
			if (displayable.equals(statusForm)) {
				String title;
				
				// The title tells which screen built the form: null for loading and search screens
				// (back to fileList), strings[112] for bookmark details (back to bookmarkActions),
				// anything else such as About goes to mainMenu.
				if ((title = statusForm.getTitle()) == null)
					show(fileList);
				else if (title.equals(strings[112]))
					show(bookmarkActions);
				else
					show(mainMenu);
				
				return;
			} else if (displayable.equals(bookmarkNameBox)) {
				show(bookmarkActions);
				return;
			} else if (displayable.equals(bookmarkActions)) {
				show(bookmarkList);
				return;
			} else if (displayable.equals(colorList)) {
				show(colorForm);
				return;
			} else if (displayable.equals(messageForm) || displayable.equals(encodingList) || displayable.equals(fileActionForm)) {
				show(fileList);
				// Leaving a file screen drops the delete form and its choice.
				fileActionForm = null;
				fileActionChoice = null;
				return;
			} else if (displayable.equals(languageList) || displayable.equals(folderBox) || displayable.equals(bookmarkList)) {
				show(mainMenu);
				return;
			} else if (displayable.equals(mainMenu) || displayable.equals(colorForm)) {
				show(player);
				return;
			} else if (displayable.equals(settingsForm)) {
				String title;
				
				// The title tells which screen built settingsForm; only the strings[20] display
				// settings form applies changes on Back.
				if ((title = settingsForm.getTitle()) == null) {
					show(player);
					return;
				} else if (title.equals(strings[38])) {
					show(mainMenu);
					return;
				} else if (title.equals(strings[33])) {
					show(player);
					return;
				} else if (title.equals(strings[20])) {
					// Display mode is 2 × the exclusive choice index, plus 1 when the first
					// checkbox is set: choice 2 with the box checked gives 5. handleMenuLabel
					// decodes it the opposite way.
					int value = 2 * ((ChoiceGroup) (settingsChoices[0])).getSelectedIndex();
					boolean[] flags = new boolean[1];
					settingsChoices[1].getSelectedFlags(flags);
					
					boolean wasFlipped = player.flipped;
					
					if (flags[0])
						value++;
					
					settingsChoices[2].getSelectedFlags(flags);
					player.flipped = flags[0];
					
					if (player.displayMode != value || wasFlipped != player.flipped) {
						// Position and volume are kept in fields before release, defaulting to -1
						// and 100 when the player cannot report them.
						volume = 100;
						mediaTime = -1;
						
						try {
							mediaTime = player.player.getMediaTime();
							volume = player.volumeControl.getLevel();
						} catch (Exception e) {
						}
						
						player.release();
					}
					
					show(player);
					
					// The new mode is assigned and saved only after the old player was released;
					// state 25 then reopens playback with the mode.
					if (player.displayMode != value || wasFlipped != player.flipped) {
						player.displayMode = value;
						
						syncSettings(false);
						
						player.setPlaying(0);
						player.showSplash();
						nextState = 25;
						scheduleTask(33);
					}
					return;
				}
			}
		} else if (displayable.equals(folderBox)) {
			photoDir = folderBox.getString();
			
			// A non-empty folder gets a trailing "/" unless it already ends in "/" or "\".
			if (!photoDir.endsWith("/") && !photoDir.endsWith("\\") && !photoDir.equals(""))
				photoDir += "/";
			
			syncSettings(false);
			show(mainMenu);
			return;
		} else if (displayable.equals(languageList)) {
			// The language id is read from the sorted entry at the selected position, not from the
			// position itself.
			languageId = Integer.parseInt(((String[]) languageEntries.elementAt(languageList.getSelectedIndex()))[0]);
			strings = LanguageLoader.loadStrings(languageId, this);

			try {
				// Only a file with at least 127 strings is accepted and saved. A shorter one
				// shows a report form and vibrates.
				if (strings.length >= 127) {
					syncSettings(false);
					buildUi();
					return;
				}
				
				Form f = new Form(null);
				f.append(makeStringItem("Name: ", ((String[]) languageEntries.elementAt(languageList.getSelectedIndex()))[1]));
				f.append(makeStringItem("Min. words: ", "127"));
				f.append(makeStringItem("Words: ", "" + strings.length));
				f.append(makeStringItem("Id: ", "" + languageId));
				// The file name letter is 'a' plus the id, e.g. id 2 gives "/lang/c".
				f.append(makeStringItem("Filename: ", "/lang/" + ((char) ('a' + languageId))));
				f.append(makeStringItem("Use UTF-8 BOM encoding", ""));
				show(f);
				
				display.vibrate(400);
			} catch (Exception e) {
				player.exit();
			}

			return;
		} else if (command.equals(infoCommand)) {
			settingsForm = new Form(strings[38]);
			
			// i runs 39, 41, ... 57, giving ten label and value pairs; the loop at 86 adds three
			// more.
			for (int i = 39; i <= 58; i += 2)
				settingsForm.append(makeStringItem(strings[i], " " + strings[i + 1]));
			
			settingsForm.append(makeStringItem(strings[64], " " + strings[65]));
			
			for (int i = 86; i <= 91; i += 2)
				settingsForm.append(makeStringItem(strings[i], " " + strings[i + 1]));
			
			if (!photoDir.equals(""))
				settingsForm.append(makeStringItem(strings[102], " " + strings[103] + " (" + photoDir + ")"));
			
			settingsForm.addCommand(backCommand);
			show(settingsForm);
			
			return;
		} else if (command.equals(languageCommand)) {
			// The list is built once; later opens only move the selection to the current language.
			if (languageEntries == null) {
				languageList = new List(strings[37], List.IMPLICIT);
				languageEntries = new Vector();
				// Id -49 loads the table of language names; the position of each name is its
				// language id, and the final entry is skipped.
				String[] langNames = LanguageLoader.loadStrings(-49, this);

				for (int i = 0; i < langNames.length - 1; i++)
					languageEntries.addElement(new String[] {"" + i, langNames[i]});
				
				languageEntries = FileAccess.sortNames(languageEntries);
				for (int i = 0; i < languageEntries.size(); i++) {
					languageList.append(((String[]) (languageEntries.elementAt(i)))[1], this.player.icons[7]);
					
					try {
						if (Integer.parseInt(((String[]) (languageEntries.elementAt(i)))[0]) == languageId)
							languageList.setSelectedIndex(i, true);
					} catch (Exception e) {
					}
				}
				
				languageList.addCommand(backCommand);
				languageList.addCommand(okCommand);
			} else {
				for (int i = 0; i < languageEntries.size(); i++) {
					try {
						if (Integer.parseInt(((String[]) (languageEntries.elementAt(i)))[0]) == languageId) {
							languageList.setSelectedIndex(i, true);
							break;
						}
					} catch (Exception e) {
					}
				}
			}
			
			show(languageList);
			return;
		} else if (displayable.equals(settingsForm)) {
			try {
				int[] values = new int[3];
				
				for (int i = 0; i <= values.length - 1; i++) {
					values[i] = Integer.parseInt(timeFields[i].getString());
				}
				
				if (!(values[0] >= 0 & values[1] >= 0 & values[2] >= 0 & values[1] < 60 & values[2] < 60)) {
					return;
				}
				
				long newTime = values[0] * 3600 + values[1] * 60 + values[2], mediaDuration = 0;
				try {
					mediaDuration = player.player.getDuration();
				} catch (Exception e) {
				}
				
				// Seconds × 1 000 000 gives microseconds, the unit of MMAPI media times: 0:01:30
				// becomes 90 000 000.
				newTime *= 1000000L;
				
				seek: {
					// If the duration could not be read it stays 0, so no seek happens.
					if (newTime < 0 | newTime >= mediaDuration)
						break seek;
					
					int v = 100;
					try {
						v = player.volumeControl.getLevel();
					} catch (Exception e) {
					}
					
					// play() restarts the media at the new time, so the earlier volume level is
					// restored afterwards.
					player.play(player.mediaUrl, newTime);
					try {
						player.volumeControl.setLevel(v);
					} catch (Exception e) {
					}
					
					show(player);
				}
			} catch (Exception e) {
			}
			
			return;
		} else if (displayable.equals(colorList)) {
			try {
				((TextField) colorItem).setString(colorNames[colorList.getSelectedIndex()]);
				show(colorForm);
			} catch (Exception e) {
			}
			return;
		} else if (displayable.equals(colorForm)) {
			try {
				// An empty colour field or a value parseHex rejects (-1) leaves the form open with
				// nothing applied.
				if (colorField.getString().length() > 0) {
					int newColor = SubtitlePlayer.parseHex(colorField.getString());
					if (newColor == -1) {
						return;
					}
					
					try {
						backgroundColor = Integer.parseInt(backgroundField.getString(), 16);
					} catch (Exception e) {
						backgroundColor = 0x0;
					}
					
					transparentBackground = transparentChoice.isSelected(0);
					player.colors[0] = newColor;
					player.colors[1] = SubtitlePlayer.toRgb(newColor);
				
					player.setFontSize(fontSizeChoice.getSelectedIndex() << 3);
					
					boolean[] flags = new boolean[1];
					showSubtitlesChoice.getSelectedFlags(flags);
					
					// Subtitles are switched only when the checkbox differs from the running
					// state, and starting needs loaded cue times.
					if (flags[0] != subtitlePlayer.running) {
						try {
							if (subtitlePlayer.running) {
								subtitlePlayer.stopTimer();
								player.setLines(null);
							} else {
								if (subtitlePlayer.times.size() > 0)
									subtitlePlayer.startTimer(1000, 100);
							}
						} catch (Exception e) {
						}
					}
					
					syncSettings(false);
					show(player);
				}
			} catch (Exception ignored) {
			}
			
			return;
		} else if (command.equals(exitCommand)) {
			player.exit();
			return;
		} else if (displayable.equals(encodingList)) {
			encodingIndex = encodingList.getSelectedIndex();
			// The last entry (strings[96]) is stored as -1; building the list maps -1 back to that
			// entry.
			if (encodingIndex == encodingList.size() - 1)
				encodingIndex = -1;
				
			syncSettings(false);
			
			nextState = 666; // subtitles
			// State 666 handles the selected subtitle file with the chosen encoding.
			messageForm = new Form("");
			messageForm.append(makeStringItem(strings[70], null));
			show(messageForm);

			scheduleTask(33);
			return;
		} else if (command.equals(aboutCommand)) {
			statusForm = new Form(strings[10]);
			String[][] items = new String[][] {
					{"M:VIDEO", " v1.20"},
					{strings[11], " Alex Sample"},
					{strings[12], " 000-000-000"}, 
					{strings[13], " app.example"},
					{strings[23], " " + strings[24]}, 
					{strings[25], " " + strings[26]}
			};

			for (int i = 0; i <= items.length - 1; i++) {
				// Entries whose label is empty are skipped.
				if (!items[i][0].equals(""))
					statusForm.append(makeStringItem(items[i][0], items[i][1]));
			}
			
			statusForm.addCommand(backCommand);
			show(statusForm);
			return;
		} else if (command.equals(folderCommand)) {
			folderBox = new TextBox(null, photoDir, 100, TextField.ANY);
			folderBox.addCommand(okCommand);
			folderBox.addCommand(backCommand);
			show(folderBox);
			return;
		} else if (displayable.equals(mainMenu)) {
			handleMenuLabel(mainMenu.getString(mainMenu.getSelectedIndex()));
			return;
		} else if (command.equals(closeCommand)) {
			syncSettings(false);
			show(mainMenu);
			return;
		}else if (command.equals(fileCommand)) {
			String path = getSelectedPath();
			// Only plain files get the delete form; folders and ".." entries are ignored.
			if (path.endsWith("/") == false && path.endsWith("/..") == false) {
				fileActionChoice = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE);
				fileActionChoice.append(strings[122], null);
				fileActionChoice.append(strings[123], null);
				// Index 0 deletes, so the form starts on the other option.
				fileActionChoice.setSelectedIndex(1, true);

				fileActionForm = new Form(VideoCanvas.baseName(path));
				fileActionForm.append(player.icons[2]);
				fileActionForm.append(makeStringItem(strings[121], ""));
				fileActionForm.append(fileActionChoice);
				show(fileActionForm);
				fileActionForm.addCommand(backCommand);
				fileActionForm.addCommand(okCommand);
				return;
			} else
				return;
		} else if (displayable.equals(fileActionForm)) {
			if (fileActionChoice.getSelectedIndex() == 0) {
				// After a delete the same folder is listed again through the loading screen, using
				// the list title as the folder.
				FileAccess.delete(getSelectedPath());
				String path = fileList.getTitle();
				showLoadingScreen(path, "");
			} else
				show(fileList);
			
			fileActionForm = null;
			fileActionChoice = null;
			
			return;
		} else if (displayable.equals(bookmarkList)) {
			// A first row with icons[13] is the entry that adds a bookmark for the current media,
			// keyed by its URL, named by its base name, with both times set to now.
			if (((bookmarkList.getImage(bookmarkList.getSelectedIndex()))).equals(this.player.icons[13])) {
				DelimitedRecord newBookmark = new DelimitedRecord();
				newBookmark.key = player.mediaUrl;
				newBookmark.value = VideoCanvas.baseName(player.mediaUrl);
				
				newBookmark.modifiedTime = newBookmark.accessTime = System.currentTimeMillis();
				try {
					// The playback position is kept in mediaTime and later used as the start
					// time when the bookmark is played.
					newBookmark.mediaTime = player.player.getMediaTime();
				} catch (Exception e) {
					newBookmark.mediaTime = -1;
				}
				
				// Saving appends the record and rebuilds the list.
				saveBookmarks(-1, newBookmark);
			} else {
				int index = getBookmarkIndex();

				bookmarkActions = new List(bookmarkList.getString(bookmarkList.getSelectedIndex()), List.IMPLICIT);
				
				// Updating the saved position is offered only for the bookmark of the media now
				// loaded, and playing only for bookmarks in state 0; details, rename and delete
				// are always offered.
				if (bookmarks[index].key.equals(player.mediaUrl))
					bookmarkActions.append(strings[111], this.player.icons[14]);
				
				if (bookmarks[index].state == 0)
					bookmarkActions.append(strings[110], this.player.icons[6]);
				
				for (int i = 112; i < 115; i++)
					bookmarkActions.append(strings[i], this.player.icons[6]);
				
				bookmarkActions.addCommand(okCommand);
				bookmarkActions.addCommand(backCommand);
				show(bookmarkActions);
			}
			
			return;
		} else if (displayable.equals(bookmarkActions)) {
			String text = bookmarkActions.getString(bookmarkActions.getSelectedIndex());
			int index = getBookmarkIndex();
			
			if (text.equals(strings[110])) {
				show(player);
				player.play(bookmarks[index].key, bookmarks[index].mediaTime);
			} else if (text.equals(strings[111])) {
				try {
					bookmarks[index].accessTime = System.currentTimeMillis();
					bookmarks[index].mediaTime = player.player.getMediaTime();
				} catch (Exception e) {
					bookmarks[index].mediaTime = -1;
				}
				
				// Saves all bookmarks unchanged except this one's new times, then rebuilds the
				// list.
				saveBookmarks(-1, null);
			} else if (text.equals(strings[112])) {
				statusForm = new Form(strings[112]);
				
				if (bookmarks[index].state == 1)
					statusForm.append(makeStringItem(strings[120], ""));
				
				statusForm.append(makeStringItem(strings[115], " " + bookmarks[index].value));
				statusForm.append(makeStringItem(strings[116], " " + bookmarks[index].key));
				statusForm.append(makeStringItem(strings[117], " " + player.formatTime(bookmarks[index].mediaTime)));
				statusForm.append(makeStringItem(strings[119], " " + player.formatDate(new Date(bookmarks[index].accessTime), 1)));
				statusForm.append(makeStringItem(strings[118], " " + player.formatDate(new Date(bookmarks[index].modifiedTime), 1)));
				statusForm.addCommand(backCommand);
				show(statusForm);
			} else if (text.equals(strings[113])) {
				try {
					bookmarkNameBox = new TextBox(null, bookmarks[index].value, 255, TextField.ANY);
				} catch (Exception e) {
					bookmarkNameBox = new TextBox(null, "", 255, TextField.ANY);
				}
				
				bookmarkNameBox.addCommand(okCommand);
				bookmarkNameBox.addCommand(backCommand);
				show(bookmarkNameBox);
			} else if (text.equals(strings[114]))
				saveBookmarks(index, null);
			
			return;
		} else if (displayable.equals(bookmarkNameBox)) {
			int index = getBookmarkIndex();
			
			bookmarks[index].accessTime = System.currentTimeMillis();
			bookmarks[index].value = bookmarkNameBox.getString();
			
			saveBookmarks(-1, null);
			return;
		} else if (displayable.equals(fileList)) {
			if (fileList.getSelectedIndex() > -1) {
				String path;
				
				open: {
					String title; 
					
					// Folders are listed, ".." goes to the parent found by splitPath, videos show
					// a splash and use state 1, ".srt" asks for an encoding, and ".sub" shows the
					// message strings[71].
					if ((path = getSelectedPath()).endsWith("/")) {
						showLoadingScreen(path, "");
						return;
					} else if (path.endsWith("/..")) {
						String[] components;
						
						// If the title has no parent split, the whole title becomes the file part
						// and the folder becomes "".
						if ((components = splitPath(fileList.getTitle()))[1].equals(""))
							components[1] = fileList.getTitle();
						
						showLoadingScreen(components[0], components[1]);
						return;
					} else if ((title = path.toUpperCase()).endsWith(".3GP") || title.endsWith(".MP4")) {
						show(player);
						player.showSplash();
						nextState = 1; // video
						scheduleTask(33);
						return;
					} else if (title.endsWith(".SRT")) {
						encodingList = new List(strings[93], List.IMPLICIT);
						
						// The seven encoding entries are strings 94, 95, 98 to 101 and then 96, so
						// the last position is the one stored as -1.
						for (int i = 94; i <= 95; i++)
							encodingList.append(strings[i], this.player.icons[11]);
						
						for (int i = 98; i <= 101; i++)
							encodingList.append(strings[i], this.player.icons[11]);
						
						encodingList.append(strings[96], this.player.icons[11]);
						
						try {
							if (encodingIndex != -1)
								encodingList.setSelectedIndex(encodingIndex, true);
							else
								encodingList.setSelectedIndex(encodingList.size() - 1, true);
						} catch (Exception e) {
						}
						
						encodingList.addCommand(backCommand);
						encodingList.addCommand(okCommand);
						show(encodingList);
						break open;
					} else if (title.endsWith(".SUB")) {
						messageForm = new Form("");
						messageForm.append(strings[71]);
						messageForm.addCommand(backCommand);
						show(messageForm);
						break open;
					}
				}
				
				return;	
			}
		} 
	}
	
	/**
	 * List rows are shifted down by one when the add row is present, so the index is corrected to
	 * the bookmarks array.
	 */
	private int getBookmarkIndex() {
		int index = bookmarkList.getSelectedIndex();

		if ((bookmarkList.getImage(0)).equals(player.icons[13]))
			index--;
		
		return index;
	}
	
	/**
	 * Rewrites the whole "book" store with every record except prevBookmarkIndex (-1 keeps all),
	 * plus newBookmark if given, then clears the cache so the list is rebuilt from the store and
	 * sorted again.
	 */
	private void saveBookmarks(int prevBookmarkIndex, DelimitedRecord newBookmark) {
		Vector temp = new Vector();
		for (int i = 0; i < bookmarks.length; i++) {
			if (i != prevBookmarkIndex)
				temp.addElement(bookmarks[i].toString());
		}
		
		if (newBookmark != null)
			temp.addElement(newBookmark.toString());
		
		RecordStoreHelper.saveStrings("book", temp);
		bookmarks = null; // forces a reload from the record store
		handleMenuLabel(strings[108]);
	}
	
	/**
	 * Dispatches on label text, so it serves both main menu picks and direct calls such as
	 * strings[108] and "~1".
	 */
	final void handleMenuLabel(String command) {
		if (command.equals(strings[4])) {
			showLoadingScreen(lastFolder, "");
		} else if (command.equals(strings[108])) {
			if (bookmarks == null) {
				Vector loadedBookmarks = RecordStoreHelper.loadStrings("book"); 
				bookmarks = new DelimitedRecord[loadedBookmarks.size()];
				
				for (int i = 0; i < loadedBookmarks.size(); i++)
					bookmarks[i] = new DelimitedRecord((String) loadedBookmarks.elementAt(i), true);
				
				// Selection sort by name; compareNames returning 1 means the first name sorts
				// after the second.
				for (int i = 0; i < bookmarks.length; i++) {
					int min = i;
					
					for (int j = i + 1; j < bookmarks.length; j++) {
						if (FileAccess.compareNames(bookmarks[min].value, bookmarks[j].value) == 1) {
							min = j;
						}
					}
					
					if (min != i) {
						DelimitedRecord tmp = bookmarks[i];
						bookmarks[i] = bookmarks[min];
						bookmarks[min] = tmp;
					}
				}
			}
			
			int currentSelectedIndex = -1;
			
			bookmarkList = new List(strings[108], List.IMPLICIT);
			
			// With media loaded, an existing bookmark for its URL is preselected; otherwise the
			// add row goes on top, and since no selection is made in that case the array index
			// needs no offset.
			if (!player.mediaUrl.equals("")) {
				for (int i = 0; i < bookmarks.length; i++) {
					if (bookmarks[i].key.equals(player.mediaUrl)) {
						currentSelectedIndex = i;
						break;
					}
				}

				if (currentSelectedIndex == -1)
					bookmarkList.append(strings[109], this.player.icons[13]);
			}

			for (int i = 0; i < bookmarks.length; i++)
				bookmarkList.append(bookmarks[i].value, this.player.icons[bookmarks[i].state == 0 ? 5 : 12]);

			if (currentSelectedIndex > -1)
				bookmarkList.setSelectedIndex(currentSelectedIndex, true); 
			
			bookmarkList.addCommand(okCommand);
			bookmarkList.addCommand(backCommand);
			
			show(bookmarkList);
		} else if (command.equals(strings[3])) {
			show(player);
			player.setPlaying(1);
		} else if (command.equals(strings[5])) {
			statusForm = new Form(null);
			// The search form has three items; scanDirectory overwrites the third, the counter.
			ImageItem item = new ImageItem("", this.player.icons[1], ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, "");
			statusForm.append(item);
			statusForm.append(makeStringItem(strings[9], null));
			statusForm.append(makeStringItem(strings[59], " 0"));
			show(statusForm);

			// State 10 runs the file search.
			nextState = 10; // list files
			scheduleTask(33);
		} else if (command.equals("~1")) {
			settingsForm = new Form(strings[20]);
			settingsChoices = new ChoiceGroup[3];
			
			settingsChoices[0] = new ChoiceGroup(strings[15], ChoiceGroup.EXCLUSIVE);
			settingsChoices[0].append(strings[16], null);
			settingsChoices[0].append(strings[17], null);
			settingsChoices[0].append(strings[21], null);
			settingsChoices[0].append(strings[22], null);
			settingsChoices[1] = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
			settingsChoices[1].append(strings[18], null);
			
			settingsChoices[2] = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
			settingsChoices[2].append(strings[63], null);
			
			try {
				settingsForm.append(makeStringItem(strings[19], " " + player.videoControl.getSourceWidth() + "x" + player.videoControl.getSourceHeight()));
			} catch (Exception e) {
			}
			
			for (int i = 0; i <= settingsChoices.length - 1; i++)
				settingsForm.append(settingsChoices[i]);
			
			// An odd mode sets the checkbox and is rounded down; half of it is the exclusive
			// choice, e.g. 5 gives the checkbox and choice 2.
			int state = player.displayMode;
			if (state % 2 != 0) {
				settingsChoices[1].setSelectedIndex(0, true);
				state--;
			}
			
			try {
				settingsChoices[0].setSelectedIndex(state / 2, true);
			} catch (Exception e) {
			}
			
			settingsChoices[2].setSelectedIndex(0, player.flipped);
			settingsForm.addCommand(backCommand);
			show(settingsForm);
		}
	}
	
	private ChoiceGroup settingsChoices[];
	Form settingsForm;
	VideoCanvas player;
	
	private TextBox folderBox;
	
	private List languageList;
	/**
	 * {folder, name} pairs from scanDirectory that back the untitled fileList by index.
	 */
	Vector searchResults;
	/**
	 * Volume and position kept here before the player is released for a display change.
	 */
	int volume;
	long mediaTime;
	
	/**
	 * Cached bookmark records sorted by name; null means reload from the store on next use.
	 */
	private DelimitedRecord bookmarks[];
}
