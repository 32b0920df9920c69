/*
 * Runs as a sticky foreground service that follows the device's network-provider location, keeps a
 * shared BusNow row on the Parse server in step with it, and drives the driver's on-screen state.
 * Button presses from the UI arrive as local broadcasts, and GPS events and locations arrive
 * through one GPSStatusCustom listener. Both paths write flags into the "TransitiaDriver"
 * preferences and then call checkAndSendStatus, which maps the flags to a numeric state. A changed
 * state goes to sendEventToFragment, which starts or stops the notification and the elapsed-time
 * timer and forwards the number to the UI through ServiceBroadcast. The preferences are the state
 * shared by all these callbacks, so the order in which flags are committed before a status check
 * decides the resulting state.
 */
package com.obvitix.transitiadriver.services.v1;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;

import com.obvitix.transitiadriver.GPSEventListener;
import com.obvitix.transitiadriver.GPSStatusCustom;
import com.obvitix.transitiadriver.GPSTracker;
import com.obvitix.transitiadriver.MainActivity;
import com.obvitix.transitiadriver.R;
import com.obvitix.transitiadriver.database.BusItemDataSource;
import com.obvitix.transitiadriver.math.MathLocation;
import com.obvitix.transitiadriver.object.BusItem;
import com.obvitix.transitiadriver.services.v2.ServiceBroadcast;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import timber.log.Timber;

public class LocationTrackingService extends Service {

    private final String TAG = LocationTrackingService.class.getSimpleName();
    BusItemDataSource busItemDataSource;
    /**
     * Serves both as the GPS status listener and as the location listener on locationManager. It
     * is created in setupGpsListener and unregistered in onDestroy and on the back press.
     */
    private GPSStatusCustom mGPSStatusCustom;
    private ServiceBroadcast serviceBroadcast;
    /**
     * setupMessageReceiver replaces this instance in onCreate before registration, so this first
     * instance is never registered.
     */
    private FragmentBroadcastReceiver mMessageReceiver = new FragmentBroadcastReceiver();
    /**
     * The BusNow row this driver holds, set only after a server lookup accepts it. While it is
     * null, state 3 updates fetch the row instead of sending a position.
     */
    private ParseObject currentBus;
    /**
     * Guards the status check inside startNotification against re-entry. That check can reach
     * sendEventToFragment(3), which calls startNotification again.
     */
    private boolean isChecking = false;
    private Context mContext;
    /**
     * Latest bus item from the local database. It supplies lineDetail and lineId for server rows,
     * and defaults are used when it is null.
     */
    private BusItem recentBus;

    //Notification
    int notificationNumber = 1;
    /**
     * The notification last passed to startForeground; startMainTimer writes its when field, so it
     * must already be built. It is cleared together with mBuilder by removeNotification, which
     * forces a fresh builder next time.
     */
    Notification notification = null;
    NotificationCompat.Builder mBuilder = null;


    /**
     * startTime marks the previous tick. totalTime is the accumulated tracked time in milliseconds
     * and survives stop and restart until resetMainTimer.
     */
    long startTime = 0L;
    long totalTime = 0L;
    String notificationTitle = "";

    Handler timerHandler = new Handler();
    /**
     * Adds the time since the previous tick to totalTime, sends the total to the UI and
     * reschedules itself one second later, so it keeps running until its callbacks are removed.
     * Example: ticks at 1000 ms and 2003 ms add 1003 ms. Below Lollipop the notification text is
     * rebuilt on each tick with the formatted total; from Lollipop on the notification is not
     * rebuilt per tick.
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            totalTime +=  System.currentTimeMillis()-startTime;
            startTime = System.currentTimeMillis();
            notificationTitle = getString(R.string.normal_noti);
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                startNotification(notificationTitle, getTimerFormat(totalTime));
            }
            if (serviceBroadcast == null) {
                serviceBroadcast = new ServiceBroadcast(mContext);
            }
            serviceBroadcast.sendTimerToFragment(totalTime);
            timerHandler.postDelayed(this, 1000);
        }
    };
    /**
     * True while timerRunnable is scheduled. startMainTimer checks it, so a second start does not
     * queue a second runnable that would count the same time twice.
     */
    public boolean isTimerStart = false;


