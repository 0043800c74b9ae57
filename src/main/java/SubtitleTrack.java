/*
 * Reads subtitle entries in the SRT layout from a stream into two parallel vectors, start/end
 * times in timestamps and decoded text lines in subtitleTexts, both at the same index per entry.
 * After parse fills them it starts a timer, which calls updateCurrentLine every 100 ms after a one
 * second delay. Each tick compares the player's media time with the entries and passes the
 * matching lines to the player, or null to blank them. currentIndex records the entry last shown.
 */
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class SubtitleTrack {

	Timer timer;
	TimerTask timerTask;
	CharMap decoder;
	int nextIndex;
	Vector subtitleTexts;
	Vector timestamps;
	int currentIndex;
	boolean running = false;
	start player;


	public SubtitleTrack (start player) {
		this.nextIndex = 0;
		this.currentIndex = -1;
		this.player = player;
		reset();
	}

	/**
	 * Media time is compared with times stored as milliseconds times 1000. newIndex stays -1 when
	 * no entry covers the time.
	 */
	final synchronized void updateCurrentLine() {
		try {
			long mediaTime = player.player.player.getMediaTime();
			long[] currentLine =  null;
			int newIndex = -1;

			// If playback went back before the current entry's start, blank it and rescan from the
			// first entry instead of moving forward.
			if ( currentIndex > -1 ) {
				currentLine = (long[])timestamps.elementAt(currentIndex);
				if ( currentLine[0] > mediaTime ) {
					 currentIndex = -1;
					 player.player.setLines(null);
				}
			}
			// The scan starts at the shown entry, so normal playback does not rescan earlier
			// entries. After a rewind, currentIndex is -1 and the scan starts at 0.
			for (int i = Math.max(0, currentIndex); i <= timestamps.size()-1; i++) {
				currentLine = (long[])timestamps.elementAt(i);
				if (currentLine[0] <= mediaTime) {
					 if (currentLine[1] >= mediaTime) {
						  newIndex = i;
						  break;
					 } else {
						  // Between entries, clear the shown text once the next entry has not yet
						  // begun, and after the last entry.
						  try {
								// Example: entries at 1000–2000 and 3000–4000 with media time
								// 2500. Entry 0 has ended, and entry 1 starts at 3000, which is
								// after 2500. So the text is cleared and newIndex stays -1.
								if ( i + 1 == timestamps.size() || ((long[])timestamps.elementAt(i + 1))[0] > mediaTime ) {
									 if ( player.player.lines != null )
										  player.player.setLines(null);
									 break;
								}
						  } catch (Exception ex) {}
					 }
				}
			}
			// Calls setLines only when a different entry becomes active, or the active one was
			// blanked, not on every tick.
			if ((currentIndex != newIndex | player.player.lines == null) & (newIndex > -1)) {
				showLine(newIndex);
			}		
		} catch (Exception ex) {
		}
	}

	private synchronized void showLine(int index ) {
		try {
			String[] lines = (String[])subtitleTexts.elementAt(index);
			currentIndex = index;
			player.player.setLines(lines);
			timestamps.elementAt(index);
		} catch (Exception ex) {}

	}

	/**
	 * Stops the timer before swapping in new vectors, so no tick runs against a track that is
	 * being replaced.
	 */
	final void reset() {
		stopTimer();

		this.nextIndex = 0;
		this.decoder = null;
		this.timestamps = null;
		this.subtitleTexts = null;

		this.timestamps = new Vector();
		this.subtitleTexts = new Vector();
		this.currentIndex = -1;
	}

	/**
	 * Returns -1 on success and 2 if an exception escapes parsing. The decoder is chosen from the
	 * player's encodingIndex.
	 */
	final synchronized int parse (InputStream in) {

		reset();
		if (this.player.encodingIndex > -1)
				this.decoder = new CharMap(this.player.encodingIndex,this.player);
			else
				this.decoder = new CharMap();

		Vector textBlocks = new Vector();
		Vector timingLines = new Vector();
		String str = "";
		// Starting at 1 means an index line of 0 is skipped. Later, after entry 5, a line reading
		// 3 is ignored and parsing stays in mode 0.
		this.nextIndex = 1;
		int read = 0;
		int mode = 0;
		String newline = "\r\n";

		try {
			// mode 0: expecting the index line, 1: the timing line, 2: text up to a blank line
			while (read != -1) {
				read = in.read();
				// Lines end only on "\r\n". A text block keeps all its lines until a blank line
				// ends it.
				str += read == -1 ? newline + newline : "" + (char)read;

				if (str.endsWith(newline)) {
					if (mode == 0) {
						// An index line counts only if it is not below the next expected number,
						// so a gap is passed over; anything else is skipped. The end of the
						// stream ends the last entry.
						try {
							int number = Integer.parseInt(str.trim());
							if (number >= this.nextIndex) {
								this.nextIndex = number + 1;
								mode = 1;
							}
						} catch (Exception ex) {}
						str = "";
					} else if (mode == 1) {
							timingLines.addElement(str);
							str = "";
							mode = 2;
					} else if ((mode == 2) && (str.endsWith(newline + newline))) {
							textBlocks.addElement(str);
							str = "";
							mode = 0;
					}
				}
			}

			this.timestamps = new Vector();
			String[] theSubtitle = new String[2];

			// Timing lines and text blocks are paired by position, up to the shorter list.
			for(int i = 0; i <= Math.min(textBlocks.size(), timingLines.size()) - 1; i++) {

				theSubtitle[1] = ((String)textBlocks.elementAt(i));
				theSubtitle[0] = ((String)timingLines.elementAt(i));

				long[] times = new long[2];
				// For "00:01:02,500 --> 00:01:04,000", characters 0–11 give the start and 17–28
				// give the end. The start parses to 62500 ms, which is stored as 62500000.
				times[0] = (parseTime(theSubtitle[0].substring(0, 12)) * 1000L);
				times[1] = (parseTime(theSubtitle[0].substring(17, 29)) * 1000L);
				timestamps.addElement(times);

				// Drops the "\r\n\r\n" that closed the block.
				theSubtitle[1] = theSubtitle[1].substring(0, theSubtitle[1].length() - 4);

				theSubtitle[1] = this.decoder.translate(theSubtitle[1]);

				String[] tempSubtitle = splitLines(theSubtitle[1]);
				subtitleTexts.addElement(tempSubtitle);
			}

			startTimer(1000,100);
			return -1;
		} catch (Exception ex) {
			System.out.println(""+ex);
			return 2;
		}
	}

	/**
	 * Splits on "\r\n" and drops empty lines. Text after the last newline is kept as a final line.
	 */
	private static String[] splitLines(String line) {
		Vector lines = new Vector();
		String buffer = "";
		String newline = "\r\n";
		for(int i = 0; i <= line.length() - 1; i++) {
			buffer += line.charAt(i);
			if (buffer.endsWith(newline)) {
				String tempLine = buffer.substring(0, buffer.length() - 2);
				if (!tempLine.equals("")) {
					lines.addElement(tempLine);
				}
				buffer = "";
			}
		}
		if (buffer != "") {
			lines.addElement(buffer);
		}
		String[] result = new String[lines.size()];
		for(int n = 0; n <= lines.size() - 1; n++) {
			result[n] = ((String)lines.elementAt(n));
		}
		return result;
	}

	/**
	 * Parses "HH:MM:SS,mmm" into milliseconds. If a field fails to parse, the sum built so far is
	 * returned.
	 */
	private static long parseTime(String input) {
		long time = 0L;
		try {
			time += Integer.parseInt(input.substring(0, 2)) * 60 * 60;
			time += Integer.parseInt(input.substring(3, 5)) * 60;
			time += Integer.parseInt(input.substring(6, 8));
			time *= 1000L;
			time += Integer.parseInt(input.substring(9));
		} catch (Exception ex) {}
		return time;			
	}

	/**
	 * Any running timer is stopped first, so only one task polls the player.
	 */
	final synchronized void startTimer(int delay, int period) {
		stopTimer();
		running = true;
		timer = new Timer();
		timerTask = new TimerTask() {
			public void run() {
				updateCurrentLine();
			}
		};
		timer.schedule(timerTask, delay, period);
	}

	/**
	 * Before any timer exists, as on the reset called from the constructor, both cancel calls meet
	 * null fields. The catch blocks absorb the exceptions this raises.
	 */
	final synchronized void stopTimer() {
		this.running = false;
		try {
			timerTask.cancel();
		} catch (Exception ex) {}
		try {
			timer.cancel();
		} catch (Exception ex) {}
		timerTask = null;
		timer = null;
	}
}
