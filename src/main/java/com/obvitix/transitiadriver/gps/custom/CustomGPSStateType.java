/*
 * Defines the integer state codes from -2 to 7 and maps each one to a single shared CustomGPSState
 * preset that carries its flags, stages and button preset. The map is built once in a static block
 * and wrapped as unmodifiable. getGPSState looks a code up and returns null for any code without
 * an entry.
 */
package com.obvitix.transitiadriver.gps.custom;

import com.obvitix.transitiadriver.gps.GPSErrorStage;
import com.obvitix.transitiadriver.gps.GPSPreparingStage;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CustomGPSStateType {

    /**
     * These share the values 0 and 1 with READY_STATE and CONNECTING_STATE, so a bare int does not
     * show which set it came from.
     */
    public static final int HAS_GPS = 0;
    public static final int NO_GPS = 1;

    /* Permanent states */
    public static final int END_STATE = -2;
    public static final int INITIALIZE_STATE = -1;
    public static final int READY_STATE = 0;
    public static final int CONNECTING_STATE = 1;
    public static final int DONE_STATE = 2;

    /* Primary states */
    public static final int ONLINE_STATE = 3;
    public static final int ERROR_UNDEFINED_STATE = 4;
    public static final int ERROR_TIMEOUT_STATE = 5;
    public static final int ERROR_CANCEL_STATE = 6;
    public static final int RECONNECTING_STATE = 7;

    /**
     * Differs from DONE_GPS_STATE only in its name.
     */
    private static final CustomGPSState END_GPS_STATE = new CustomGPSState(
            "End",
            false,
            false,
            GPSPreparingStage.PREPARING_STAGE_DONE,
            GPSErrorStage.ERROR_STAGE_UNDEFINED,
            CustomButtonBundleStateType.BACK

    );

    private static final CustomGPSState INITIALIZE_GPS_STATE = new CustomGPSState(
            "Initialize",
            false,
            false,
            GPSPreparingStage.PREPARING_STAGE_INITIALIZE,
            GPSErrorStage.ERROR_STAGE_UNDEFINED,
            CustomButtonBundleStateType.BACK

    );

    /**
     * Of the five preparing presets, only Ready gets the START_BACK buttons.
     */
    private static final CustomGPSState READY_GPS_STATE = new CustomGPSState(
            "Ready",
            false,
            false,
            GPSPreparingStage.PREPARING_STAGE_READY,
            GPSErrorStage.ERROR_STAGE_UNDEFINED,
            CustomButtonBundleStateType.START_BACK

    );

    private static final CustomGPSState CONNECTING_GPS_STATE = new CustomGPSState(
            "Connecting",
            false,
            false,
            GPSPreparingStage.PREPARING_STAGE_CONNECTING,
            GPSErrorStage.ERROR_STAGE_UNDEFINED,
            CustomButtonBundleStateType.STOP

    );

    private static final CustomGPSState DONE_GPS_STATE = new CustomGPSState(
            "Done",
            false,
            false,
            GPSPreparingStage.PREPARING_STAGE_DONE,
            GPSErrorStage.ERROR_STAGE_UNDEFINED,
            CustomButtonBundleStateType.BACK

    );

    /**
     * Uses the shorter constructor, so its preparing and error stages are whatever GPSState's
     * three-argument constructor sets.
     */
    private static final CustomGPSState ONLINE_GPS_STATE = new CustomGPSState(
            "Online",
            true,
            false,
            CustomButtonBundleStateType.STOP

    );

    /**
     * The three error presets share the flags false and true and PREPARING_STAGE_DONE, and differ
     * in error stage. Only the undefined error leaves start disabled and keeps BACK.
     */
    private static final CustomGPSState ERROR_UNDEFINED_GPS_STATE = new CustomGPSState(
            "Error (Undefined)",
            false,
            true,
            GPSPreparingStage.PREPARING_STAGE_DONE,
            GPSErrorStage.ERROR_STAGE_UNDEFINED,
            CustomButtonBundleStateType.BACK

    );

    private static final CustomGPSState ERROR_TIMEOUT_GPS_STATE = new CustomGPSState(
            "Error (Timeout)",
            false,
            true,
            GPSPreparingStage.PREPARING_STAGE_DONE,
            GPSErrorStage.ERROR_STAGE_TIMEOUT,
            CustomButtonBundleStateType.START_BACK

    );

    private static final CustomGPSState ERROR_CANCEL_GPS_STATE = new CustomGPSState(
            "Error (Cancel)",
            false,
            true,
            GPSPreparingStage.PREPARING_STAGE_DONE,
            GPSErrorStage.ERROR_STAGE_CONNECTING_CANCEL,
            CustomButtonBundleStateType.START_BACK

    );

    /**
     * Both flags are set here, unlike every other preset.
     */
    private static final CustomGPSState RECONNECTING_GPS_STATE = new CustomGPSState(
            "Reconnecting",
            true,
            true,
            CustomButtonBundleStateType.STOP

    );

    /**
     * This is a read-only view, so put or remove throws UnsupportedOperationException. The values
     * are still the shared preset objects, so their setters change them for every caller.
     */
    public static final Map<Integer, CustomGPSState> gpsTypeMap;

    static {
        // Integer keys are autoboxed, and every code from -2 to 7 gets exactly one entry.
        Map<Integer, CustomGPSState> aMap = new HashMap<>();

        //Permanent
        aMap.put(INITIALIZE_STATE, INITIALIZE_GPS_STATE);
        aMap.put(END_STATE, END_GPS_STATE);
        aMap.put(READY_STATE, READY_GPS_STATE);
        aMap.put(CONNECTING_STATE, CONNECTING_GPS_STATE);
        aMap.put(DONE_STATE, DONE_GPS_STATE);


        //Primary
        aMap.put(ONLINE_STATE, ONLINE_GPS_STATE);
        aMap.put(ERROR_UNDEFINED_STATE, ERROR_UNDEFINED_GPS_STATE);
        aMap.put(ERROR_TIMEOUT_STATE, ERROR_TIMEOUT_GPS_STATE);
        aMap.put(ERROR_CANCEL_STATE, ERROR_CANCEL_GPS_STATE);
        aMap.put(RECONNECTING_STATE, RECONNECTING_GPS_STATE);

        gpsTypeMap = Collections.unmodifiableMap(aMap);
    }

    /**
     * For example, getGPSState(-2) returns the End preset and getGPSState(8) returns null.
     */
    public static CustomGPSState getGPSState(int state) {
        return gpsTypeMap.get(state);
    }

    /**
     * SOURCE retention drops these markers at compile time, so reflection never sees them.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CustomGPSStateTypes {}

    @Retention(RetentionPolicy.SOURCE)
    public @interface CustomGPSPermanentStateTypes {}
}
