/*
 * Int codes for GPS error stages, grouped by an IntDef annotation; with SOURCE retention the
 * annotation only lets lint flag other ints passed to annotated parameters, with no runtime check.
 */
package com.obvitix.transitiadriver.gps;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class GPSErrorStage {

    public static final int ERROR_STAGE_UNDEFINED = 0;
    public static final int ERROR_STAGE_TIMEOUT = 1;
    public static final int ERROR_STAGE_CONNECTING_CANCEL = 2;

    @IntDef({
            ERROR_STAGE_UNDEFINED,
            ERROR_STAGE_TIMEOUT,
            ERROR_STAGE_CONNECTING_CANCEL
    })

    @Retention(RetentionPolicy.SOURCE)
    public @interface GPSErrorStages {}
}
