package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Stand-in for the JSR-135 FramePositioningControl, which MicroEmulator does not have: only the
 * member that the player screen calls.
 */
public interface FramePositioningControl extends Control {

    int mapTimeToFrame(long mediaTime);
}
