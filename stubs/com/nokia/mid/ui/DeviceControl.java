// Stand-in for the Nokia UI API (a device API that no registry serves): no backlight here.
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int light, int level) {
    }
}
