package com.obvitix.transitiadriver;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.obvitix.transitiadriver.object.ParseLineInfo;
import com.obvitix.transitiadriver.object.ParseStation;
import com.parse.Parse;
import com.parse.ParseObject;
import com.parse.ParseUser;

import timber.log.Timber;

/**
 * Sets up Parse (server and application id from the settings resource), logging and the
 * analytics tracker.
 */
public class ViaDriverApplication extends Application {

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.plant(new Timber.DebugTree());

        ParseObject.registerSubclass(ParseLineInfo.class);
        ParseObject.registerSubclass(ParseStation.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());
        ParseUser.enableAutomaticUser();
    }

    /**
     * The default tracker of this application, made on first use.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
        }
        return mTracker;
    }
}
