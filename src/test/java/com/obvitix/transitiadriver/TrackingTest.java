/*
 * Runs the tracking screen (screen index 6) and LocationTrackingService together against the
 * backend. It feeds positions through the shadow LocationManager and reads the BusNow row for the
 * test's plate. setUp builds MainActivity and stores a bus for a new plate through
 * Backend.pickBus. openTrackingScreen shows the screen and builds the service from the intent that
 * screen started, and startTrip walks the status from Initialize through Ready and Connecting to
 * an outcome. Built services are kept in a list, so tearDown destroys any still alive before the
 * activity.
 */
package com.obvitix.transitiadriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.obvitix.transitiadriver.network.NetworkConstant;
import com.obvitix.transitiadriver.services.v2.LocationTrackingService;
import com.parse.ParseUser;

import io.nlopez.smartlocation.location.utils.LocationState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** Tracking (job 6): Location2Fragment and the v2 service, against the running backend. */
@RunWith(RobolectricTestRunner.class)
// The service's timer reads System.currentTimeMillis: instrumenting its package puts it on the
// looper's clock.
@Config(shadows = GpsStatusLocationManager.class,
        instrumentedPackages = "com.obvitix.transitiadriver.services.v2")
public class TrackingTest {

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;

    private final Application application = RuntimeEnvironment.getApplication();
    private final List<ServiceController<LocationTrackingService>> services = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private LocationManager locationManager;
    private ParseUser user;
    private String plate;
    /**
     * The time base for positions: fix(..., s) stamps a location at start + s seconds, so only
     * differences in s matter.
     */
    private final long start = SystemClock.elapsedRealtime();

    @Before
    public void setUp() throws Exception {
        // Other tests can leave the static URL pointing at a dead address.
        NetworkConstant.API_URL = Backend.API_URL;
        // SmartLocation keeps the first application's LocationManager for the whole JVM.
        ReflectionHelpers.setStaticField(LocationState.class, "instance", null);
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        locationManager = (LocationManager) application.getSystemService(LocationManager.class);
        // With the GPS provider on, the screen finds location enabled.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // What the licence and line screens leave behind: the plate on the user, a stored bus.
        plate = "TT-" + UUID.randomUUID().toString().substring(0, 8);
        user = Backend.pickBus(activity, plate);
    }

