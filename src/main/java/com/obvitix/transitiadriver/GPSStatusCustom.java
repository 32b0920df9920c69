/*
 * Receives GPS engine status events and location fixes from a LocationManager, stores the latest
 * location with its receipt time, rebuilds a per-satellite table on each satellite-status event
 * and derives an integer fix state from them. Engine start and stop, and provider enable and
 * disable, are passed to a GPSEventListener as onGpsStart or onGpsStop with a newly built
 * GPSTracker. Each non-null location goes to onLocationUpdate. The default listener has empty
 * methods until setGpsEventListener replaces it. The fix state depends on both registrations, the
 * status listener and location updates, since only onLocationChanged sets the receipt time that
 * the satellite-status branch compares against.
 */
package com.obvitix.transitiadriver;

import android.app.AlertDialog;
import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.maps.model.LatLng;

import java.util.Iterator;

import timber.log.Timber;

/**
 * Bridges GPS engine events and location fixes to a GPSEventListener, keeping the satellite table
 * and a numeric fix state in gpsFixState.
 */
public class GPSStatusCustom implements GpsStatus.Listener, LocationListener {
    private final String TAG = GPSStatusCustom.class.getSimpleName();

    private GpsStatus satelliteStatus;
    private int satelliteCount;
    /**
     * One row per satellite from the latest satellite-status event; columns 0 to 4 hold PRN,
     * azimuth, PRN, elevation and SNR as read from GpsSatellite.
     */
    private float[][] statArray;
    /**
     * Stays 0 until an event sets it; afterwards 1 after a first-fix event, 7 while a location is
     * under 3 seconds old, and 2 after an engine stop or once the last location is older than
     * that.
     */
    private int gpsFixState;
    private AlertDialog lastestDialog;
    private GPSEventListener gpsEventListener = new GPSEventListener() {
        @Override
        public void onGpsStart(GPSTracker gpsTracker) {
        }

        @Override
        public void onGpsStop(GPSTracker gpsTracker) {
        }

        @Override
        public void onLocationUpdate(Location location) {
        }
    };
    private Context dialogContext;
    private GPSTracker gps;

    private boolean isLogging = true;
    private Location mLastLocation;
    private LocationManager locationManager;
    private Context mContext;
    /**
     * Taken from elapsedRealtime rather than wall-clock time, so the 3-second age check is
     * unaffected by clock changes.
     */
    private long mLastLocationMillis;

    public GPSStatusCustom() {

    }

    /**
     * locationManager is needed by the stop and satellite-status branches; context builds each
     * GPSTracker, is passed to MyLocation, and is also the initial dialog context.
     */
    public GPSStatusCustom(LocationManager locationManager, Context context) {
        this.locationManager = locationManager;
        this.mContext = context;
        dialogContext = context;
    }

    /**
     * Replaces the context that checkGPSwithoutMap uses to build its own GPSTracker.
     */
    public void setDialogContext(Context dialogContext) {
        this.dialogContext = dialogContext;
    }

    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                Timber.d("GPS Event Start");
                // A new tracker is built on every start event and also kept in gps, which the
                // no-argument checkGPS passes on.
                gps = new GPSTracker(mContext);
                gpsEventListener.onGpsStart(gps);
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                // When the engine stops, the provider's cached location is re-read; gpsFixState
                // changes only if such a location exists.
                mLastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (mLastLocation != null) {
                    gpsFixState = 5;
                    gpsFixState = 2;           /*Evt: stopped*/
                }
                Timber.d("GPS Event Stop");
                gps = new GPSTracker(mContext);
                gpsEventListener.onGpsStop(gps);
                break;
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                Timber.d("GPS First Fix Acquire");
                gpsFixState = 1;        /*Evt: Acq*/
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                // Each satellite-status event reads a fresh GpsStatus, so the table always
                // reflects only the latest event.
                satelliteStatus = locationManager.getGpsStatus(null);

