/*
 * Listens for GPS status events and location updates, tracks whether a fix is held, and checks
 * that a location can be read. When GPS is usable it can move an attached Google map to the
 * current position; when it is not, it shows the settings alert. onLocationChanged records the
 * time of each location, and every satellite status event compares that time with the clock to set
 * gpsFixState. GPS start and stop events run checkGPS, which takes the map path when a map was
 * passed to the constructor and the map-less path otherwise. Each check builds a fresh GPSTracker
 * and dismisses the previous settings dialog before showing a new one.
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
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.Iterator;

import timber.log.Timber;

/**
 * Get the GPS status and display it on a google map.
 */
public class GPSMapStatusCustom extends GPSStatusCustom implements GpsStatus.Listener, LocationListener {

    /**
     * Fix state values: 1 after the first-fix event, 7 when a location arrived less than 3000 ms
     * ago, and 2 otherwise; it starts at 0.
     */
    private int gpsFixState = 0;
    private Context mContext;
    private LocationManager locationManager;
    /**
     * The last settings alert shown, kept so that the next alert can dismiss it first.
     */
    private AlertDialog lastestDialog;
    private GPSTracker gps;

    /**
     * GPSStatus information
     */
	private GpsStatus satelliteStatus;
    private int satelliteCount = 0;
    /**
     * One row per satellite with six columns taken from the status event; column 5 is 1 when the
     * satellite was used in the fix and 0 when it was not.
     */
    private float statArray[][];
    private String TAG = "GPSStatusListener";
    private GoogleMap googleMap = null;

    /**
     * Details of last location change
     */
    private Location mLastLocation;
    /**
     * Taken from elapsedRealtime, so the age check is not affected by changes to the wall clock.
     */
    private long mLastLocationMillis;


    public GPSMapStatusCustom(LocationManager locationManager, Context context){
		this.locationManager = locationManager;
        this.mContext = context;
    }

    /**
     * Only this constructor sets googleMap, and a non-null map switches checkGPS onto the map
     * path.
     */
    public GPSMapStatusCustom(LocationManager locationManager, Context context, GoogleMap googleMap){
        this.locationManager = locationManager;
        this.mContext = context;
        this.googleMap = googleMap;
    }


    @Override
    /**
     * Mainfunction of status change.
     * @see android.location.GpsStatus.Listener#onGpsStatusChanged(int)
     */
     public void onGpsStatusChanged(int event) {

        // GPS start and stop events rerun the location check, the first-fix event sets state 1,
        // and satellite events rebuild statArray and recompute the state.
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                Timber.d("GPS Event Start");
                checkGPS(gps);
                break;

            case GpsStatus.GPS_EVENT_STOPPED:
                // On stop, when a last known GPS location exists, it is stored for the age check
                // and the state ends at 2.
                if ((mLastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)) != null) {
                    gpsFixState = 5;
                    gpsFixState = 2;
                }
                Timber.d("GPS Event Stop");
                checkGPS(gps);

                break;

            case GpsStatus.GPS_EVENT_FIRST_FIX:
                Timber.d("GPS First Fix Acquire");
                gpsFixState = 1;
                break;

            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                // Passing null makes the manager return a new GpsStatus object for this event.
                this.satelliteStatus = this.locationManager.getGpsStatus(null);
                Iterator<GpsSatellite> it = this.satelliteStatus.getSatellites().iterator();
                satelliteCount = 0;
                // The array is sized by getMaxSatellites and rebuilt on each event; satelliteCount
                // restarts at 0, so it ends equal to the number of satellites reported.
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

                // The fix counts as live while the last location is under 3000 ms old. For
                // example, a location at 10,000 ms and an event at 12,500 ms give an age of 2,500,
                // so the state is 7; an event at 13,200 ms gives 3,200, so the state is 2. With no
                // location yet, the state keeps the value set by the fix or stop events.
                if (mLastLocation != null) {
                    gpsFixState = (SystemClock.elapsedRealtime() - mLastLocationMillis) < 3000 ? 7
                            : 2;
                }

                // 1 (first fix) and 7 (a location within 3 s) count as acquired; 2 takes the lost
                // branch.
                if (gpsFixState == 1 || gpsFixState == 7) { // A fix has been acquired.
                    Timber.d("GPS Fix Acquire");
                } else { // The fix has been lost.
                    Timber.d("GPS Fix Lost");
                }