    @After
    public void tearDown() {
        // Destroys the services the test did not end itself, then the activity. The idle runs the
        // callbacks that teardown posted.
        for (ServiceController<LocationTrackingService> service : services) {
            service.destroy();
        }
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tripGoesOnlineSendsItsPositionAndEndsOnBack() throws Exception {
        // Both permissions are granted before the screen opens, so it starts the service without
        // asking.
        shadowOf(application).grantPermissions(FINE, COARSE);
        LocationTrackingService service = openTrackingScreen();
        assertEquals(plate, text(R.id.tracking_license));
        // This text comes from the detail of the line that pickBus stored.
        assertEquals("Happy Land - Memorial Bridge", text(R.id.tracking_path_start));

        startTrip(R.string.tracking_status_connected);
        // During a trip Start is off, Stop is on and Back is hidden.
        assertButtons(false, true, false);
        JSONObject row = busNow();
        assertEquals(user.getObjectId(), row.getJSONObject("lastUser").getString("objectId"));
        // The row carries the user pointer and the "line8" id of the stored bus.
        assertEquals("line8", row.getString("lineId"));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(activity.getString(R.string.normal_noti),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // One minute later, about 1 km due east: rounded position, bearing east, about 60 km/h.
        fix(13.75630004, 100.50925, 61);
        // 0.00925 degrees of longitude at latitude 13.7563 is about 111.32 km × 0.00925 ×
        // cos(13.7563°) ≈ 1.0 km. Over the 60 s from second 1 to second 61, that gives 60 km/h.
        Backend.idleUntil(() -> busNow().optJSONObject("location").optDouble("longitude") == 100.50925);
        row = busNow();
        // The row holds 13.7563, not the 13.75630004 that was sent.
        assertEquals(13.7563, row.getJSONObject("location").getDouble("latitude"), 1e-9);
        assertEquals(90, Double.parseDouble(row.getString("direction")), 0.01);
        assertEquals(60, Double.parseDouble(row.getString("speed")), 1);
        // 3725 s is 1 h, 2 min and 5 s of looper time, which the trip clock shows as 01:02:05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3725));
        assertEquals("01:02:05", text(R.id.tracking_time));

        activity.findViewById(R.id.tracking_stopBtn).performClick();
        // Stop marks the row offline; the wait is needed because the save answers later.
        Backend.idleUntil(() -> !busNow().optBoolean("online", true));
        assertEquals(activity.getString(R.string.tracking_status_disconnected), text(R.id.tracking_status));
        // After Stop, only Back is available.
        assertButtons(false, false, true);

        back();
        // Back leaves tracking for the licence screen.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof BusDetailAccessFragment);
    }

    @Test
    public void aRowOfAnotherUserIsTakenOverOnlyWhenItIsOffline() throws Exception {
        shadowOf(application).grantPermissions(FINE, COARSE);
        JSONObject other = new JSONObject().put("__type", "Pointer").put("className", "_User")
                .put("objectId", "someoneElse");
        // Another user's online row with the same plate, created with the master key.
        String id = Backend.call("POST", "classes/BusNow", new JSONObject().put("licensePlate", plate)
                .put("online", true).put("lastUser", other)).getString("objectId");

        LocationTrackingService service = openTrackingScreen();
        // That online row blocks this trip, so the status ends at disconnected.
        startTrip(R.string.tracking_status_disconnected);
        assertButtons(false, false, true);
        // The GPS engine starting again re-runs state 2, which marks the row the service holds offline.
        ReflectionHelpers.<GpsStatus.Listener>getField(service, "gpsStatusListener")
                .onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
        Backend.idleFor(1000);
        // The other user's row keeps its owner and stays online.
        assertEquals("someoneElse", busNow().getJSONObject("lastUser").getString("objectId"));
        assertTrue(busNow().getBoolean("online"));

        // Back ends that service; the next screen starts over from Initialize.
        back();
        // With the row offline, the next trip may take it over.
        Backend.call("PUT", "classes/BusNow/" + id, new JSONObject().put("online", false));
        openTrackingScreen();
        startTrip(R.string.tracking_status_connected);
        assertEquals(user.getObjectId(), busNow().getJSONObject("lastUser").getString("objectId"));
    }

    @Test
    public void aSaveThatFailsWhileConnectingIsTriedAgainWithTheNextFix() throws Exception {
        shadowOf(application).grantPermissions(FINE, COARSE);
        // An offline row of another user that this app may read but not write.
        String id = Backend.call("POST", "classes/BusNow", new JSONObject().put("licensePlate", plate)
                .put("online", false).put("lastUser", new JSONObject().put("__type", "Pointer")
                        .put("className", "_User").put("objectId", "someoneElse"))
                .put("ACL", new JSONObject().put("*", new JSONObject().put("read", true)))).getString("objectId");
        openTrackingScreen();
        // The save fails, so the status stays at connecting.
        startTrip(R.string.tracking_status_connecting);
        Backend.idleFor(1000);
        assertEquals(activity.getString(R.string.tracking_status_connecting), text(R.id.tracking_status));

        // Public write now allows the app's next save.
        Backend.call("PUT", "classes/BusNow/" + id, new JSONObject().put("ACL", new JSONObject()
                .put("*", new JSONObject().put("read", true).put("write", true))));
        // The next fix is 111 m on at the same time as the last: no speed.
        fix(13.7573, 100.5, 1);
        // The next position triggers the save again, and this time it succeeds.
        Backend.idleUntil(() -> activity.getString(R.string.tracking_status_connected).equals(text(R.id.tracking_status)));
        assertEquals(user.getObjectId(), busNow().getJSONObject("lastUser").getString("objectId"));
        // The distance is 0.001 degrees of latitude, about 111 m, but the two positions share a
        // timestamp, so the sent speed is 0.
        assertEquals(0, Double.parseDouble(busNow().getString("speed")), 0);
    }

    @Test
    public void speedIsSentInAnyLocaleAndUpdatesEndWithTheService() throws Exception {
        shadowOf(application).grantPermissions(FINE, COARSE);
        // Restored in finally so later tests run in the usual locale.
        Locale locale = Locale.getDefault();
        // A decimal comma: 60 km/h is formatted "60,0".
        Locale.setDefault(Locale.GERMANY);
        try {
            openTrackingScreen();
            startTrip(R.string.tracking_status_connected);
            fix(13.75630004, 100.50925, 61);
            Backend.idleUntil(() -> busNow().optJSONObject("location").optDouble("longitude") == 100.50925);
            // Double.parseDouble accepts only a dot, so this passes only if the row's speed string
            // does not follow the German format.
            assertEquals(60, Double.parseDouble(busNow().getString("speed")), 1);
        } finally {
            Locale.setDefault(locale);
        }
        // Destroying the service must remove every location listener it registered.
        services.remove(0).destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withLocationOffTheScreenShowsNoGpsAndTheSettingsAlert() {
        shadowOf(application).grantPermissions(FINE, COARSE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both providers off, the screen cannot get a location.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        openTrackingScreen();

        assertEquals(activity.getString(R.string.tracking_status_no_gps), text(R.id.tracking_status));
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        // The alert offers the location settings; its title is fixed text.
        assertEquals("GPS is not enabled", shadowOf(alert).getTitle().toString());
        assertButtons(false, false, true);
    }

    @Test
    public void theServiceStartsOnlyOnceThePermissionIsGranted() {
        // No permission has been granted here, so the screen asks for it instead of starting the
        // service.
        activity.showFragment(6, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(application).getNextStartedService());
        Location2Fragment screen = (Location2Fragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // The first permission requested is fine location.
        assertEquals(FINE, asked[0]);

        // A denial shows a toast and starts no service.
        screen.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Not Granted.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(application).getNextStartedService());

        shadowOf(application).grantPermissions(FINE, COARSE);
        // After a grant, the same callback starts the tracking service.
        screen.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(LocationTrackingService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());
    }

    /** Shows the tracking screen and builds the service it starts, as the system would. */
    private LocationTrackingService openTrackingScreen() {
        // The screen starts the service; Robolectric only records the intent.
        activity.showFragment(6, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the recorded intent off the queue, so the next call sees only services started
        // later.
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(LocationTrackingService.class.getName(), started.getComponent().getClassName());
        // Only create() runs, not onStartCommand; the service is built from the same intent the
        // screen sent.
        ServiceController<LocationTrackingService> service =
                Robolectric.buildService(LocationTrackingService.class, started).create();
        // Kept so back() or tearDown destroys it.
        services.add(service);
        // Runs the work the service and the screen posted when the service was created.
        shadowOf(Looper.getMainLooper()).idle();
        return service.get();
    }

    /** First fix (Ready), Start (Connecting), a fix at 13.7563, 100.5 at second 1, then the outcome. */
    private void startTrip(int outcome) throws InterruptedException {
        assertEquals(activity.getString(R.string.tracking_status_initialize), text(R.id.tracking_status));
        // The first position, at second 0, moves the status from Initialize to Ready.
        fix(13.7563, 100.5, 0);
        assertEquals(activity.getString(R.string.tracking_status_ready), text(R.id.tracking_status));
        assertButtons(true, false, true);
        activity.findViewById(R.id.tracking_startBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.tracking_status_connecting), text(R.id.tracking_status));
        assertButtons(false, true, false);
        // A second position at the same spot one second later lets the connecting step save the
        // row.
        fix(13.7563, 100.5, 1);
        String expected = activity.getString(outcome);
        // The outcome comes after a backend round trip, so the test waits for it.
        Backend.idleUntil(() -> expected.equals(text(R.id.tracking_status)));
    }

    /** Back ends the service (-2); the system then destroys it. */
    private void back() {
        activity.findViewById(R.id.tracking_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The last service built belongs to the screen that is open.
        ServiceController<LocationTrackingService> service = services.remove(services.size() - 1);
        // Back makes the service stop itself; destroy then does what the system would.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    private void fix(double latitude, double longitude, long second) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // An accuracy of 5 m.
        location.setAccuracy(5);
        location.setTime(start + second * 1000);
        // Both clocks get the same offset, so the time between positions equals the difference in
        // their second arguments.
        location.setElapsedRealtimeNanos((start + second * 1000) * 1000000);
        shadowOf(locationManager).simulateLocation(location);
        // Delivers the location to the listeners before the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject busNow() {
        try {
            // The first row for the plate. With no row, getJSONObject(0) throws and the error
            // comes back as an AssertionError.
            return Backend.find("BusNow", new JSONObject().put("licensePlate", plate)).getJSONObject(0);
        } catch (Exception e) {
            // Unchecked so busNow can run inside the idleUntil lambdas.
            throw new AssertionError(e);
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertButtons(boolean start, boolean stop, boolean back) {
        assertEquals(start, activity.findViewById(R.id.tracking_startBtn).isEnabled());
        assertEquals(stop, activity.findViewById(R.id.tracking_stopBtn).isEnabled());
        // Back is checked by visibility, while Start and Stop are checked by enabled state.
        assertEquals(back, activity.findViewById(R.id.tracking_back).getVisibility() == View.VISIBLE);
    }
}
