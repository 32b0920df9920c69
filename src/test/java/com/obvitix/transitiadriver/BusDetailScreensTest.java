/*
 * Drives MainActivity's licence plate screen and bus line screen under Robolectric: it seeds the
 * local bus and line tables, then checks what the screens show and what they write to the user and
 * the backend. Each test calls show(index) to build a fresh activity on one screen, reads its
 * views, and uses shown() to see which fragment navigation reached. storeBuses and storeLines
 * write rows through the app's data sources before the screen opens. found checks the backend's
 * _User rows, and Backend.idleUntil waits for them because user saves answer asynchronously. The
 * random suffix keeps each test's plates, line ids and names apart from rows that other tests
 * leave.
 */
package com.obvitix.transitiadriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.obvitix.transitiadriver.database.BusItemDataSource;
import com.obvitix.transitiadriver.database.LineInfoItemDataSource;
import com.obvitix.transitiadriver.network.NetworkConstant;
import com.obvitix.transitiadriver.object.BusItem;
import com.obvitix.transitiadriver.object.LineInfo;
import com.obvitix.transitiadriver.object.LineInfoComparator;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/** The licence plate screen (MainActivity index 1) and the bus line screen (index 5). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class BusDetailScreensTest {

    /**
     * Four digits from 1000 to 9999, so a plate built as "123-" + suffix always has a four-digit
     * second part; the GO test relies on that length passing the plate check.
     */
    private final String suffix = String.valueOf(1000 + new Random().nextInt(9000));
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is private mode. Tests commit flags into the same preferences file before show() so
     * the screens read them when they open.
     */
    private final SharedPreferences settings = context.getSharedPreferences(Constants.PREFS_NAME, 0);
    private ActivityController<MainActivity> controller;

    /**
     * Builds and resumes a new MainActivity, then switches it to screen index; 1 is the licence
     * screen and 5 the line screen.
     */
    private MainActivity show(int index) {
        // A device grants it at install, as the manifest asks; Robolectric grants nothing itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // These screens read the lines table that each test fills; nothing listens at this address,
        // so no line sync adds other tests' lines.
        NetworkConstant.API_URL = "http://127.0.0.1:9";
        // setup() runs create, start and resume with a launcher intent, so the activity starts as
        // it would from the home screen.
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        controller.get().showFragment(index, false);
        // Runs the fragment transaction and any posted work, so findViewById can see the new
        // screen's views straight away.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * The fragment now in the main container; the tests compare its class to tell which screen
     * navigation reached.
     */
    private Fragment shown() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** True when one row of the class has these keys and values (key, value, key, value...). */
    private static boolean found(String className, Object... keysAndValues) {
        // Builds a where clause from the pairs. An odd count of arguments fails on the last key,
        // and that error comes back as an AssertionError.
        try {
            JSONObject where = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                where.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            // Exactly one matching row counts as found, so both zero and two or more matches give
            // false.
            return Backend.find(className, where).length() == 1;
        } catch (Exception e) {
            // Wrapped as an unchecked error so found can run inside Backend.idleUntil's
            // BooleanSupplier, which cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    /**
     * Stores one bus row per line, all with the same licence and the current user. Repeated calls
     * with the same plate therefore leave duplicate plates that the screens must collapse.
     */
    private void storeBuses(String licence, LineInfo... lines) {
        BusItemDataSource buses = new BusItemDataSource(context);
        buses.open();
        for (LineInfo line : lines) {
            buses.createBusItem(new BusItem(line, licence, ParseUser.getCurrentUser()));
        }
        buses.close();
    }

    @Test
    public void licenceScreenGoSavesThePlateOnTheUserAndOpensTheLineScreen() throws Exception {
        MainActivity activity = show(1);
        EditText start = activity.findViewById(R.id.bus_detail_license_start);
        EditText end = activity.findViewById(R.id.bus_detail_license_end);
        // Two characters leave focus in the first input. The third moves it to the second input,
        // as the next assert expects.
        start.setText("12");
        assertTrue(start.isFocused());
        start.setText("123");
        assertTrue(end.isFocused());
        end.setText(suffix);
        // Sends the keyboard's GO action, the same path a user's Go key takes.
        end.onEditorAction(EditorInfo.IME_ACTION_GO);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof BusDetailSecondAccessFragment);
        ParseUser user = ParseUser.getCurrentUser();
        // The user's save runs in the background. The test waits until the user has an objectId
        // and the backend row holds both parts joined by "-".
        Backend.idleUntil(() -> user.getObjectId() != null
                && found("_User", "objectId", user.getObjectId(), "lastLicense", "123-" + suffix));
    }

    @Test
    public void recentPlatesShowFourDistinctAndATapFillsTheInputsAndGoesOn() {
        // A single line serves every stored bus. The first and last first parts are equal, so six
        // rows hold five distinct plates.
        LineInfo line = new LineInfo("id" + suffix, "8", "8", "", "1", "2", "detail");
        for (String first : new String[]{"1กข", "2กข", "3กข", "4กข", "5กข", "1กข"}) {
            storeBuses(first + "-" + suffix, line);
        }
        MainActivity activity = show(1);
        GridView grid = activity.findViewById(R.id.bus_detail_recentGridView);
        Set<String> plates = new HashSet<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            plates.add(((Button) grid.getChildAt(i).findViewById(R.id.item_text)).getText().toString());
        }
        // Four children with four distinct texts: the grid drops the repeated plate and shows no
        // more than four. Which four it shows is not asserted.
        assertEquals(4, grid.getChildCount());
        assertEquals(4, plates.size());
        Button first = grid.getChildAt(0).findViewById(R.id.item_text);
        String plate = first.getText().toString();
        EditText start = activity.findViewById(R.id.bus_detail_license_start);
        EditText end = activity.findViewById(R.id.bus_detail_license_end);
        first.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A tap splits the plate at "-" into the two inputs.
        assertEquals(plate, start.getText() + "-" + end.getText());
        assertTrue(shown() instanceof BusDetailSecondAccessFragment);
        // Read from the local user, so the check needs no wait for the backend.
        assertEquals(plate, ParseUser.getCurrentUser().getString("lastLicense"));
    }

    @Test
    public void platesThatFailTheFormatCheckShowCheckLicenseAndStay() {
        MainActivity activity = show(1);
        EditText start = activity.findViewById(R.id.bus_detail_license_start);
        EditText end = activity.findViewById(R.id.bus_detail_license_end);
        String before = ParseUser.getCurrentUser().getString("lastLicense");
        // Not two parts; an empty first part; parts with a space and the wrong length; parts of the
        // wrong length; a part of the right length with a space.
        String[][] plates = {{"12", ""}, {"12-34", "56"}, {"", "3456"}, {"1 2 3", "3456"}, {"12", "34 56"},
                {"1234", "5678"}, {"12", "345"}, {"1 2", "3456"}};
        // Every bad plate must add exactly one toast with check_license and keep the licence
        // screen. The toast count matching i + 1 shows that no round added two toasts or none.
        for (int i = 0; i < plates.length; i++) {
            start.setText(plates[i][0]);
            end.setText(plates[i][1]);
            // Even rounds submit with the keyboard and odd rounds with the floating button, so
            // both ways of submitting meet the same check.
            if (i % 2 == 0) {
                end.onEditorAction(EditorInfo.IME_ACTION_GO);
            } else {
                activity.getFloatingActionButton().performClick();
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertEquals(activity.getString(R.string.check_license), ShadowToast.getTextOfLatestToast());
            assertTrue(shown() instanceof BusDetailAccessFragment);
        }
        // No bad plate reached the user: lastLicense is unchanged.
        assertEquals(before, ParseUser.getCurrentUser().getString("lastLicense"));
    }

    @Test
    public void ownerBmtaGetsPhoneKeypadsAndClearAccessEmptiesTheInputsOnce() {
        // commit() writes synchronously, so the owner is set before the screen reads it.
        settings.edit().putString(Constants.ACCESS_OWNER, "BMTA").commit();
        MainActivity activity = show(1);
        EditText start = activity.findViewById(R.id.bus_detail_license_start);
        EditText end = activity.findViewById(R.id.bus_detail_license_end);
        assertEquals(InputType.TYPE_CLASS_PHONE, start.getInputType());
        assertEquals(InputType.TYPE_CLASS_PHONE, end.getInputType());

        start.setText("12");
        end.setText("3456");
        // Pausing and resuming reruns onResume. With CLEAR_ACCESS set, the screen empties both
        // inputs and sets the flag back to false.
        settings.edit().putBoolean(Constants.CLEAR_ACCESS, true).commit();
        controller.pause().resume();
        assertEquals("", start.getText() + "" + end.getText());
        assertFalse(settings.getBoolean(Constants.CLEAR_ACCESS, true));
        start.setText("12");
        // The flag is now false, so a second resume keeps the typed text: the clearing happens
        // once per flag.
        controller.pause().resume();
        assertEquals("12", start.getText().toString());
    }

    /** Lines named as given, with ids "id" + name + suffix, English names name + "-" + suffix. */
    private List<LineInfo> storeLines(String... names) {
        // For example, name "8" with suffix "4321" gives id "id84321", English name "8-4321" and
        // detail "detail 8".
        List<LineInfo> lines = new ArrayList<>();
        for (String name : names) {
            lines.add(new LineInfo("id" + name + suffix, name, name + "-" + suffix, "", "1", "2", "detail " + name));
        }
        LineInfoItemDataSource dataSource = new LineInfoItemDataSource(context);
        dataSource.open();
        dataSource.createLineInfo(lines);
        dataSource.close();
        return lines;
    }

    /** The texts of the line screen's rows on screen, in order. */
    private List<String> rows() {
        // Idles first so the adapter's changes after a text change are laid out as child views.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = controller.get().findViewById(R.id.recycler_listview);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView line = list.getChildAt(i).findViewById(R.id.list_item_bus_line);
            TextView add = list.getChildAt(i).findViewById(R.id.list_item_add_bus_line_content);
            // A row is either a line row or the request-a-line row, so the text comes from
            // whichever of the two views it has. Only rows on screen are read; the class's h800dp
            // height leaves room for them.
            texts.add((line != null ? line : add).getText().toString());
        }
        return texts;
    }

    @Test
    public void lineScreenSearchListsMatchesAndPickingOneStoresTheBusAndOpensTracking() throws Exception {
        // Four of these names contain "8" and "5" does not, so searching "8" must list four rows.
        storeLines("108", "8", "5", "80", "18");
        String plate = "1กข-" + suffix;
        ParseUser.getCurrentUser().put("lastLicense", plate);
        // All five flags are set to true first. Picking a line must clear every one of them, as
        // the loop at the end checks.
        String[] flags = {Constants.INTERRUPT, Constants.HASLOCATION, Constants.ONLINE, Constants.PRESS_START,
                Constants.PRESS_STOP};
        for (String flag : flags) {
            settings.edit().putBoolean(flag, true).commit();
        }
        MainActivity activity = show(5);
        EditText search = activity.findViewById(R.id.bus_detail_busline);
        search.setText("zz" + suffix);
        // With no match, the list holds one row: the request_add_line text followed by the search
        // text.
        assertEquals(Arrays.asList(activity.getString(R.string.request_add_line) + " zz" + suffix), rows());
        search.setText("8");
        // The matches come in natural order, not the order they were stored in.
        assertEquals(Arrays.asList("8", "18", "80", "108"), rows());
        assertEquals(activity.getString(R.string.search_result),
                ((TextView) activity.findViewById(R.id.bus_detail_recentbus_tv)).getText().toString());

        // A tap on the second row, through the list's touch handling.
        RecyclerView list = activity.findViewById(R.id.recycler_listview);
        // Row index 1 is line "18" in the order asserted above.
        View row = list.getChildAt(1);
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // A down and an up at the row's centre, 50 ms apart, make a tap that reaches the list
        // through dispatchTouchEvent, as a real touch would.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The pick saves in the background; the test waits until the tracking screen replaces this
        // one.
        Backend.idleUntil(() -> shown() instanceof Location2Fragment);

        ParseUser user = ParseUser.getCurrentUser();
        // The backend user row now holds both names of line "18", with the English name "18-" +
        // suffix.
        assertTrue(found("_User", "objectId", user.getObjectId(), "lastLineNo", "18", "lastLineNoEN", "18-" + suffix));
        BusItemDataSource buses = new BusItemDataSource(context);
        buses.open();
        List<BusItem> stored = buses.getAllBusItems();
        buses.close();
        assertEquals(1, stored.size());
        assertEquals(plate, stored.get(0).getLicenseNo());
        assertEquals("id18" + suffix, stored.get(0).getLineId());
        assertEquals(user.getObjectId(), stored.get(0).getUserObjectKey());
        for (String flag : flags) {
            assertFalse(flag, settings.getBoolean(flag, true));
        }
    }

    @Test
    public void linesSortInNaturalOrderThenByDetail() {
        List<LineInfo> lines = new ArrayList<>();
        for (String name : new String[]{"A10", "10", "2", "1A", "A2", "1", "02"}) {
            // Every name gets detail "a" except "02", which gets "b".
            lines.add(new LineInfo(name, name.equals("02") ? "b" : "a"));
        }
        // A line with no detail sorts before its namesake.
        lines.add(new LineInfo("2", null));
        // The expected order puts 1 before 1A before 2 and 10 after 02: digit runs compare by
        // value. The null-detail "2" comes first among the three lines equal to 2, then "a", then
        // "02" with "b".
        Collections.sort(lines, new LineInfoComparator());
        List<String> names = new ArrayList<>();
        for (LineInfo line : lines) {
            names.add(line.getNameTH());
        }
        assertEquals(Arrays.asList("1", "1A", "2", "2", "02", "10", "A2", "A10"), names);
        // Index 2 is the first "2", the one without a detail.
        assertEquals(null, lines.get(2).getDetail());
    }

    @Test
    public void anEmptyBoxShowsEachRecentLineWithAKnownLineOnce() throws Exception {
        // A new process starts with no cached lines; Robolectric keeps statics between tests.
        Field cached = BusDetailSecondAccessFragment.class.getDeclaredField("allLineInfo");
        // Clears the static cache through reflection, so this test starts with no lines that an
        // earlier test loaded.
        cached.setAccessible(true);
        cached.set(null, new ArrayList<LineInfo>());
        List<LineInfo> lines = storeLines("8", "18", "29");
        // A line that is not in the lines table, so a bus on it has no known line.
        LineInfo unknown = new LineInfo("gone" + suffix, "77", "77", "", "1", "2", "gone");
        storeBuses("1กข-" + suffix, lines.get(0), lines.get(1), lines.get(0), unknown);

        MainActivity activity = show(5);
        List<String> recent = rows();
        Collections.sort(recent);
        // Recent lines show 8 and 18 once each, and the bus on the unknown line is left out. The
        // rows are sorted because their order is not asserted.
        assertEquals(Arrays.asList("18", "8"), recent);
        EditText search = activity.findViewById(R.id.bus_detail_busline);
        search.setText("29");
        assertEquals(Arrays.asList("29"), rows());
        search.setText("");
        recent = rows();
        Collections.sort(recent);
        // Emptying the box brings back the recent list and its recent_bus heading.
        assertEquals(Arrays.asList("18", "8"), recent);
        assertEquals(activity.getString(R.string.recent_bus),
                ((TextView) activity.findViewById(R.id.bus_detail_recentbus_tv)).getText().toString());

        // The floating button picks no line here.
        activity.getFloatingActionButton().performClick();
        // Lets any navigation the button started run before the check that the line screen is
        // still shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof BusDetailSecondAccessFragment);
    }
}
