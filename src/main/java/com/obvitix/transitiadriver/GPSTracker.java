package com.obvitix.transitiadriver;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Reads whether location is on and the last known position when it is made.
 */
public class GPSTracker {

    private final Context mContext;
    public boolean isGPSEnabled;
    private boolean isNetworkEnabled;
    private Location location;

    public GPSTracker(Context context) {
        mContext = context;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (isGPSEnabled)
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null && isNetworkEnabled)
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    public boolean canGetLocation() {
        return isGPSEnabled || isNetworkEnabled;
    }

    /** 0 when no location is known. */
    public double getLatitude() {
        return location != null ? location.getLatitude() : 0;
    }

    /** 0 when no location is known. */
    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    /** Asks the user to turn location on in the settings. */
    public AlertDialog showSettingsAlert() {
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle("GPS settings")
                .setMessage("GPS is not enabled. Do you want to go to the settings?")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        dialog.show();
        return dialog;
    }
}
