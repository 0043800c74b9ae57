package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Stand-in for the JSR-135 MetaDataControl, which MicroEmulator does not have: only the members
 * that the player screen calls.
 */
public interface MetaDataControl extends Control {

    String[] getKeys();

    String getKeyValue(String key);
}
