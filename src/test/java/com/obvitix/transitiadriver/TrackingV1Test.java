/*
 * Drives the version 1 tracking screen under Robolectric. Each test picks a bus by a random plate,
 * opens the screen inside MainActivity, builds LocationTrackingService from the intent the screen
 * started, and feeds it fixes through the shadow LocationManager. Assertions read three places:
 * the screen's TextViews, the BusNow row that Backend finds for the plate, and the event codes the
 * service broadcasts locally, collected in setUp. showTrackingScreen must run before giveFix or
 * text, and goOnline chains both with Start; waits go through the main looper or
 * Backend.idleUntil.
 */
package com.obvitix.transitiadriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.obvitix.transitiadriver.network.NetworkConstant;
import com.obvitix.transitiadriver.services.v1.LocationTrackingService;
import com.obvitix.transitiadriver.services.v2.ServiceBroadcast;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Tracking screen v1 (LocationFragment, index 2) with its service, services.v1.LocationTrackingService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GpsStatusLocationManager.class)
public class TrackingV1Test {

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Eight random characters keep each test's BusNow row apart from rows left by earlier tests on
     * the same backend.
     */
    private final String plate = "V1-" + UUID.randomUUID().toString().substring(0, 8);
    /**
     * Filled in broadcast order, but only when the main looper runs, since LocalBroadcastManager
     * delivers queued broadcasts there.
     */
    private final List<Integer> events = new ArrayList<>();
    private MainActivity activity;
    private LocationTrackingService service;

