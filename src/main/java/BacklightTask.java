import com.nokia.mid.ui.DeviceControl;

import java.util.TimerTask;

// Keeps the display backlight on while video plays
final class BacklightTask
    extends TimerTask
{
    // Video canvas whose playback state is checked
    private final VideoPlayer canvas;

    // Creates element that keeps the backlight on
    BacklightTask(VideoPlayer canvas) {
        // Keeps the canvas so that each run can read its current playback state.
        this.canvas=canvas;
    }

    // Sets the backlight to full brightness
    public final void run() {
        // Only while the video is playing
        if (canvas.stopped == false)
            DeviceControl.setLights(0,100);
    }
}