                break;
        }

    }

    @Override
    /**
     * GPS Location change
     * @see android.location.LocationListener#onLocationChanged(android.location.Location)
     */
    public void onLocationChanged(Location location) {
        // Null locations are skipped, so the age check keeps measuring from the last real
        // location.
        if (location != null) {
            // Remember time and last location to detect lost fix
            mLastLocationMillis = SystemClock.elapsedRealtime();
            Timber.d("New Location");
            mLastLocation = location;
        }
    }

    @Override
    /**
     * GPS Provider enabled.
     *
     * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
     */
    public void onProviderEnabled(String provider) {
    }

    @Override
    /**
     * GPS Provider disabled.
     * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
     */
    public void onProviderDisabled(String provider) {
    }

    @Override
    /**
     * Status change.
     * @see android.location.LocationListener#onStatusChanged(java.lang.String, int, android.os.Bundle)
     */
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * A map-only check: without a map it just logs an error.
     */
    public void checkGPS(boolean currentFlag){
        if (googleMap != null) {
            checkGPSwithMap(gps, currentFlag);
        }else{
            Log.e(TAG,"Google Map not found!");
        }
    }

    @Override
    public boolean checkGPS(GPSTracker gps) {
        if(googleMap != null){
            checkGPSwithMap(gps, false);
        }else {
            checkGPSwithoutMap(gps);
        }
        return false;
    }

    /**
     * Runs the map check with a newly built tracker.
     */
    public void checkNewGPS(GPSTracker objGPS, boolean currentFlag){
        GPSTracker gpsTracker = new GPSTracker(mContext);
        checkGPSwithMap(gpsTracker,currentFlag);
    }

    @Override
    public boolean checkGPSwithoutMap(GPSTracker objGPS) {
        boolean gpsDialogShow = false;
        GPSTracker gpsTracker = new GPSTracker(mContext);
        // check if GPS enabled
        if (gpsTracker.canGetLocation() && gpsTracker.isGPSEnabled) {

            double latitude = gpsTracker.getLatitude();
            double longitude = gpsTracker.getLongitude();

            if(latitude != 0.0 && longitude != 0.0){
                LatLng position = new LatLng(latitude, longitude);

            }else{
                //fall back to asynchronous location provider
                MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
                    @Override
                    public void gotLocation(Location location) {
                        Timber.d("Get Location");
                        if(location != null){
                            LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
                        }
                    }
                };
                MyLocation myLocation = new MyLocation();
                myLocation.getLocation(mContext, locationResult);
            }
        } else {
            // can't get location GPS or Network is not enabled Ask user to enable GPS/network in settings
            Timber.d("Show Alert");
            if (lastestDialog != null && lastestDialog.isShowing()) {
                lastestDialog.dismiss();
            }
            lastestDialog = gpsTracker.showSettingsAlert();

            gpsDialogShow = true;
        }
        return gpsDialogShow;
    }


    /**
     * With currentFlag true and a location available, it closes any open settings alert and
     * animates the camera to the position at zoom 15.25. It uses the MyLocation callback when
     * either coordinate is 0.0. The toast shows the tracker's own coordinates, not the
     * asynchronous result.
     */
    public void checkGPSwithMap(GPSTracker objGPS, boolean currentFlag) {
        GPSTracker gpsTracker = new GPSTracker(mContext);
        // check if GPS enabled
        if (gpsTracker.canGetLocation() && gpsTracker.isGPSEnabled) {

            final double latitude = gpsTracker.getLatitude();
            double longitude = gpsTracker.getLongitude();
            Timber.d("Get Location");
            if (currentFlag) {
                if (lastestDialog != null && lastestDialog.isShowing()) {
                    lastestDialog.dismiss();
                }
                if(latitude != 0.0 && longitude != 0.0){
                    LatLng position = new LatLng(latitude, longitude);
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(position, 15.25F);
                    googleMap.animateCamera(cameraUpdate);

                }else{
                    //fall back to asynchronous location provider
                    MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
                        @Override
                        public void gotLocation(Location location) {
                            Timber.d("Get Location");
                            if(location != null){
                                LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
                                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(position, 15.25F);
                                googleMap.animateCamera(cameraUpdate);
                            }
                        }
                    };
                    MyLocation myLocation = new MyLocation();
                    myLocation.getLocation(mContext, locationResult);
                }
            }

            Toast.makeText(mContext, "Your Location is - \nLat: " + latitude + "\nLong: " + longitude, Toast.LENGTH_LONG).show();
        } else {
            // can't get location GPS or Network is not enabled Ask user to enable GPS/network in settings
            Timber.d("Show Alert");
            // The previous alert is closed before a new one is shown, so this object does not
            // stack settings dialogs.
            if (lastestDialog != null && lastestDialog.isShowing()) {
                lastestDialog.dismiss();
            }
            lastestDialog = gpsTracker.showSettingsAlert();
        }
    }
}
