/*
 * Runs a sticky background service that follows GPS and publishes this bus's position to a shared
 * Parse "BusNow" row, driven by a state machine whose current and permanent (GPS) states live in
 * shared preferences. setCurrentState saves a state and calls onChangeState, which does that
 * state's work. INITIALIZE takes one fix and moves to READY. CONNECTING takes one fix, then finds
 * or creates the row for the user's licence plate and moves to ONLINE once it saves, or to DONE if
 * another user holds that row online. ONLINE starts continuous updates that write location,
 * bearing and speed to that row, plus a foreground notification and a one-second timer. The
 * fragment sends the END, CONNECTING and DONE changes through local broadcasts, and most states
 * are reported back through ServiceBroadcast.
 */
package com.obvitix.transitiadriver.services.v2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;

import com.obvitix.transitiadriver.MainActivity;
import com.obvitix.transitiadriver.R;
import com.obvitix.transitiadriver.database.BusItemDataSource;
import com.obvitix.transitiadriver.gps.custom.CustomGPSStateType;
import com.obvitix.transitiadriver.location.LocationUtils;
import com.obvitix.transitiadriver.math.MathLocation;
import com.obvitix.transitiadriver.object.BusItem;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.location.config.LocationAccuracy;
import io.nlopez.smartlocation.location.config.LocationParams;

import timber.log.Timber;

/**
 * Implements OnLocationUpdatedListener itself, so the continuous updates started in
 * startLocationTracking arrive in onLocationUpdated below.
 */
public class LocationTrackingService extends Service implements OnLocationUpdatedListener {

