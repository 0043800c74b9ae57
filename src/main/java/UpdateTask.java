import java.util.TimerTask;

final class UpdateTask extends TimerTask{

    private final SubtitlePlayer owner;

    UpdateTask(SubtitlePlayer p){
        owner = p;
    }

    /**
     * Each tick takes the player's lock through the synchronized updateSubtitle.
     */
    public final void run(){
        owner.updateSubtitle();
    }

}
