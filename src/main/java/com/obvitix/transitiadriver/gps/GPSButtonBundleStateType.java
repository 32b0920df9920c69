/*
 * Holds three shared GPSButtonBundleState presets; equals on that class compares only the three
 * flags, so any state with matching flags equals its preset.
 */
package com.obvitix.transitiadriver.gps;

public class GPSButtonBundleStateType {

    public static final GPSButtonBundleState START_BACK =
            new GPSButtonBundleState("Start and Back Enable",
                    true, false, true);

    public static final GPSButtonBundleState STOP =
            new GPSButtonBundleState("Stop Enable",
                    false, true, false);

    public static final GPSButtonBundleState BACK =
            new GPSButtonBundleState("Back Enable",
                    false, false, true);

}