    private final String TAG = LocationTrackingService.class.getSimpleName();
    /**
     * Kept only for the open, read and close sequence in initializeCurrentBusData.
     */
    BusItemDataSource busItemDataSource;
    /**
     * setupMessageReceiver replaces these instances with ones that carry listeners before onCreate
     * registers them, so the objects that are registered and later unregistered are the
     * replacements.
     */
    private FragmentBroadcastReceiver mMessageReceiver = new FragmentBroadcastReceiver();
    private FragmentRequestBroadcastReceiver mRequestReceiver = new FragmentRequestBroadcastReceiver();
    private ServiceBroadcast serviceBroadcast;
    /**
     * Only a cache: getCurrentState reads shared preferences on every call. The saved value
     * survives a restart of the service or the process.
     */
    private int currentState = CustomGPSStateType.INITIALIZE_STATE;
    /**
     * Stays -1 until the first get or set. The getter falls back to HAS_GPS when nothing is saved.
     */
    private int currentPermanentState = -1;
    /**
     * Assigned only in startLocationChecking when permission is granted, so it can still be null
     * in onDestroy.
     */
    private LocationManager lm;
    private Context mContext;

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {

        // Must be set first, because the state getters and setters and the receivers below all
        // read shared preferences through it.
        mContext = this;
        // Must run before the registerReceiver calls so that the registered receivers carry their
        // listeners. The listeners use serviceBroadcast only when a broadcast arrives, so creating
        // it on the next line is early enough.
        setupMessageReceiver();
        serviceBroadcast = new ServiceBroadcast(this);

        Timber.d("onCreate");
        //Receiver of state events
        LocalBroadcastManager.getInstance(this).
                registerReceiver(mMessageReceiver, new IntentFilter("locationToServiceBroadcast"));

        //Request of currentState from Fragment
        LocalBroadcastManager.getInstance(this).
                registerReceiver(mRequestReceiver, new IntentFilter("requestToServiceBroadcast"));

        //Initialize the State Only One Time
        Timber.d("onCreate seq state: " + getCurrentState());
        // A saved END_STATE would make the dispatch below call stopSelf straight away, so it is
        // replaced with INITIALIZE_STATE. setCurrentState also dispatches that state immediately.
        if (getCurrentState() == CustomGPSStateType.END_STATE) {
            Timber.d("Set as Init (Found END_STATE)");
            setCurrentState(CustomGPSStateType.INITIALIZE_STATE);
        }

        // Loads recentBus before any fix can arrive, because the connection callback copies its
        // detail and lineId into the BusNow row.
        initializeCurrentBusData();
        // Registers the GPS status listener. Its GPS_EVENT_STARTED case dispatches the current
        // state again, which retries work that stopped for lack of GPS.
        startLocationService();
        // Resumes whatever state was saved. For example, after a restart with ONLINE saved,
        // continuous tracking starts again, and the first update finds currentBus null and sets
        // CONNECTING, which looks the BusNow row up again.
        onChangeState(getCurrentState());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Lets the system recreate the service after killing it. onCreate then resumes from the
        // saved state.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Timber.d("onDestroy");
        // lm is assigned only when the permission check passes, so removal is guarded in the same
        // way.
        if (checkPermission(mContext)) {
            Timber.d("onDestroy Remove Location Manager");
            if (lm != null) {
                lm.removeGpsStatusListener(gpsStatusListener);
                lm.removeUpdates(locationListener);
            }
        }
        // Stops any SmartLocation request, whether a single fix or continuous updates.
        stopLocationTracking();

        LocalBroadcastManager.getInstance(mContext).
                unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(mContext).
                unregisterReceiver(mRequestReceiver);

        // Stops the one-second timer so the runnable does not keep posting after the service is
        // gone.
        if (timerHandler != null) {
            timerHandler.removeCallbacks(timerRunnable);
        }
        super.onDestroy();

    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * The same id is passed to startForeground and cancel, so each call replaces the one
     * notification.
     */
    int notificationNumber = 1;

    /**
     * The builder and notification are cached so later calls change only title and text.
     * removeNotification clears both, so the next start builds a fresh one.
     */
    Notification notification = null;
    NotificationCompat.Builder mBuilder = null;

    /**
     * Called when entering ONLINE and, below API 21, on every timer tick. Each call rebuilds the
     * notification and passes it to startForeground, which both shows it and keeps the service in
     * the foreground.
     */
    public void startNotification(String title, String description) {
        final SharedPreferences settings = getSharedPreferences("TransitiaDriver", 0);

        boolean isVibrate = settings.getBoolean("notiVibrate", false);
        long[] vibrate;

        // The vibration pattern is applied only when a new builder is created. Later updates keep
        // the pattern the builder was made with.
        if (isVibrate) {
            vibrate = new long[]{1000, 750, 250, 350};
        } else {
            vibrate = new long[]{0};
        }

        final Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.setAction("Notification");

        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        // SINGLE_TOP delivers the intent to an existing MainActivity at the top of the task
        // instead of stacking a new one.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Adds MainActivity's declared parent activities, so back navigation from the notification
        // follows that hierarchy.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // contents on every call.
        final PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),
                R.mipmap.ic_launcher);

        // A new builder is made only when either cached object is missing. Otherwise the existing
        // one is updated in place.
        if (mBuilder == null || notification == null) {
            mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(icon)
                    .setLights(0xFF66CCDD, 1000, 1000)
                    .setOngoing(true)
                    .setVibrate(vibrate)
                    .setContentTitle(title)
                    .setContentText(description);
        } else {
            mBuilder.setContentTitle(title);
            mBuilder.setContentText(description);
        }

        mBuilder.setContentIntent(resultPendingIntent);

        // API 16 and later go through buildForJellyBean to set a priority. Older releases use the
        // older getNotification call.
        if (Build.VERSION.SDK_INT > 15) {
            notification = buildForJellyBean(mBuilder);
        } else {
            notification = mBuilder.getNotification();
        }

        // Marks the notification as ongoing, alongside setOngoing on the builder.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        // The appTerminate preference only adds a log line here.
        boolean force_send_event = settings.getBoolean("appTerminate", false);
        if (force_send_event) {
            Timber.d("Notified Force");
        }
        Timber.d("Notified");

