/*
 * Collapses the two GPS flags, on process and on interrupt, into one int code that GPSState stores
 * and compares.
 */
package com.obvitix.transitiadriver.gps;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class GPSPrimaryState {

    public static final int PRIMARY_STATE_NONE = 0;
    public static final int PRIMARY_STATE_IS_ON_PROCESS = 1;
    public static final int PRIMARY_STATE_IS_ON_INTERRUPT = 2;
    public static final int PRIMARY_STATE_IS_ON_PROCESS_INTERRUPT = 3;

    @IntDef({
            PRIMARY_STATE_NONE,
            PRIMARY_STATE_IS_ON_PROCESS,
            PRIMARY_STATE_IS_ON_INTERRUPT,
            PRIMARY_STATE_IS_ON_PROCESS_INTERRUPT
    })

    @Retention(RetentionPolicy.SOURCE)
    public @interface GPSPrimaryStates {}

    /**
     * Each input combination maps to one code: neither gives 0, process only 1, interrupt only 2,
     * both 3, so the code equals 1 for process plus 2 for interrupt; for example (true, true)
     * gives 1 + 2 = 3.
     */
    public static int syncPrimaryState(boolean isOnProcess, boolean isOnInterrupt) {
        int primaryState = PRIMARY_STATE_NONE;
        if (isOnProcess && isOnInterrupt)
            primaryState = PRIMARY_STATE_IS_ON_PROCESS_INTERRUPT;
        else if (isOnProcess)
            primaryState = PRIMARY_STATE_IS_ON_PROCESS;
        else if (isOnInterrupt)
            primaryState = PRIMARY_STATE_IS_ON_INTERRUPT;
        return primaryState;
    }
}