    @Before
    public void setUp() {
        // Clearing here as well as after each test drops any instance left behind before this
        // class ran, so the receiver below is the only one.
        forgetReceivers();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra records 0, which no expected list contains.
                events.add(intent.getIntExtra(ServiceBroadcast.EVENT_BROADCAST, 0));
            }
        }, new IntentFilter(ServiceBroadcast.SERVICE_TO_LOCATION_BROADCAST));
    }

    @After
    public void forgetReceivers() {
        // LocalBroadcastManager is a static singleton: its receivers would outlive the test's app.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @Test
    public void driverGoesOnlineStopsAndGoesBack() throws Exception {
        goOnline();
        assertEquals(plate, text(R.id.tracking_license));
        // The codes follow the status table tested below: 5 for location only, 2 with Start
        // pressed, 3 once online.
        assertEquals(Arrays.asList(-1, 5, 2, 3), events);
        // 13.752 is fix 2 (13.75 + 2 / 1000), the first fix after Start, so fix 1 never reached
        // the row.
        assertEquals(13.752, latitude(), 1e-9);
        // the service's timer counts wall-clock time: let real time pass with the looper's
        for (int i = 0; i < 50 && text(R.id.tracking_time).equals("00:00:00"); i++) {
            passTime(100);
        }
        assertNotEquals("00:00:00", text(R.id.tracking_time));

        // a fix while online moves the bus on the backend
        giveFix(3);
        // Fix 3 gives 13.75 + 0.003 = 13.753.
        Backend.idleUntil(() -> latitude() == 13.753);
        // a fix while online whose lookup fails (the row hidden from the app) changes nothing
        String path = "classes/BusNow/" + busNow().getString("objectId");
        // An empty ACL hides the row from the app, so its next lookup fails.
        Backend.call("PUT", path, new JSONObject().put("ACL", new JSONObject()));
        giveFix(4);
        // A fixed wait, since there is no state change to wait for.
        Backend.idleFor(1000);
        assertEquals(activity.getString(R.string.tracking_status_connected), text(R.id.tracking_status));
        assertEquals(13.753, latitude(), 1e-9);
        // Public read and write come back so the Stop below can reach the row.
        Backend.call("PUT", path, new JSONObject().put("ACL", new JSONObject()
                .put("*", new JSONObject().put("read", true).put("write", true))));

        activity.findViewById(R.id.tracking_stopBtn).performClick();
        Backend.idleUntil(() -> !busNow().optBoolean("online"));
        assertEquals(activity.getString(R.string.tracking_status_disconnected), text(R.id.tracking_status));
        String stoppedAt = text(R.id.tracking_time);
        passTime(1500);
        // After Stop, 1.5 s of real and looper time leaves the timer unchanged.
        assertEquals(stoppedAt, text(R.id.tracking_time));

        activity.findViewById(R.id.tracking_back).performClick();
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof BusDetailAccessFragment);
        // Back adds 4, the code the table gives for pressedStop.
        assertEquals(Arrays.asList(-1, 5, 2, 3, 4), events);
    }

    @Test
    public void losingTheProviderWhileOnlineReconnectsThenTimesOut() throws Exception {
        goOnline();
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        // Only the network provider, the one giveFix uses, goes off.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        idle();
        assertEquals(activity.getString(R.string.tracking_status_reconnecting), text(R.id.tracking_status));
        Backend.idleUntil(() -> !busNow().optBoolean("online"));
        // A fix before the countdown ends goes back online; a second loss counts down again.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        giveFix(3);
        assertEquals(activity.getString(R.string.tracking_status_connected), text(R.id.tracking_status));
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        idle();
        // Looper time alone, with no real sleep, is enough to reach the timeout asserted below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(activity.getString(R.string.tracking_status_timeout), text(R.id.tracking_status));
        assertTrue(activity.findViewById(R.id.tracking_startBtn).isEnabled());
        // In order: 1 at the first loss, 3 when fix 3 reconnects, 1 at the second loss, and 6 at
        // the timeout.
        assertEquals(Arrays.asList(-1, 5, 2, 3, 1, 3, 1, 6), events);
    }

    @Test
    public void withGpsOffTheScreenShowsNoGpsAndTheSettingsAlert() throws Exception {
        showTrackingScreen(false);
        assertEquals(activity.getString(R.string.tracking_status_no_gps), text(R.id.tracking_status));
        assertFalse(activity.findViewById(R.id.tracking_startBtn).isEnabled());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aPlateOnlineUnderAnotherDriverSendsTheScreenBackToReady() throws Exception {
        // The id is "other" plus the plate's eight random characters, so it differs from the test
        // driver.
        JSONObject otherDriver = new JSONObject().put("__type", "Pointer").put("className", "_User")
                .put("objectId", "other" + plate.substring(3));
        // The row exists and is online before the screen opens.
        Backend.call("POST", "classes/BusNow", new JSONObject().put("licensePlate", plate)
                .put("online", true).put("lastUser", otherDriver));
        showTrackingScreen(true);
        giveFix(1);
        activity.findViewById(R.id.tracking_startBtn).performClick();
        idle();
        giveFix(2);
        // Waits for the fourth event, the one that follows fix 2.
        Backend.idleUntil(() -> events.size() >= 4);
        // After Start the status falls back to 5 instead of reaching 3.
        assertEquals(Arrays.asList(-1, 5, 2, 5), events);
        assertEquals(activity.getString(R.string.tracking_status_ready), text(R.id.tracking_status));
        JSONArray rows = Backend.find("BusNow", new JSONObject().put("licensePlate", plate));
        // One row: the app neither adds a second row nor changes lastUser.
        assertEquals(1, rows.length());
        assertTrue(rows.getJSONObject(0).getBoolean("online"));
        assertEquals(otherDriver.getString("objectId"), rows.getJSONObject(0).getJSONObject("lastUser").getString("objectId"));

        // Back leaves the other driver's row online.
        activity.findViewById(R.id.tracking_back).performClick();
        Backend.idleFor(1000);
        assertTrue(busNow().getBoolean("online"));
    }

    @Test
    public void checkAndSendStatusFollowsItsTableAndSendsOnChangeOrReady() {
        setLocationOn(true);
        // A bare service with no activity; only onCreate runs.
        service = Robolectric.buildService(LocationTrackingService.class).create().get();
        // The same preferences file the service reads its flags from and writes "status" to.
        SharedPreferences settings = application.getSharedPreferences("TransitiaDriver", Context.MODE_PRIVATE);
        // flags: L isLocation, O online, I interrupt, S pressedStart, P pressedStop
        Object[][] table = {{"L", 5}, {"LS", 2}, {"LO", 3}, {"I", 1}, {"LOI", -1}, {"P", 4}, {"LOISP", -1},
                {"LOIP", 4}, {"LOS", -1}, {"LOS", -1}, {"L", 5}, {"L", 5}};
        for (Object[] row : table) {
            String flags = (String) row[0];
            // commit finishes the write before checkAndSendStatus reads it.
            settings.edit().putBoolean("isLocation", flags.contains("L")).putBoolean("online", flags.contains("O"))
                    .putBoolean("interrupt", flags.contains("I")).putBoolean("pressedStart", flags.contains("S"))
                    .putBoolean("pressedStop", flags.contains("P")).commit();
            // The flags string is the failure message, so a failing row names itself.
            assertEquals(flags, row[1], service.checkAndSendStatus());
            assertEquals(flags, row[1], settings.getInt("status", 0));
        }
        idle();
        // Twelve rows give eleven events: the second "LOS" repeats -1 and sends nothing, while
        // both trailing "L" rows send 5 again.
        assertEquals(Arrays.asList(5, 2, 3, 1, -1, 4, -1, 4, -1, 5, 5), events);
    }

    /** Ready after the first fix, then Start and a second fix: online on the screen and the backend. */
    private void goOnline() throws Exception {
        showTrackingScreen(true);
        giveFix(1);
        assertEquals(activity.getString(R.string.tracking_status_ready), text(R.id.tracking_status));
        activity.findViewById(R.id.tracking_startBtn).performClick();
        idle();
        giveFix(2);
        // Both must hold, since the screen and the backend update separately.
        Backend.idleUntil(() -> text(R.id.tracking_status).equals(activity.getString(R.string.tracking_status_connected))
                && busNow().optBoolean("online"));
    }

    /** The tracking screen over a stored BusItem, with the started service built by the host. */
    private void showTrackingScreen(boolean locationOn) throws Exception {
        // Set before the activity exists so its network calls reach Backend's server.
        NetworkConstant.API_URL = Backend.API_URL;
        setLocationOn(locationOn);
        Backend.pickBus(application, plate);

        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Index 2 is the tracking screen.
        activity.showFragment(2, false);
        idle();
        // Robolectric records startService without running the service, so the test builds it from
        // that intent, passing only through onCreate.
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(LocationTrackingService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(LocationTrackingService.class, started).create().get();
        idle();
    }

    private void setLocationOn(boolean on) {
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        // Both providers, so "off" leaves no source and "on" lets either report.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    /** Fix n: 0.001 degree and 20 s after fix n - 1, from the provider the service listens to. */
    private void giveFix(int n) {
        // Fix 3, for example, is 13.753, 100.503, stamped 60 s ahead of the current elapsed
        // realtime.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(13.75 + n / 1000d);
        location.setLongitude(100.5 + n / 1000d);
        location.setTime(System.currentTimeMillis());
        // The long literal keeps the product in long arithmetic; in int, 20 000 000 000 overflows.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + n * 20_000_000_000L);
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location);
        // Runs the listener callbacks the simulated fix posted.
        idle();
    }

    /** This test's BusNow row, or an empty object while there is none. */
    private JSONObject busNow() {
        try {
            JSONArray rows = Backend.find("BusNow", new JSONObject().put("licensePlate", plate));
            // An empty object makes optBoolean("online") false and latitude() 0 while no row
            // exists.
            return rows.length() == 0 ? new JSONObject() : rows.getJSONObject(0);
        } catch (Exception e) {
            // Unchecked, so the lambdas given to Backend.idleUntil can call it.
            throw new AssertionError(e);
        }
    }

    private double latitude() {
        JSONObject location = busNow().optJSONObject("location");
        return location == null ? 0 : location.optDouble("latitude");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void passTime(long millis) throws InterruptedException {
        // Sleeping and advancing the looper by the same amount moves the wall-clock timer and
        // posted callbacks together.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void idle() {
        // Runs only tasks already due, without moving the looper's clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