    public LocationTrackingService() {
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate() {
        // mContext is the service itself. It is set first because every helper called below reads
        // preferences and system services through it.
        mContext = LocationTrackingService.this;
        setupMessageReceiver();
        // Created before startLocationTrackingService, because its checkGPS call may broadcast
        // through it at once.
        serviceBroadcast = new ServiceBroadcast(this);
        Timber.d("onCreate");
        startLocationTrackingService();
        // UI button presses arrive as local broadcasts with this action and are dispatched to the
        // listener built by setupMessageReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver((mMessageReceiver),
                new IntentFilter("locationToServiceBroadcast"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. onCreate then
        // runs again with empty in-memory state (no currentBus, timer or notification), and the
        // state 3 handling restores these.
        return Service.START_STICKY;
    }


    @Override
    public void onDestroy() {
        Timber.d("Service Device");
        // Undoes the registrations made by onCreate and setupGpsListener: the broadcast receiver,
        // the timer runnable, both listener registrations and any running reconnect countdown.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
        timerHandler.removeCallbacks(timerRunnable);
        locationManager.removeGpsStatusListener(mGPSStatusCustom);
        locationManager.removeUpdates(mGPSStatusCustom);
        if (cdt != null) {
            cdt.cancel();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered, so clients reach the service only through local broadcasts.
        return null;
    }

    /**
     * To show notification with title & timer
     */
    public void startNotification(String title, String description) {

        // Both the vibrate setting and the appTerminate flag below come from the shared
        // preferences.
        SharedPreferences settings = getSharedPreferences("TransitiaDriver", Context.MODE_PRIVATE);
        boolean isVibrate = settings.getBoolean("notiVibrate", false);

        long[] on_vibrate;
        // A vibration pattern alternates off and on durations, starting with a delay: wait 1000
        // ms, vibrate 750, pause 250, vibrate 350. The single zero gives no vibration.
        if (isVibrate) {
            // To vibrate in android phone
            on_vibrate = new long[] {1000, 750, 250, 350};
        }
        else {
            on_vibrate = new long[] {0l};
        }

        // Creates an Intent for the Activity
        Intent notifyIntent =
                new Intent(this, MainActivity.class);
        notifyIntent.setAction("Notification");

        // Reuses the Activity if it is already on top
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Adds the back stack
        stackBuilder.addParentStack(MainActivity.class);
        // Adds the Intent
        stackBuilder.addNextIntent(notifyIntent);
        // Gets a PendingIntent containing the entire back stack

        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),
                R.mipmap.ic_launcher);

        // The builder is created once; after that only its title and text change. The icon,
        // lights, ongoing flag and vibration pattern from the first build stay until
        // removeNotification clears the builder, so a changed vibrate setting only applies after
        // that.
        if (mBuilder == null || notification == null) {
            mBuilder = new  NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(icon)
                    .setLights(0xFF66CCDD, 1000, 1000)
                    .setOngoing(true)
                    .setVibrate(on_vibrate)
                    .setContentTitle(title)
                    .setContentText(description);
        } else {
            mBuilder.setContentTitle(title);
            mBuilder.setContentText(description);
        }


        mBuilder.setContentIntent(resultPendingIntent);

        // build() with a priority needs API 16; older releases use the deprecated getNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = buildForJellyBean(mBuilder);
        } else {
            notification = mBuilder.getNotification();
        }


        // Sets the ongoing flag on the built object itself, in addition to setOngoing on the
        // builder.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        // When appTerminate is set, the status is re-evaluated here. saveStatusAndSendEvent then
        // resends the state even if it is unchanged and clears the flag, while isChecking keeps
        // the nested startNotification from starting another check.
        boolean force_send_event = settings.getBoolean("appTerminate", false);
        if (force_send_event) {
            if (!isChecking) {
                isChecking = true;
                checkAndSendStatus();
                isChecking = false;
            }
            Timber.d("Notified Force");
        }
        Timber.d("Notified");

        // Start Service in the foreground
        startForeground(notificationNumber, notification);
    }