        startForeground(notificationNumber, notification);
    }

    public void removeNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Timber.d("Notified Remove");
        mNotificationManager.cancel(notificationNumber);

        notification = null;
        mBuilder = null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Notification buildForJellyBean(NotificationCompat.Builder mBuilder) {
        mBuilder.setPriority(Notification.PRIORITY_HIGH);
        return mBuilder.build();
    }

    /**
     * Builds both local receivers. The request receiver answers a fragment's query with both saved
     * states. The message receiver turns END, CONNECTING and DONE into setCurrentState calls,
     * which save and dispatch them. The three error actions are only passed to getGPSState, so
     * they neither save nor dispatch a state here.
     */
    public void setupMessageReceiver() {

        mRequestReceiver = new FragmentRequestBroadcastReceiver();
        mRequestReceiver.setmListener(new FragmentRequestBroadcastReceiverListener() {
            @Override
            public void onRequestReceive() {
                // Both values are read from shared preferences when the request arrives, so the
                // fragment sees the latest saved states.
                serviceBroadcast.sendEventToFragment(getCurrentState(),
                        getCurrentPermanentState());
            }
        });

        mMessageReceiver = new FragmentBroadcastReceiver();

        mMessageReceiver.setFragmentBroadcastListener(new FragmentBroadcastReceiverListener() {
            @Override
            public void onReceiveState(int action) {
                switch (action) {
                    // END goes through onChangeState, which clears currentBus and calls stopSelf,
                    // so onDestroy performs the cleanup.
                    case CustomGPSStateType.END_STATE:
                        Timber.d("Got End State");
                        setCurrentState(action);
                        break;
                    case CustomGPSStateType.CONNECTING_STATE:
                        setCurrentState(action);
                        break;
                    case CustomGPSStateType.DONE_STATE:
                        setCurrentState(action);
                        break;
                    case CustomGPSStateType.ERROR_UNDEFINED_STATE:
                        CustomGPSStateType.getGPSState(action);
                        break;
                    case CustomGPSStateType.ERROR_TIMEOUT_STATE:
                        CustomGPSStateType.getGPSState(action);
                        break;
                    case CustomGPSStateType.ERROR_CANCEL_STATE:
                        CustomGPSStateType.getGPSState(action);
                        break;
                    default:
                        break;
                }
            }

        });
    }

    public void startLocationService() {
        startLocationChecking();
    }

    /**
     * lm is obtained only inside the permission check, and only this method assigns it.
     */
    public void startLocationChecking() {
        if (checkPermission(mContext)) {
            lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            lm.addGpsStatusListener(gpsStatusListener);

            //Minimum time 60 ms, minimum distance 100 meters between updates
            lm.requestLocationUpdates("gps", 60, 100, locationListener);
        }
    }

    /**
     * Still has to be the same instance passed to removeUpdates in onDestroy.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    /**
     * Used for the single fix in INITIALIZE. Any fix moves the state to READY, and onChangeState
     * reports that to the fragment.
     */
    public OnLocationUpdatedListener initializeOnLocationUpdateListener = new OnLocationUpdatedListener() {
        @Override
        public void onLocationUpdated(Location location) {
            setCurrentState(CustomGPSStateType.READY_STATE);
        }
    };

    /**
     * Shared by the connection listener and onLocationUpdated, so speed is computed between
     * consecutive fixes from either source.
     */
    Location last_location = null;
    public OnLocationUpdatedListener connectionOnLocationUpdateListener = new OnLocationUpdatedListener() {
        @Override
        public void onLocationUpdated(Location location) {

            Timber.d("ConnectionOnLocationUpdated");
            //Check another device already online or not
            float calc_speed = 0;

            // The first fix after start has no predecessor, so its speed is 0.
            if (last_location != null) {
                calc_speed = LocationUtils.getSpeed(last_location, location);
            }

            final float speed = calc_speed;
            // The previous fix is replaced before the query runs, so the next fix is measured from
            // this one.
            last_location = location;

            final ParseUser currentUser = ParseUser.getCurrentUser();
            final String licensePlate = currentUser.getString("lastLicense");
            final String busLine = currentUser.getString("lastLineNo");
            final String busLineEn = currentUser.getString("lastLineNoEN");

            //Old and temporary Data
            String busName = "Unknown Bus";

            // The row is matched only by the user's lastLicense plate, and the first match is
            // used.
            ParseQuery<ParseObject> query = ParseQuery.getQuery("BusNow");
            query.whereEqualTo("licensePlate", licensePlate);

            // Runs later, off this call. location and speed are captured here for use inside the
            // callback.
            query.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    ParseObject bus = parseObject;

                    //Old and temporary Data
                    String busDetail = "A to B";
                    String lineId = "";

                    double lat = MathLocation.locationDecimalRounding(location.getLatitude());
                    double lng = MathLocation.locationDecimalRounding(location.getLongitude());

                    // Without a saved BusItem the row gets the placeholder detail and an empty
                    // lineId.
                    if (recentBus != null) {
                        busDetail = recentBus.getDetail();
                        lineId = recentBus.getLineId();
                    }

                    // OBJECT_NOT_FOUND falls through with a null parseObject, so a new BusNow row
                    // is created. Any other error returns without saving or changing state; while
                    // still connecting, the next fix tries again.
                    if (e != null) {
                        Timber.d("Error " + e.getMessage() + " Code: " + e.getCode());
                        if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                            if (getCurrentState() == CustomGPSStateType.CONNECTING_STATE) {
                                connectionLocationTracking();
                            }
                            return;
                        }
                    }

                    if (parseObject != null) {

                        // The row is taken over when this user last held it or when it is offline.
                        // For example, an offline row last held by another user is rewritten with
                        // this user and set online.
                        if (parseObject.getParseUser("lastUser").equals(currentUser) || !parseObject.getBoolean("online")) {
                            Timber.d("My User with Existing License (Now offline) Online");

                            ParseGeoPoint point = new ParseGeoPoint(lat, lng);
                            bus.put("location", point);
                            bus.put("direction", "" + location.getBearing());
                            bus.put("speed", "" + speed);
                            bus.put("lineNo", busLine);
                            bus.put("lineNoEn", busLineEn);
                            bus.put("lineId", lineId);
                            bus.put("lineDetail", busDetail); //Set Old Detail

                            bus.put("lastUser", currentUser);
                            bus.put("online", true);

                        } else { //Set state as On another device still running
                            Timber.d("Other user with Existing License Online");
                            setCurrentState(CustomGPSStateType.DONE_STATE);
                            serviceBroadcast.sendEventToFragment(getCurrentState(), getCurrentPermanentState());
                            // The row stays the other device's: it is neither saved nor kept.
                            return;
                        }

                    } else {
                        // Reached when the lookup found no row, because every other error already
                        // returned above.
                        Timber.d("The getFirst request failed.");
                        // The BusNow Object is new
                        bus = new ParseObject("BusNow");

                        bus.put("name", busName);
                        bus.put("licensePlate", licensePlate);

                        ParseGeoPoint point = new ParseGeoPoint(lat, lng);
                        bus.put("location", point);
                        bus.put("direction", "" + location.getBearing());
                        bus.put("speed", "" + speed);
                        bus.put("lineNoEn", busLineEn);
                        bus.put("lineNo", busLine);
                        bus.put("lineId", lineId);
                        bus.put("lineDetail", busDetail);

                        bus.put("lastUser", currentUser);
                        bus.put("online", true);

                    }

                    // Needed because the save callback must refer to the row, and bus is
                    // reassigned above.
                    final ParseObject finalBus = bus;
                    finalBus.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e != null) {
                                Timber.d("Bus" + e.toString());
                                // While still connecting, the next fix tries again.
                                if (getCurrentState() == CustomGPSStateType.CONNECTING_STATE) {
                                    connectionLocationTracking();
                                }
                            } else {
                                Timber.d("BusSave Successful");
                                // From now on onLocationUpdated writes to this row, and
                                // stopConnection marks it offline.
                                currentBus = finalBus;

                                //Move on to tracking only while still waiting for the connection
                                if (getCurrentState() == CustomGPSStateType.CONNECTING_STATE) {
                                    setCurrentState(CustomGPSStateType.ONLINE_STATE);
                                } else {
                                    //Halt Process
                                    Timber.d("The process was halt");
                                }

                            }
                        }
                    });

                }
            });
        }
    };

    public void continueLocationTracking() {

    }

    /**
     * Stops any running SmartLocation request first, so the single fix is the only one active.
     * When location services or GPS are off it only records NO_GPS and reports it, leaving the
     * current state at INITIALIZE. A later GPS_EVENT_STARTED dispatches that state again.
     */
    public void initializeLocationTracking() {
        Timber.d("Initialize Location Tracking");
        stopLocationTracking();

        // check if location is available
        if (SmartLocation.with(this).location().state().locationServicesEnabled()) {

            Timber.d("Location Service Available");
            if (SmartLocation.with(this).location().state().isGpsAvailable()) {

                SmartLocation.with(mContext).location().oneFix().start(initializeOnLocationUpdateListener);

            } else {
                setCurrentPermanentState(CustomGPSStateType.NO_GPS);
                serviceBroadcast.sendEventToFragment(getCurrentState(), getCurrentPermanentState());

            }

        } else {
            setCurrentPermanentState(CustomGPSStateType.NO_GPS);
            serviceBroadcast.sendEventToFragment(getCurrentState(),getCurrentPermanentState());
        }



    }

    // Connection means Bus Now Update
    public void connectionLocationTracking() {
        // Stopping first also ends continuous ONLINE updates when an update with no currentBus
        // drops back to CONNECTING. The callbacks call this method again to retry while the state
        // is still CONNECTING.
        stopLocationTracking();

        if (SmartLocation.with(this).location().state().locationServicesEnabled()) {
            Timber.d("Location Service Available");

            if (SmartLocation.with(this).location().state().isGpsAvailable()) {

                SmartLocation.with(mContext).location().oneFix().start(connectionOnLocationUpdateListener);

            } else {
                setCurrentPermanentState(CustomGPSStateType.NO_GPS);
                serviceBroadcast.sendEventToFragment(getCurrentState(), getCurrentPermanentState());

            }

        } else {
            setCurrentPermanentState(CustomGPSStateType.NO_GPS);
            serviceBroadcast.sendEventToFragment(getCurrentState(),getCurrentPermanentState());

        }

    }

    /**
     * recentBus is the latest BusItem from the local database and may be null. currentBus is the
     * Parse row, set only after a successful connection save and cleared on END.
     */
    private BusItem recentBus;
    private ParseObject currentBus;

    /**
     * Opens the local database only long enough to read the latest BusItem, then closes it.
     */
    public void initializeCurrentBusData() {
        //Try to get current Selected Bus
        busItemDataSource = new BusItemDataSource(mContext);

        busItemDataSource.open();

        recentBus = busItemDataSource.getLastestBusItems();

        busItemDataSource.close();

    }

    public AlertDialog lastestDialog;

    /**
     * Does nothing, and reports nothing, without location permission. Updates are requested at
     * high accuracy every 10000 ms with no minimum distance. Any earlier request is stopped before
     * the continuous one starts, and results go to this service's onLocationUpdated.
     */
    public void startLocationTracking() {
        if (checkPermission(mContext)) {
            if (SmartLocation.with(this).location().state().locationServicesEnabled()) {

                Timber.d("Location Service Available");

                if (SmartLocation.with(this).location().state().isGpsAvailable()) {
                    Timber.d("GPS Available");

                    LocationParams params = new LocationParams.Builder()
                            .setAccuracy(LocationAccuracy.HIGH)
                            .setDistance(0)
                            .setInterval(10000)
                            .build();

                    stopLocationTracking();
                    SmartLocation.with(mContext).location().continuous().config(params).start(this);

                } else {
                    Timber.d("GPS Not Available");
                    setCurrentPermanentState(CustomGPSStateType.NO_GPS);
                    serviceBroadcast.sendEventToFragment(getCurrentState(),getCurrentPermanentState());

                }

            } else {
                locationServiceUnavailable();
            }
        }
    }

    /**
     * Marks the row offline before stopping updates, so no later update sets it back online.
     */
    public void stopLocationTrackingAndConnection() {
        stopConnection();
        stopLocationTracking();
    }

    /**
     * On a failed save it calls itself again. Saves repeat until one succeeds or currentBus
     * becomes null.
     */
    public void stopConnection() {
        //Set as Offline on Parse
        if (currentBus != null) {
            currentBus.put("online", false);
            currentBus.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        Timber.d("Unsuccessful disconnected bus online" + e.getMessage());
                        stopConnection();
                    } else {
                        Timber.d("Successful disconnected bus online");
                    }
                }
            });
        }
    }


    public void stopLocationTracking() {
        SmartLocation.with(mContext).location().stop();
    }

    /**
     * When no BusNow row is held yet, the update only switches to CONNECTING. That switch stops
     * these updates and starts the single-fix connection, all inside this callback. Otherwise the
     * row gets the rounded position, a bearing computed from the stored point, and the speed.
     */
    @Override
    public void onLocationUpdated(Location location) {
        float calc_speed = 0;

        if (last_location != null) {
            calc_speed = LocationUtils.getSpeed(last_location, location);
        }

        final float speed = calc_speed;
        last_location = location;

        if (currentBus == null) {
            setCurrentState(CustomGPSStateType.CONNECTING_STATE);
        } else {
            Timber.d("Location Update!");

            double lat = MathLocation.locationDecimalRounding(location.getLatitude());
            double lng = MathLocation.locationDecimalRounding(location.getLongitude());

            ParseGeoPoint point = new ParseGeoPoint(lat, lng);
            // The bearing runs from the point last stored on currentBus to the new rounded point.
            ParseGeoPoint lastPoint = currentBus.getParseGeoPoint("location");

            //Get new Bearing direction
            double bearing = MathLocation.bearing(lastPoint.getLatitude(), lastPoint.getLongitude(), point.getLatitude(), point.getLongitude());

            currentBus.put("location", point);
            currentBus.put("direction", "" + bearing);
            currentBus.put("speed", "" + speed);

            // Setting online on each update means a row marked offline is set back online by the
            // next update that reaches this point.
            currentBus.put("online", true);
            currentBus.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // A failed save is only logged. The next update writes a newer position
                    // anyway.
                    if (e != null) {
                        Timber.d("Parse Error" + e.toString());

                    } else {
                        Timber.d("Parse currentBus Save Successful");
                    }
                }
            });

        }
    }

    /**
     * Called by setCurrentState, by onCreate and by the GPS-started event, so the same state can
     * be dispatched more than once. Each call redoes that state's work. For example, ONLINE
     * requests continuous updates again, while the timer is protected by isTimerStart.
     */
    public void onChangeState(int currentState) {
        Timber.d("onChangeState: " + CustomGPSStateType.getGPSState(currentState));
        switch (currentState) {
            case CustomGPSStateType.END_STATE:
                // stopSelf ends the service, and onDestroy then releases listeners, receivers and
                // the timer.
                currentBus = null;
                stopSelf();
                break;
            case CustomGPSStateType.INITIALIZE_STATE:
                //initialize Location Onetime
                initializeLocationTracking();
                break;
            case CustomGPSStateType.READY_STATE:
                serviceBroadcast.sendEventToFragment(getCurrentState(), getCurrentPermanentState());
                break;
            case CustomGPSStateType.CONNECTING_STATE:
                serviceBroadcast.sendEventToFragment(getCurrentState(), getCurrentPermanentState());

                //Aim for connecting to update BusNow Location
                connectionLocationTracking();

                // The timer is stopped but totalTime is kept, so counting resumes from the
                // previous total when ONLINE returns. Only resetMainTimer sets it back to zero.
                stopMainTimer();
                break;
            case CustomGPSStateType.DONE_STATE:
                //On Another Device State
                serviceBroadcast.sendEventToFragment(getCurrentState(), getCurrentPermanentState());

                // Another device holds the bus, so this service marks its own row offline, if it
                // has one, and stops updates.
                stopLocationTrackingAndConnection();

                stopMainTimer();
                break;
            case CustomGPSStateType.ONLINE_STATE:
                //Continuous GPS updates of the bus
                serviceBroadcast.sendEventToFragment(getCurrentState(), getCurrentPermanentState());

                startLocationTracking();

                // Must come before startMainTimer, which writes notification.when and so needs the
                // notification built here.
                startNotification(getString(R.string.normal_noti), getTimerFormat(totalTime));

                //Start Timer
                startMainTimer();

                break;
            case CustomGPSStateType.ERROR_UNDEFINED_STATE:

                serviceBroadcast.sendEventToFragment(getCurrentState(), getCurrentPermanentState());

                stopMainTimer();
                break;
            case CustomGPSStateType.ERROR_TIMEOUT_STATE:

                serviceBroadcast.sendEventToFragment(getCurrentState(), getCurrentPermanentState());

                stopMainTimer();
                break;
            case CustomGPSStateType.ERROR_CANCEL_STATE:

                serviceBroadcast.sendEventToFragment(getCurrentState(), getCurrentPermanentState());

                stopMainTimer();
                break;
            case CustomGPSStateType.RECONNECTING_STATE:

                serviceBroadcast.sendEventToFragment(getCurrentState(), getCurrentPermanentState());

                stopMainTimer();
                break;
            default:
                break;

        }
    }

    /**
     * GPS_EVENT_STARTED records HAS_GPS and dispatches the current state again, retrying its work.
     * GPS_EVENT_STOPPED asks SmartLocation again before recording NO_GPS.
     */
    GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            switch (event) {
                case GpsStatus.GPS_EVENT_STARTED:
                    Timber.d("GPS Event Start");
                    setCurrentPermanentState(CustomGPSStateType.HAS_GPS);
                    serviceBroadcast.sendEventToFragment(getCurrentState(), getCurrentPermanentState());

                    onChangeState(getCurrentState());

                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    if (!SmartLocation.with(mContext).location().state().isGpsAvailable()) {
                        Timber.d("GPS Event Stop");
                        setCurrentPermanentState(CustomGPSStateType.NO_GPS);
                        serviceBroadcast.sendEventToFragment(getCurrentState(), getCurrentPermanentState());
                    }
                    break;
            }
        }
    };

    private void locationServiceUnavailable() {

        Timber.d("Location Service Unavailable");
        setCurrentPermanentState(CustomGPSStateType.NO_GPS);
        serviceBroadcast.sendEventToFragment(getCurrentState(), getCurrentPermanentState());
    }


    /**
     * Returns true only when both fine and coarse location permissions are granted.
     */
    public static boolean checkPermission(Context context) {
        final String fineLocationPermission = android.Manifest.permission.ACCESS_FINE_LOCATION;
        final String coarseLocationPermission = android.Manifest.permission.ACCESS_COARSE_LOCATION;

        if (ActivityCompat.checkSelfPermission(context, fineLocationPermission) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, coarseLocationPermission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Reads shared preferences in private mode, defaulting to INITIALIZE_STATE, and refreshes the
     * cached field.
     */
    public int getCurrentState() {
        SharedPreferences settings = mContext.getSharedPreferences("TransitiaDriver", 0);
        currentState = getStateInt(settings.getInt("gpsCurrentState", CustomGPSStateType.INITIALIZE_STATE));
        return currentState;
    }

    /**
     * Both helpers return their argument unchanged.
     */
    private int getStateInt(int state) {
        return state;
    }

    private int getPermStateInt(int state) {
        return state;
    }

    public int getCurrentPermanentState() {
        SharedPreferences settings = mContext.getSharedPreferences("TransitiaDriver", 0);
        this.currentPermanentState = getPermStateInt(settings.getInt("gpsPermanentState", CustomGPSStateType.HAS_GPS));
        return this.currentPermanentState;
    }

    /**
     * commit writes synchronously, so the getter called right after sees the new value. Unlike
     * setCurrentState, this does not dispatch anything.
     */
    public void setCurrentPermanentState(int permanentState) {
        this.currentPermanentState = permanentState;
        //Write to Shared Preference that state
        SharedPreferences settings = mContext.getSharedPreferences("TransitiaDriver", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("gpsPermanentState", this.currentPermanentState);
        editor.commit();
    }

    /**
     * Saves, then dispatches, so a state change can nest further changes inside the caller. For
     * example, a successful connection save sets ONLINE, which starts continuous tracking inside
     * the save callback.
     */
    public void setCurrentState(int currentState) {
        this.currentState = currentState;
        //Write to Shared Preference that state
        SharedPreferences settings = mContext.getSharedPreferences("TransitiaDriver", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("gpsCurrentState", this.currentState);
        editor.commit();
        onChangeState(this.currentState);
    }


    // Timer Part
    long startTime = 0, totalTime = 0;
    String notificationTitle = "";


    /**
     * Created while the service is constructed, so it posts to that thread's looper and the
     * runnable runs on that thread.
     */
    Handler timerHandler = new Handler();
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {

            // Adds the time since the last tick or start. Because startMainTimer resets startTime,
            // time spent stopped is not counted.
            totalTime += System.currentTimeMillis() - startTime;

            startTime = System.currentTimeMillis();
            notificationTitle = getString(R.string.normal_noti);

            // Below API 21 the notification text is rebuilt every tick. On later releases it is
            // set once when entering ONLINE.
            if (Build.VERSION.SDK_INT < 21) {
                startNotification(notificationTitle, getTimerFormat(totalTime));
            }

            if (serviceBroadcast == null) {
                serviceBroadcast = new ServiceBroadcast(mContext);
            }
            serviceBroadcast.sendTimerToFragment(totalTime);

            // Runs again every 1000 ms until stopMainTimer or onDestroy removes the callbacks.
            timerHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Splits milliseconds into hours, minutes and seconds. For example, 3725000 ms gives 3725 s,
     * 62 min and 1 h, which formats as "01:02:05". Hours are not wrapped.
     */
    public String getTimerFormat(long millis) {
        int seconds = (int) (millis / 1000);
        int minutes = seconds / 60;
        int hours = minutes / 60;
        seconds = seconds % 60;
        minutes = minutes % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    public boolean isTimerStart = false;

    /**
     * The flag prevents posting a second runnable. notification.when is set to the moment the
     * accumulated total would have begun: with 90000 ms counted, that is 90 s before now.
     * notification must already exist.
     */
    public void startMainTimer() {

        if (!isTimerStart) {
            Timber.d("Start Main Timer");
            startTime = System.currentTimeMillis();
            notification.when = startTime - totalTime;
            isTimerStart = true;
            timerHandler.postDelayed(timerRunnable, 0);
        }

    }

    /**
     * totalTime keeps its value, so a later start continues from it.
     */
    public void stopMainTimer() {
        Timber.d("Stop Main Timer");

        isTimerStart = false;
        timerHandler.removeCallbacks(timerRunnable);
    }

    /**
     * Only sets the total back to zero. A running timer keeps ticking from there.
     */
    public void resetMainTimer() {
        Timber.d("Reset Main Timer");
        totalTime = 0;
    }
}
