/*
 * Timer task that, on each run while the owning canvas is not paused, calls
 * DeviceControl.setLights(0, 100).
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.TimerTask;

final class LightOffTask extends TimerTask {

    private final VideoCanvas owner;

    public final void run() {
        if (!this.owner.paused) {
            DeviceControl.setLights(0, 100);
        }

    }

    LightOffTask(VideoCanvas owner) {
        this.owner = owner;
    }
}
