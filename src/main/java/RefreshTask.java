import java.util.TimerTask;

/**
 * this timer task tells its owner to update the subtitle
 */
final class RefreshTask extends TimerTask {

    /**
     * who created this object
     */
    private final SubtitlePlayer owner;

    /**
     * tells the owner to update its subtitle
     */
    public final void run() {
        // Runs on the Timer's own thread, not on the thread that scheduled it.
        owner.updateSubtitle();
    }

    /**
     * @param creator the owner of this object
     */
    RefreshTask(SubtitlePlayer creator) {
        this.owner = creator;
    }

}
