/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DeviceControl, a phone's device API that no
 * registry serves. It has no backlight to drive: it prints the light number and level it is given,
 * so a run shows what the timer asks of the backlight.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
        System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
    }
}
