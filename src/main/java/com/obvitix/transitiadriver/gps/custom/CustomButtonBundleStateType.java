/*
 * Three shared button-bundle presets, each a display label plus three flags whose meaning and
 * order come from the GPSButtonBundleState constructor.
 */
package com.obvitix.transitiadriver.gps.custom;

import com.obvitix.transitiadriver.gps.GPSButtonBundleState;

public class CustomButtonBundleStateType {
    public static final GPSButtonBundleState START_BACK = new GPSButtonBundleState("Start and Back Enable", true, false, true);
    public static final GPSButtonBundleState STOP = new GPSButtonBundleState("Stop Enable", false, true, false);
    public static final GPSButtonBundleState BACK = new GPSButtonBundleState("Back Enable", false, false, true);
}
