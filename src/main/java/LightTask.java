/*
 * Timer task that turns the device backlight fully on whenever its screen's playback is unpaused.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.TimerTask;

final class LightTask extends TimerTask {
 private final MediaScreen owner;
 LightTask(MediaScreen owner) {this.owner=owner;}
 public final void run(){
  if(!this.owner.paused) DeviceControl.setLights(0, 100);
 }
 
 
}
