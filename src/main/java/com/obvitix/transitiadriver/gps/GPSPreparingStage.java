/*
 * Int codes for the GPS preparing stages, grouped by the GPSPreparingStages IntDef so lint can
 * flag other values passed to annotated parameters such as GPSState.setCurrentPreparingStage.
 */
package com.obvitix.transitiadriver.gps;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class GPSPreparingStage {

    public static final int PREPARING_STAGE_INITIALIZE = -1;
    public static final int PREPARING_STAGE_READY = 0;
    public static final int PREPARING_STAGE_CONNECTING = 1;
    /**
     * GPSState uses this value when a constructor is given no preparing stage.
     */
    public static final int PREPARING_STAGE_DONE = 2;
    public static final int PREPARING_STAGE_END = -2;

    @IntDef({
            PREPARING_STAGE_INITIALIZE,
            PREPARING_STAGE_READY,
            PREPARING_STAGE_CONNECTING,
            PREPARING_STAGE_DONE,
            PREPARING_STAGE_END
    })

    @Retention(RetentionPolicy.SOURCE)
    public @interface GPSPreparingStages {}
}
