package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The emulator has no
 * backlight, so this only keeps the level that was last asked for each light.
 */
public class DeviceControl {

    private static final int[] levels = new int[8];

    public static void setLights(int num, int level) {
        levels[num] = level;
    }
}