    /**
     * Remove notification when stop is pressed and access is cleared
     */
    public void removeNotification() {
        NotificationManager mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        Timber.d("Notified Remove");
        // Cancels the same id that startForeground used. Clearing the builder and the notification
        // makes the next startNotification build from scratch and re-read the vibrate setting.
        mNotificationManager.cancel(notificationNumber);
        notification = null;
        mBuilder = null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Notification buildForJellyBean(NotificationCompat.Builder builder) {
        // Priority is set only on this API 16 path; the older path builds without it.
        builder.setPriority(Notification.PRIORITY_HIGH);
        return builder.build();
    }

    /**
     * To convert millisecond to HH:MM:SS
     */
    public String getTimerFormat(long millis) {

        // Integer division truncates each unit. Example: 3725400 ms gives 3725 s, 62 min and 1 h,
        // and the remainders give "01:02:05". Hours are not wrapped, so 25 hours prints as
        // "25:00:00".
        int seconds = (int) (millis / 1000);
        int minutes = seconds / 60;
        int hours = minutes / 60;

        seconds = seconds % 60;
        minutes = minutes % 60;

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * To start to calculate time when tracking bus
     */
    public void startMainTimer() {
        // Does nothing while already running. notification.when is set to the moment the
        // accumulated time would have begun; with totalTime 90000 it is now minus 90 s.
        // notification must be non-null, so callers build it first with startNotification.
        if (isTimerStart == false) {
            Timber.d("Start Main Timer");
            startTime = System.currentTimeMillis();
            notification.when = startTime - totalTime;
            isTimerStart = true;
            // A delay of 0 runs the first tick at once. That tick only adds the few milliseconds
            // since startTime and sends the current total.
            timerHandler.postDelayed(timerRunnable, 0);
        }
    }

    /**
     * To pause calculating time
     */
    public void stopMainTimer() {
        Timber.d("Stop Main Timer");
        isTimerStart = false;
        // totalTime keeps its value, so a later start continues counting from it.
        timerHandler.removeCallbacks(timerRunnable);
    }

    /**
     * To reset the calculated time
     */
    public void resetMainTimer() {
        Timber.d("Reset Main Timer");
        // Only the counter is cleared. A running timer keeps adding to it from its last startTime.
        totalTime = 0;
    }


    public void setupMessageReceiver() {
        // Builds the receiver whose callbacks the UI triggers by broadcast; onCreate registers it
        // afterwards.
        mMessageReceiver = new FragmentBroadcastReceiver();
        mMessageReceiver.setFragmentBroadcastListener(new FragmentBroadcastReceiverListener() {
            @Override
            public void onStartButtonPressed() {
                SharedPreferences settings = mContext.getSharedPreferences("TransitiaDriver", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // pressedStart is committed before the next location update derives the state.
                // There it selects state 2 if the device has a location and is not online.
                editor.putBoolean("pressedStart", true);
                editor.commit();
                int currentState = settings.getInt("status", 0);
                // With stored status 5 or 6, an immediate location is requested so state 2 is
                // reached without waiting for the normal ten-second interval.
                if (currentState == 6) {
                    forceLocationUpdate();
                } else if (currentState == 5) {
                    forceLocationUpdate();
                }
            }

            @Override
            public void onStopButtonPressed() {
                // Stop button pressed
                SharedPreferences settings = mContext.getSharedPreferences("TransitiaDriver", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("pressedStop", true);
                editor.commit();
                // With pressedStart unset, pressedStop alone gives state 4, which stops the timer,
                // sets clear access and removes the notification; only then is the server row
                // marked offline. If pressedStart is still set, the flags match no state, the
                // result is -1 and the row is not touched.
                int state = checkAndSendStatus();
                if (currentBus != null && state == 4) {
                    currentBus.put("online", false);
                    currentBus.saveInBackground();
                }
            }

            @Override
            public void onBackButtonPressed() {
                Timber.d("Back Pressed");
                // Exit from back button
                SharedPreferences settings = mContext.getSharedPreferences("TransitiaDriver", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // pressedStop is cleared so that the next run of the service does not begin in
                // state 4.
                editor.putBoolean("pressedStop", false);
                editor.commit();
                if (currentBus == null) {
                    // A blocking server lookup on the calling thread, so that the row can be
                    // marked offline before the service stops. On failure the row is left as it
                    // is.
                    boolean success = fetchAndAssignCurrentBus();
                    if (!success) {
                        Timber.d("Fail to stop in server!");
                    }
                }

                if (currentBus != null) {
                    currentBus.put("online", false);
                    currentBus.saveInBackground();
                }

                // Tears down in this order: no more location updates, timer stopped, foreground
                // status and notification removed, then the service stops, which leads to
                // onDestroy.
                locationManager.removeUpdates(mGPSStatusCustom);
                stopMainTimer();
                stopForeground(true);
                stopSelf();
            }
        });
    }

    /**
     * Re-registers the listener with a 1 ms interval and no distance limit to get a location
     * quickly, then after 2 s restores the normal 10 s, 1 m request. Handler() binds to the
     * calling thread's Looper, so this must run on a thread that has one.
     */
    public void forceLocationUpdate() {
        locationManager.removeUpdates(mGPSStatusCustom);
        locationManager.requestLocationUpdates(gpsProvider, 1, 0, mGPSStatusCustom);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {

            @Override
            public void run()
            {
                locationManager.removeUpdates(mGPSStatusCustom);
                locationManager.requestLocationUpdates(gpsProvider, mUpdateIntervalInMillis, mUpdateIntervalminDistance, mGPSStatusCustom);
            }
        }, 2000);

    }

    /**
     * Order matters: the bus data and the location manager must exist before setupGpsListener
     * registers listeners and checks the GPS.
     */
    public void startLocationTrackingService() {
        initializeCurrentBusData();
        setupLocationManager();
        setupGpsListener();
    }

    public void initializeCurrentBusData() {
        busItemDataSource = new BusItemDataSource(mContext);
        busItemDataSource.open();
        // The local database is opened only for this read and then closed. A null result leaves
        // server rows with default line data.
        recentBus = busItemDataSource.getLastestBusItems();
        busItemDataSource.close();
    }


    public LocationManager locationManager;
    /**
     * Despite the field name, updates come from the network provider. 10 s and 1 m are the normal
     * request parameters, and they are restored after each forced update.
     */
    private String gpsProvider = LocationManager.NETWORK_PROVIDER;
    private int mUpdateIntervalInMillis = 10*1000;
    private int mUpdateIntervalminDistance = 1;
    public void setupLocationManager() {
        locationManager = (LocationManager)
                mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setupGpsListener() {

        // Covers a call made before setupLocationManager.
        if (locationManager == null) {
            setupLocationManager();
        }
        // A single GPSStatusCustom instance is both the status listener and the location listener,
        // and every callback below comes through it.
        mGPSStatusCustom = new GPSStatusCustom(locationManager, mContext);
        mGPSStatusCustom.setGpsEventListener(new GPSEventListener() {
            @Override
            public void onGpsStart(GPSTracker gps) {
                // Only re-checks the GPS; the tracking state changes on the next location update.
                checkGPS();

            }

            @Override
            public void onGpsStop(GPSTracker gps) {
                checkGPS();

                SharedPreferences settings = mContext.getSharedPreferences("TransitiaDriver", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                // interrupt is set only when the driver was online, so losing GPS while idle does
                // not start the reconnect countdown.
                boolean isOnline = settings.getBoolean("online", false);
                // interrupt set to true
                if (isOnline) {
                    editor.putBoolean("interrupt", true);
                }

                // With isLocation and online cleared and interrupt set, the check at the end gives
                // state 1, which starts the 30 s countdown and forces an update. Without interrupt
                // these flags give -1.
                editor.putBoolean("isLocation", false);
                editor.putBoolean("online", false);

                editor.commit();

                // The server row is marked offline so that it no longer shows as online while no
                // location is available.
                if (currentBus == null) {
                    boolean success = fetchAndAssignCurrentBus();
                    if (!success) {
                        Timber.d("Fail to stop in server!");
                    }
                }

                if (currentBus != null) {
                    currentBus.put("online", false);
                    currentBus.saveInBackground();
                }


                checkAndSendStatus();
            }

            @Override
            public void onLocationUpdate(Location location) {
                // prevState is taken before this update changes the flags, so it records whether
                // the device had been interrupted (state 1).
                int prevState = checkAndSendStatus();
                SharedPreferences settings = mContext.getSharedPreferences("TransitiaDriver", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                if (location != null) {
                    // A location together with a cleared interrupt describes a working position;
                    // both are committed before the second check.
                    editor.putBoolean("isLocation", true);
                    if (location.getLatitude() != 0 && location.getLongitude() != 0) {

                    }
                }
                editor.putBoolean("interrupt", false);
                editor.commit();

                // Coming out of state 1, the driver was online before the loss. Online is restored
                // and pressedStart is cleared, so the next check gives 3 and the session resumes
                // without a new start press.
                if (prevState == 1) {
                    editor.putBoolean("pressedStart", false);
                    editor.putBoolean("online", true);
                    editor.commit();
                }


                // Example for a first start: isLocation true, online false, interrupt false and
                // pressedStart true give 2. Once online is stored and pressedStart cleared, the
                // same check gives 3.
                int state = checkAndSendStatus();
                Timber.d("Send Status on Location update: " + state);


                // Both coordinates are rounded by MathLocation before they are stored in the
                // server row.
                double lat = MathLocation.locationDecimalRounding(location.getLatitude());
                double lng = MathLocation.locationDecimalRounding(location.getLongitude());

                // pressedStart is cleared before the asynchronous query, so whatever the query
                // returns, the next check no longer gives 2.
                if (state == 2) {
                    editor.putBoolean("pressedStart", false);
                    editor.commit();
                    // Set object value
                    ParseUser currentUser = ParseUser.getCurrentUser();
                    final String licensePlate = currentUser.getString("lastLicense");
                    final String busLine = currentUser.getString("lastLineNo");
                    final String busLineEn = currentUser.getString("lastLineNoEN");

                    // Looks up the shared row by the license plate this user last used.
                    ParseQuery<ParseObject> query = ParseQuery.getQuery("BusNow");
                    query.whereEqualTo("licensePlate", licensePlate);
                    query.getFirstInBackground(new GetCallback<ParseObject>() {
                        public void done(ParseObject bus, ParseException e) {
                            // Only a missing row goes on to create one; on any other error the
                            // driver is back at ready.
                            if (e != null && e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                                Timber.d("Bus" + e.toString());
                                checkAndSendStatus();
                                return;
                            }
                            // Defaults used when recentBus is null. The name is written only when
                            // a new row is created.
                            String busName = "Unknown Bus";
                            String lineDetail = "A to B";
                            String lineId = "";
                            if (recentBus != null) {
                                lineDetail = recentBus.getDetail();
                                lineId = recentBus.getLineId();
                            }
                            // A null row here comes from the not-found case. A new online row is
                            // created with this user as lastUser.
                            if (bus == null) {
                                Timber.d("The getFirst request failed.");

                                bus = new ParseObject("BusNow");
                                bus.put("name", busName);
                                bus.put("licensePlate", licensePlate);

                                ParseGeoPoint point = new ParseGeoPoint(lat, lng);
                                bus.put("location", point);
                                bus.put("direction", "" + location.getBearing());
                                bus.put("speed", "0");
                                bus.put("lineNoEn", busLineEn);
                                bus.put("lineNo", busLine);
                                bus.put("lineId", lineId);
                                bus.put("lineDetail", lineDetail);
                                bus.put("lastUser", currentUser);
                                bus.put("online", true);

                                bus.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e != null) {
                                            Timber.d("Bus" + e.toString());
                                        } else {
                                            Timber.d("BusSave Successful");
                                        }
                                    }
                                });
                                // online is stored locally right away, before the save callback
                                // reports its result.
                                editor.putBoolean("online", true);
                            } else {
                                Timber.d("Retrieved the object.");
                                // Starts as online, and only a row held online by another user
                                // turns it off. A row already online under this same user is left
                                // unchanged and still counts as online.
                                editor.putBoolean("online", true);
                                // The query filters on this plate, so the plate normally matches.
                                // The else branch writes the row the same way as the offline case.
                                if (bus.getString("licensePlate").equals(licensePlate)) {
                                    if (!bus.getParseUser("lastUser").equals(currentUser) && bus.getBoolean("online") == true) {
                                        editor.putBoolean("online", false);
                                        Timber.d("Other user with Existing License Online");
                                    }
                                    else  if (bus.getBoolean("online") == false){
                                        Timber.d("My User with Existing License (Now offline) Online");

                                        ParseGeoPoint point = new ParseGeoPoint(lat, lng);
                                        bus.put("location", point);
                                        bus.put("direction", "" + location.getBearing());
                                        bus.put("speed", "0");
                                        bus.put("lineNo", busLine);
                                        bus.put("lineNoEn", busLineEn);
                                        bus.put("lineId", lineId);
                                        bus.put("lineDetail", lineDetail);
                                        bus.put("lastUser", currentUser);
                                        bus.put("online", true);

                                        bus.saveInBackground();
                                    } else {
                                        Timber.d("Unknown State");
                                    }
                                } else {

                                    ParseGeoPoint point = new ParseGeoPoint(lat, lng);
                                    bus.put("location", point);
                                    bus.put("direction", "" + location.getBearing());
                                    bus.put("speed", "0");
                                    bus.put("lineNo", busLine);
                                    bus.put("lineNoEn", busLineEn);
                                    bus.put("lineId", lineId);
                                    bus.put("lineDetail", lineDetail);
                                    bus.put("lastUser", currentUser);
                                    bus.put("online", true);

                                    bus.saveInBackground();

                                    Timber.d("Update License Online");
                                }
                            }
                            // Commits every flag written above through the editor of the enclosing
                            // location update.
                            editor.commit();
                            // Re-evaluated after the online flag is stored, usually giving 3
                            // (notification and timer start) or 5. Another user's online row is not
                            // kept as this driver's bus.
                            checkAndSendStatus();
                            if (settings.getBoolean("online", false)) {
                                currentBus = bus;
                            }
                        }
                    });

                } else if (state == 3) {

                    // Set object value
                    ParseUser currentUser = ParseUser.getCurrentUser();
                    final String licensePlate = currentUser.getString("lastLicense");
                    final String busLine = currentUser.getString("lastLineNo");
                    final String busLineEn = currentUser.getString("lastLineNoEN");

                    ParseQuery<ParseObject> query = ParseQuery.getQuery("BusNow");
                    query.whereEqualTo("licensePlate", licensePlate);
                    query.getFirstInBackground(new GetCallback<ParseObject>() {
                        public void done(ParseObject bus, ParseException e) {
                            // Any error, including a missing row, drops this location update
                            // without changing the state.
                            if (e != null) {
                                Timber.d("Bus" + e.toString());
                                return;
                            }

                            // The server row was set offline for this user. This is handled like a
                            // stop press: state 4 removes the notification and marks the bus
                            // offline. On the fix that ends an interruption the row is offline
                            // because the GPS loss set it so, and tracking resumes.
                            if (prevState != 1 && bus.getParseUser("lastUser").equals(currentUser) && bus.getBoolean("online") == false) {
                                SharedPreferences settings = mContext.getSharedPreferences("TransitiaDriver", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putBoolean("pressedStop", true);
                                editor.commit();
                                // Same sequence as onStopButtonPressed. The settings, editor and
                                // state here are new locals that shadow those of the enclosing
                                // update.
                                int state = checkAndSendStatus();
                                if (currentBus != null && state == 4) {
                                    currentBus.put("online", false);
                                    currentBus.saveInBackground();
                                }
                            }
                            else {
                                ParseGeoPoint point = new ParseGeoPoint(lat, lng);
                                Timber.d("Connected");

                                // Reached when tracking starts without a cached row, for example
                                // after the service was recreated. The notification and timer are
                                // restarted, since a new instance has neither. The blocking lookup
                                // runs off the main thread, and the next fix is sent with its row.
                                if (currentBus == null) {
                                    Timber.d("Current Bus is nil");
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            fetchAndAssignCurrentBus();
                                        }
                                    }).start();
                                    if (!isTimerStart) {
                                        startNotification(getString(R.string.normal_noti), getTimerFormat(totalTime));
                                        startMainTimer();
                                    }
                                    return;
                                }


                                // direction is the bearing from the previously held position to
                                // this one, whereas a newly created row uses the device's own
                                // bearing. speed is always written as "0".
                                ParseGeoPoint last_location = currentBus.getParseGeoPoint("location");
                                double bearing = MathLocation.bearing(last_location.getLatitude(), last_location.getLongitude(),
                                        point.getLatitude(), point.getLongitude());

                                // currentBus changes in memory before the save, so the next
                                // bearing starts from this point even if the save fails.
                                currentBus.put("location", point);
                                currentBus.put("direction", "" + bearing);
                                currentBus.put("speed", "0");
                                currentBus.put("online", true);

                                currentBus.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e != null) {
                                            Timber.d("Parse Error" + e.toString());
                                        } else {
                                            Timber.d("Parse currentBus Save Successful");

                                        }
                                    }
                                });
                                // online stays true after each successful lookup, which keeps the
                                // next check at state 3.
                                editor.putBoolean("online", true);
                                editor.commit();
                            }
                        }
                    });
                }
            }
        });
        // Registration happens only after the listener is wired. checkGPS runs once here, so a
        // disabled GPS is reported at start.
        locationManager.addGpsStatusListener(mGPSStatusCustom);
        checkGPS();
        locationManager.requestLocationUpdates(
                gpsProvider, mUpdateIntervalInMillis, mUpdateIntervalminDistance, mGPSStatusCustom);
    }



    /**
     * Runs the query synchronously. It returns false and leaves currentBus untouched when the
     * query throws or the row is online under another user. Otherwise currentBus becomes the
     * found row.
     */
    public boolean fetchAndAssignCurrentBus() {
        // recentBus is reloaded if it is empty, so the line data below can be filled in.
        if (recentBus == null) {
            initializeCurrentBusData();
        }

        // Set object value
        ParseUser currentUser = ParseUser.getCurrentUser();
        String licensePlate = currentUser.getString("lastLicense");
        String busLine = currentUser.getString("lastLineNo");
        String busLineEn = currentUser.getString("lastLineNoEN");

        ParseQuery<ParseObject> query = ParseQuery.getQuery("BusNow");
        query.whereEqualTo("licensePlate", licensePlate);
        try {
            // getFirst blocks the calling thread until the server answers. The state 3 path runs
            // this method on a new thread; the back press and GPS stop call it inline.
            ParseObject bus = query.getFirst();

            String lineDetail = "A to B";
            String lineId = "";
            if (recentBus != null) {
                lineDetail = recentBus.getDetail();
                lineId = recentBus.getLineId();
            }

                if (bus != null) {
                    Timber.d("Retrieved the object.");
                    if (bus.getString("licensePlate").equals(licensePlate)) {
                        // Another user's online row ends the method with false. An online row of
                        // this same user ("Unknown State") is left unchanged but is still assigned
                        // below.
                        if (!bus.getParseUser("lastUser").equals(currentUser) && bus.getBoolean("online") == true) {
                            Timber.d("Other user with Existing License Online");
                            return false;
                        }
                        else  if (bus.getBoolean("online") == false){
                            Timber.d("My User with Existing License (Now offline) Online");

                            // Don't update geopoint for previous location
                            bus.put("speed", "0");
                            bus.put("lineNo", busLine);
                            bus.put("lineNoEn", busLineEn);
                            bus.put("lineId", lineId);
                            bus.put("lineDetail", lineDetail);
                            bus.put("lastUser", currentUser);
                            bus.put("online", true);

                            bus.saveInBackground();
                        } else {
                            Timber.d("Unknown State");
                        }
                    } else {

                        // Don't update geopoint for previous location
                        bus.put("speed", "0");
                        bus.put("lineNo", busLine);
                        bus.put("lineNoEn", busLineEn);
                        bus.put("lineId", lineId);
                        bus.put("lineDetail", lineDetail);
                        bus.put("lastUser", currentUser);
                        bus.put("online", true);

                        bus.saveInBackground();

                        Timber.d("Update License Online");
                    }
                }

            // Reached on every path except the other-user case. A null bus would also be assigned
            // here, and true returned.
            currentBus = bus;
            return true;


        } catch (ParseException error) {
            error.printStackTrace();
        }
        return false;
    }

    public void checkGPS() {
        // GPSStatusCustom decides whether to report the GPS. State 7 goes straight to
        // ServiceBroadcast, so the timer stop and clear access of this class's case 7 are not run
        // from here.
        boolean showDialog = mGPSStatusCustom.checkGPS();
        if (showDialog == true) {
            serviceBroadcast.sendEventToFragment(7);
        }
    }

    /**
     * The reconnect countdown, non-null only while it runs. State 1 starts it, state 3 and
     * onDestroy cancel it, and onFinish clears it.
     */
    CountDownTimer cdt = null;
    /**
     * 30000 ms in total, ticking every 1000 ms.
     */
    public final int TIMEOUT_LENGTH = 30*1000;
    public final int TIMEOUT_INTERVAL = 1000;

    /**
     * Derives the state from five preference flags, tested in the order below, and the first match
     * wins. Every path goes through saveStatusAndSendEvent, and the number is returned so callers
     * can branch on it. Example: start and stop both set match nothing and give -1, as does any
     * combination not listed.
     */
    public int checkAndSendStatus() {
        SharedPreferences settings = mContext.getSharedPreferences("TransitiaDriver", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        boolean isLocation = settings.getBoolean("isLocation", false);
        boolean isOnline = settings.getBoolean("online", false);
        boolean isInterrupted = settings.getBoolean("interrupt", false);
        boolean pressStart = settings.getBoolean("pressedStart", false);
        boolean pressStop = settings.getBoolean("pressedStop", false);
        int state = 0;

        Timber.d("isLocation: "+ isLocation + " isOnline: " + isOnline + " isInterrupted: " + isInterrupted + " pressStart: " + pressStart + " pressStop: " + pressStop);

        if (isLocation == true && isOnline == false && isInterrupted == false
                && pressStart == false && pressStop == false) {
            // state 5
            state = 5;
            saveStatusAndSendEvent(editor, state);
        } else if (isLocation == true && isOnline == false && isInterrupted == false
                && pressStart == true && pressStop == false) {
            // state 2
            state = 2;
            saveStatusAndSendEvent(editor, state);
        } else if (isLocation == true && isOnline == true && isInterrupted == false
                && pressStart == false && pressStop == false) {
            // state 3

            if (cdt != null) {
                // Recovering within the countdown cancels it, so state 6 is not sent.
                cdt.cancel();
                cdt = null;
            }
            state = 3;
            saveStatusAndSendEvent(editor, state);
        } else if (isLocation == false && isOnline == false && isInterrupted == true
                && pressStart == false && pressStop == false) {
            // state 1

            if (cdt == null) {
                // Started only if none is running, so repeated state 1 checks within the window do
                // not restart the 30 s. The forced update tries to recover at once.
                startCountDownTimer();
                forceLocationUpdate();

            }

            state = 1;
            saveStatusAndSendEvent(editor, state);
        } else if (pressStart == false && pressStop == true) {
            // state 4
            state = 4;
            // State 4 ignores location and online: a stop press wins whenever no start is pending.
            saveStatusAndSendEvent(editor, state);
        } else {
            // unknown state
            state = -1;
            saveStatusAndSendEvent(editor, state);
        }

        Timber.d("Current state: " + state);
        return state;
    }

    /**
     * An event is sent and the status stored only on a change, when appTerminate asks for a
     * resend, or when the stored status is 5. Example: stored 3 and new 3 without appTerminate
     * send nothing; stored 5 and new 5 send again on every check. appTerminate is cleared in the
     * same commit.
     */
    public int saveStatusAndSendEvent(SharedPreferences.Editor editor, int state) {

        SharedPreferences settings = mContext.getSharedPreferences("TransitiaDriver", Context.MODE_PRIVATE);
        int current_state = settings.getInt("status", -1);
        boolean force_send_event = settings.getBoolean("appTerminate", false);
        Timber.d("Save status and send event Current: " + current_state + " state: " + state);
        if (current_state != state || force_send_event == true || current_state == 5) {
            // The local effects and the UI event run first; the new status and the cleared
            // appTerminate are committed after them.
            sendEventToFragment(state);
            editor.putInt("status", state);
            editor.putBoolean("appTerminate", false);
            editor.commit();
        }

        return state;
    }

    public void startCountDownTimer() {
        // onFinish sends 6 through sendEventToFragment directly, without storing it as the status,
        // so the stored status stays 1. It then clears cdt so that a later state 1 can start a new
        // countdown.
        cdt = new CountDownTimer(TIMEOUT_LENGTH, TIMEOUT_INTERVAL) {

            public void onTick(long millisUntilFinished) {
                Timber.d("Countdown seconds remaining: " + millisUntilFinished / 1000);
            }

            public void onFinish() {
                Timber.d("Timer finished");
                sendEventToFragment(6);
                cdt = null;
            }
        };
        cdt.start();
    }

    /**
     * Applies the local effect of a state, then forwards the number to the UI through
     * ServiceBroadcast, creating it if needed. Numbers without a case, such as -1, are only
     * forwarded. Only 3 starts the notification and timer, only 4 removes the notification, and
     * only 4 and 7 set clear access to true.
     */
    public void sendEventToFragment(int status) {
        switch (status) {
            case 1:
                // Case retry EX. Internet not connect, GPS lose, 3G/4G Loss
                stopMainTimer();
                setClearAccess(false);
                break;
            case 2:
                // Case Start Background
                stopMainTimer();
                setClearAccess(false);
                break;
            case 3:
                // Case Ready to Go
                startNotification(getString(R.string.normal_noti), getTimerFormat(totalTime));
                startMainTimer();
                setClearAccess(false);
                break;
            case 4:
                // Case Busline Stop
                stopMainTimer();
                setClearAccess(true);
                removeNotification();
                break;
            case 5:
                // Case Start Driver no bus line
                resetMainTimer();
                setClearAccess(false);
                break;
            case 6:
                // Case Countdown Timer finished
                stopMainTimer();
                setClearAccess(false);
                break;
            case 7:
                // Case GPS not open
                stopMainTimer();
                setClearAccess(true);

                break;
            default:

        }

        if (serviceBroadcast == null) {
            serviceBroadcast = new ServiceBroadcast(mContext);
        }
        serviceBroadcast.sendEventToFragment(status);

    }

    /**
     * Writes the same value to both access keys in one commit.
     */
    public void setClearAccess(boolean clear) {
        SharedPreferences settings = mContext.getSharedPreferences("TransitiaDriver", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("clearAccess", clear);
        editor.putBoolean("clearSecondAccess", clear);
        editor.commit();
    }
}
