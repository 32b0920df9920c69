package com.obvitix.transitiadriver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.obvitix.transitiadriver.database.BusItemDataSource;
import com.obvitix.transitiadriver.object.BusItem;
import com.obvitix.transitiadriver.object.LineInfo;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/**
 * The tests' side of the stand-in backend (stubs/server, started before the tests): REST calls with
 * the master key, the state the earlier screens leave, and a wait that lets the main looper run the app's callbacks.
 */
final class Backend {

    static final String API_URL = "http://127.0.0.1:1337";

    private Backend() {
    }

    static JSONObject call(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(API_URL + "/parse/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "driverapp");
        connection.setRequestProperty("X-Parse-Master-Key", "driverapp-master");
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
        }
    }

    /** The rows of a class that match a where clause. */
    static JSONArray find(String className, JSONObject where) throws Exception {
        return call("GET", "classes/" + className + "?where=" + URLEncoder.encode(where.toString(), "UTF-8"), null)
                .optJSONArray("results");
    }

    /** What the licence and line screens leave behind: the plate and line on the user, a stored bus. */
    static ParseUser pickBus(Context context, String plate) throws Exception {
        ParseUser user = ParseUser.getCurrentUser();
        user.put("lastLicense", plate);
        user.put("lastLineNo", "8");
        user.put("lastLineNoEN", "8");
        user.save();
        BusItemDataSource busItems = new BusItemDataSource(context);
        busItems.open();
        busItems.createBusItem(new BusItem(new LineInfo("line8", "8", "8", "1", "1", "2",
                "Happy Land - Memorial Bridge"), plate, user));
        busItems.close();
        return user;
    }

    /** Runs the main looper for a while, long enough for the app's calls to the backend to answer. */
    static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            Thread.sleep(50);
        }
    }
}