                Iterator<GpsSatellite> it = satelliteStatus.getSatellites().iterator();
                satelliteCount = 0;
                // Rows are sized from getMaxSatellites; satelliteCount ends as the count of filled
                // rows, and any rows past it stay zero. Column 5 holds 1 when the satellite was
                // used in the fix, else 0.
                statArray = new float[satelliteStatus.getMaxSatellites()][6];
                while (it.hasNext()) {
                    GpsSatellite oSat = it.next();
                    statArray[satelliteCount][0] = oSat.getPrn();
                    statArray[satelliteCount][1] = oSat.getAzimuth();
                    statArray[satelliteCount][2] = oSat.getPrn();
                    statArray[satelliteCount][3] = oSat.getElevation();
                    statArray[satelliteCount][4] = oSat.getSnr();
                    if (oSat.usedInFix()) {
                        statArray[satelliteCount][5] = 1;
                    } else {
                        statArray[satelliteCount][5] = 0;
                    }
                    satelliteCount++;
                }
                // A location received within the last 3 seconds counts as a live fix
                if (mLastLocation != null) {
                    // Example: a fix received at 10000 ms and checked at 12500 gives 2500, under
                    // 3000, so the state is 7. Checked at 13000 the difference is 3000, not under
                    // 3000, so the state is 2.
                    if (SystemClock.elapsedRealtime() - mLastLocationMillis < 3000) {
                        gpsFixState = 7;
                    } else {
                        gpsFixState = 2;
                    }
                }
                Timber.d("isGPSFixed: " + gpsFixState);
                // The state can still be 1 here only while no location is stored, because a stored
                // location overwrites it with 7 or 2 just above.
                if (gpsFixState == 1 || gpsFixState == 7) {
                    Timber.d("GPS Fix Acquire");
                } else {
                    Timber.d("GPS Fix Lost");
                }
                break;
            default:
                break;
        }
    }

    public void setGpsEventListener(GPSEventListener gpsEventListener) {
        this.gpsEventListener = gpsEventListener;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            // The timestamp is stored together with the location, which the satellite-status
            // branch uses to judge whether the fix is still live.
            mLastLocationMillis = SystemClock.elapsedRealtime();
            Timber.d("New Location Lat: " + location.getLatitude() + " Lng: " + location.getLongitude() + " Milli: " + mLastLocationMillis);
            mLastLocation = location;

            // A null listener only skips this forwarding; the status and provider callbacks call
            // the listener without a check.
            if (gpsEventListener != null)
                gpsEventListener.onLocationUpdate(location);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Timber.d("onProviderDisabled: " + provider);
        gps = new GPSTracker(mContext);
        gpsEventListener.onGpsStop(gps);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Timber.d("onProviderEnable: " + provider);
        gps = new GPSTracker(mContext);
        gpsEventListener.onGpsStart(gps);

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * gps holds the tracker from the last start, stop or provider event, and is null before any of
     * these.
     */
    public boolean checkGPS() {
        return checkGPS(gps);
    }

    public boolean checkGPS(GPSTracker gps) {
        return checkGPSwithoutMap(gps);
    }

    /**
     * Returns true only when the tracker it builds from dialogContext cannot get a location or
     * reports GPS disabled, and returns false otherwise. It builds that tracker itself, so the
     * result does not depend on the tracker passed in. When both coordinates read 0, it asks
     * MyLocation for a location with mContext, and that result is only logged.
     */
    public boolean checkGPSwithoutMap(GPSTracker gps) {
        boolean statusCheck = false;
        GPSTracker gpsTracker = new GPSTracker(dialogContext);
        if (gpsTracker.canGetLocation() && gpsTracker.isGPSEnabled) {
            double latitude = gpsTracker.getLatitude();
            double longitude = gpsTracker.getLongitude();
            if (latitude != 0 && longitude != 0) {
                LatLng currentLocation = new LatLng(latitude, longitude);
            } else {
                MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
                    @Override
                    public void gotLocation(Location location) {
                        if (location != null) {
                            Timber.d("Get Location Lat: " + location.getLatitude() + " Lng: " + location.getLongitude());
                            LatLng gotLocation = new LatLng(location.getLatitude(), location.getLongitude());
                        }
                    }
                };
                MyLocation myLocation = new MyLocation();
                myLocation.getLocation(mContext, locationResult);
            }
        } else {
            Timber.d("Show Alert");
            if (lastestDialog != null && lastestDialog.isShowing())
                lastestDialog.dismiss();
            statusCheck = true;
        }
        return statusCheck;
    }


    /**
     * Sets isLogging.
     */
    public void setInternalLogging(boolean isLog) {
        this.isLogging = isLog;
    }
}
