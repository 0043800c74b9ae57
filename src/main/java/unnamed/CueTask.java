package unnamed;

import java.util.TimerTask;

/**
 * Task type for querying the current <code>SubtitleTrack</code>.
 * <p>
 * This task is started and canceled by the <code>SubtitleTrack</code> class.
 * @see SubtitleTrack
 */
final class CueTask extends TimerTask {

	private final SubtitleTrack track;

    CueTask(SubtitleTrack in) {
    	track = in;
    }

	/**
	 * Runs on the Timer thread; updateCue is synchronized, so it cannot overlap parse or stop.
	 */
	public final void run() {
		track.updateCue();
	}

}
