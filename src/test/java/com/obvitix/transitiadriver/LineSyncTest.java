/*
 * Checks that starting MainActivity copies the backend's LineNoInfo rows into the local lines
 * table, updates changed rows in place, and leaves the table alone when loading fails. addLine
 * posts rows through Backend, and start points the static NetworkConstant.API_URL at a server
 * before launching a new activity. lines() reads back only rows that contain this test's suffix.
 * The @After method restores the URL, because other tests in the same JVM read the same static.
 */
package com.obvitix.transitiadriver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.obvitix.transitiadriver.baseadapter.RecyclerListAdapter;
import com.obvitix.transitiadriver.database.LineInfoItemDataSource;
import com.obvitix.transitiadriver.network.NetworkConstant;
import com.obvitix.transitiadriver.object.LineInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class LineSyncTest {

    /** In every line name this test adds, so it finds only its own rows. */
    private final String suffix = UUID.randomUUID().toString().substring(0, 8);

    @After
    public void pointTheLinesApiBackAtTheBackend() {
        // The static outlives the test, and the last test points it at an address where nothing
        // listens.
        NetworkConstant.API_URL = Backend.API_URL;
    }

    @Test
    public void startFillsTheLinesTableAndTheLineScreenFindsBoth() throws Exception {
        String firstId = addLine("1");
        addLine("2");

        MainActivity activity = start(Backend.API_URL);
        // Loading runs in the background, so the test idles the main looper until both rows
        // appear.
        Backend.idleUntil(() -> lines().size() == 2);
        LineInfo first = lines().stream().filter(line -> firstId.equals(line.getObjectId())).findFirst().get();
        // Compares via toString: lineNo, lineNoEN, travelType, busType and lineDetail land in the
        // fields that the LineInfo constructor takes in that order.
        assertEquals(new LineInfo(firstId, "L1-" + suffix, "EN1-" + suffix, "", "1", "2",
                "Happy Land - " + suffix).toString(), first.toString());

        activity.showFragment(5, false);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.bus_detail_busline)).setText(suffix);
        RecyclerListAdapter adapter = (RecyclerListAdapter)
                ((RecyclerView) activity.findViewById(R.id.recycler_listview)).getAdapter();
        // The suffix matches both names, so the adapter lists exactly two lines; their order is
        // not asserted, hence the set.
        assertEquals(2, adapter.getItemCount());
        assertEquals(new HashSet<>(Arrays.asList("L1-" + suffix, "L2-" + suffix)),
                new HashSet<>(Arrays.asList(adapter.getItem(0).getNameTH(), adapter.getItem(1).getNameTH())));
    }

    @Test
    public void aLaterStartUpdatesTheRowInPlaceAndAFailedOneLeavesTheTable() throws Exception {
        String id = addLine("1");
        start(Backend.API_URL);
        Backend.idleUntil(() -> lines().size() == 1);

        Backend.call("PUT", "classes/LineNoInfo/" + id, new JSONObject().put("lineDetail", "changed"));
        start(Backend.API_URL);
        // A second start brings in the changed detail. The count stays one, so the row was updated
        // rather than added again.
        Backend.idleUntil(() -> lines().stream().anyMatch(line -> "changed".equals(line.getDetail())));
        assertEquals(1, lines().size());

        start("http://127.0.0.1:9"); // nothing listens there
        // Waits for the failure log from the third start, since the table itself does not change.
        Backend.idleUntil(() -> ShadowLog.getLogs().stream()
                .anyMatch(item -> item.msg.startsWith("Loading the lines failed")));
        assertEquals(1, lines().size());
        assertEquals("changed", lines().get(0).getDetail());
    }

    private String addLine(String number) throws Exception {
        // The POST response carries the new row's objectId. For example, "1" gives lineNo "L1-" +
        // suffix and travelType "1".
        return Backend.call("POST", "classes/LineNoInfo", new JSONObject()
                .put("lineNo", "L" + number + "-" + suffix).put("lineNoEN", "EN" + number + "-" + suffix)
                .put("travelType", number).put("busType", "2").put("lineDetail", "Happy Land - " + suffix))
                .getString("objectId");
    }

    private static MainActivity start(String apiUrl) {
        NetworkConstant.API_URL = apiUrl;
        // Each call builds a new activity, and the earlier ones are left as they are.
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** The rows of the lines table that this test added. */
    private ArrayList<LineInfo> lines() {
        LineInfoItemDataSource dataSource = new LineInfoItemDataSource(RuntimeEnvironment.getApplication());
        dataSource.open();
        // Searching with the suffix skips lines that other tests stored.
        ArrayList<LineInfo> lines = dataSource.searchForLineWithString(suffix);
        dataSource.close();
        return lines;
    }
}
