/*
 * Callbacks for a GPSTracker starting or stopping, and for each new location.
 */
package com.obvitix.transitiadriver;

import android.location.Location;

public interface GPSEventListener {
    public void onGpsStart(GPSTracker gps);
    public void onGpsStop(GPSTracker gps);
    public void onLocationUpdate(Location location);
}
