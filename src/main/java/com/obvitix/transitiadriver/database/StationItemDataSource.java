/*
 * Saves stations to the SQLite "stations" table and reads them back as Station objects with a
 * LatLng location. Callers construct it, call open, and then use the create, read and clear
 * methods, all of which go through the database field that open sets. createStation converts a
 * ParseStation, updates by object_id and inserts when nothing matched; every read maps rows with
 * the static cursorToStation, which LineInfoItemDataSource also calls for its own station lookup.
 */
package com.obvitix.transitiadriver.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.obvitix.transitiadriver.object.ParseStation;
import com.obvitix.transitiadriver.object.Station;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import timber.log.Timber;

public class StationItemDataSource {
    private final String TAG = StationItemDataSource.class.getSimpleName();
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    /**
     * Index order is shared by createStation, cursorToStation and isNull: latitude sits at 3,
     * longitude at 4 and created_at at 5. LineInfoItemDataSource also queries with this array.
     */
    public static String[] allColumns = {"object_id",
            "name_th",
            "name_en",
            "latitude",
            "longitude",
            "created_at"};

    public StationItemDataSource(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /***
     * Used to add the station from parse to the database
     * @param parseStation
     * @return saved station
     */
    public Station createStation(ParseStation parseStation) {

        // The update path returns this freshly built Station as is; only the insert path replaces
        // it with the row read back by _id, which becomes null if the insert returned -1.
        Station station = new Station(parseStation);

        ContentValues values = new ContentValues();
        values.put(allColumns[0], station.getObjectId());
        values.put(allColumns[1], station.getNameTH());
        values.put(allColumns[2], station.getNameEN());
        values.put(allColumns[3], station.getLocation().latitude);
        values.put(allColumns[4], station.getLocation().longitude);
        // created_at is refreshed on updates too, so a re-saved station sorts last in every
        // created_at ordering below.
        values.put(allColumns[5], System.currentTimeMillis() / 1000);

        // first update
        int nRowsEffected = database.update(
                "stations",
                values,
                "object_id = ? ",
                new String[]{(station.getObjectId())});

        // check for update success or not
        if (nRowsEffected <= 0) {
            Timber.d("Insert");
            long insertId = database
                    .insert("stations", null,
                            values);
            Cursor cursor = database.query("stations",
                    allColumns, "_id = "
                            + insertId, null, null, null, null);
            cursor.moveToFirst();

            station = cursorToStation(cursor);
            cursor.close();
        } else {
            Timber.d("Update");
        }

        return station;
    }

    /**
     * Saves each ParseStation in turn and returns the full table from getAllStations, newest
     * first, whatever subset was passed.
     */
    public ArrayList<Station> createStation(ArrayList<ParseStation> parseStations) {

        for(ParseStation parseStation : parseStations){
            createStation(parseStation);
        }

        return getAllStations();
    }

    public void clearAllStationData(){
        database.execSQL("delete from stations");
    }

    /**
     * Returns up to limits of the newest stations in oldest-first order, because each row read
     * backwards is inserted at index 0; with 4 rows and limits 2 the list is row 3 then row 4.
     */
    public ArrayList<Station> getStationItems(int limits) {
        ArrayList<Station> stations = new ArrayList<Station>();

        Cursor cursor = database.query("stations",
                allColumns, null, null, null, null, "created_at ASC");

        // Move the cursor to the lasted row of all of them and then go back 'LIMIT' times
        cursor.moveToLast();
        for (int i = 0; i < limits && !cursor.isBeforeFirst(); i++) {
            Station station = cursorToStation(cursor);
            stations.add(0,station);
            cursor.moveToPrevious();
        }
        cursor.moveToFirst();
        // Make sure to close the cursor
        cursor.close();
        return stations;
    }

    /**
     * Appends while walking back from the last row, so the list is newest created_at first; an
     * empty table gives an empty list.
     */
    public ArrayList<Station> getAllStations() {
        ArrayList<Station> stations = new ArrayList<Station>();

        Cursor cursor = database.query("stations",
                allColumns, null, null, null, null, "created_at ASC");

        // Move the cursor to the lasted row of all of them and then go back through every row
        cursor.moveToLast();
        while (!cursor.isBeforeFirst()) {
            Station station = cursorToStation(cursor);
            stations.add(station);
            cursor.moveToPrevious();
        }
        cursor.close();
        return stations;
    }

    /**
     * Returns the latest station, or a new Station when the table is empty and cursorToStation
     * returns null.
     */
    public Station getLastestStations() {

        Cursor cursor = database.query("stations",
                allColumns, null, null, null, null, "created_at ASC");
        // Move the cursor to the lasted row of all of them
        cursor.moveToLast();
        Station station = cursorToStation(cursor);
        cursor.close();
        // Check if null
        if (station == null) {
            station = new Station();
        }
        return station;
    }

    /**
     * Reads only the current row; static so LineInfoItemDataSource.searchForStation can map its
     * stations query with it.
     */
    public static Station cursorToStation(Cursor cursor) {
        Station station = new Station();

        if (isNull(cursor)) {
            station = null;
        } else {
            station.setObjectId(cursor.getString(0));
            station.setNameTH(cursor.getString(1));
            station.setNameEN(cursor.getString(2));
            station.setLocation(new LatLng(cursor.getDouble(3),cursor.getDouble(4)));
        }
        return station;
    }

    private static boolean isNull(Cursor cursor) {
        boolean result = true ;
        int count_null = 0 ;
        // Checked first so getString never runs on a cursor that has no row.
        if (cursor.getCount()!=0) {
            for (int i = 0; i < allColumns.length - 1; i++) {
                // Skip the created_at column
                if (i!=5) {
                    if (cursor.getString(i) == null || "null".equals(cursor.getString(i))) {
                        count_null++;
                    }
                }
            }
            // If all got null, that mean the data have reach the end
            if (count_null != allColumns.length - 1) {
                result = false;
            }
        }
        return result;
    }

    private byte[] imageToByte (Bitmap image){
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return bos.toByteArray();
    }
}
