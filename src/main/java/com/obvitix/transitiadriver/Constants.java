/*
 * Holds the shared-preference file name and the key strings used across the app, plus a few
 * default values. Keys such as PRESS_START, INTERRUPT and CLEAR_SECOND_ACCESS name boolean flags
 * in the PREFS_NAME file, which different screens read and reset.
 */
package com.obvitix.transitiadriver;

import android.graphics.Bitmap;

public class Constants {

    public static final String PREFS_NAME = "TransitiaDriver";
    public static final String ACCESS_CODE = "accessCode";
    public static final String ACCESS_OWNER = "accessOwner";
    public static final String STATION_VERSION = "stationVersion";
    public static final String LINE_INFO_VERSION = "lineNoInfoVersion";
    public static final String DEFAULT_VERSION = "0.0.0";
    public static final String CURRENT_FRAGMENT = "currentFragment";
    public static final String PRESS_START = "pressedStart";
    public static final String PRESS_STOP = "pressedStop";
    public static final String STATUS = "status";
    public static final String INTERRUPT = "interrupt";
    public static final String HASLOCATION = "isLocation";
    public static final String CLEAR_ACCESS = "clearAccess";
    public static final String ONLINE = "online";
    public static final String FORCE_SENDEVENT = "appTerminate";
    public static final String GPS_CURRENT_STATE = "gpsCurrentState";
    public static final String GPS_PERMANENT_STATE = "gpsPermanentState";
    public static final String CLEAR_SECOND_ACCESS = "clearSecondAccess";
    public static final String VIBRATE_STATUS = "notiVibrate";
    public static final String NOTI_STATUS = "notiStatus";
    public static final String FB_ID_NAME = "fbId";
    public static final String FB_NAME = "fbName";
    /**
     * Not final, so this image can be assigned at run time; it stays null until then.
     */
    public static Bitmap DEFAULT_IMG = null;
    public static final String NULL = "null";

}
