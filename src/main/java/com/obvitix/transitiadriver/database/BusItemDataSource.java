/*
 * Reads and writes bus records in the buses table through a writable SQLiteDatabase obtained from
 * DatabaseHelper, and also looks up lines and stations in their tables. open must be called before
 * any query or insert, because every method uses the database field it sets; close releases the
 * helper. Bus rows are always read with the allColumns projection, so cursorToBusItem maps values
 * by their position in that array rather than by name. The list readers walk cursors backwards
 * over created_at ascending order, so they reach the newest records first.
 */
package com.obvitix.transitiadriver.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;

import com.obvitix.transitiadriver.object.BusItem;
import com.obvitix.transitiadriver.object.LineInfo;
import com.obvitix.transitiadriver.object.Station;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import static com.obvitix.transitiadriver.database.DatabaseHelper.*;

public class BusItemDataSource {

    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    /**
     * Projection order for every bus query; cursorToBusItem and isNull read by index into this
     * array, so reordering the entries changes which setter each column feeds.
     */
    public static String[] allColumns = {
            KEY_BUS_LICENSE_NO,
            KEY_BUS_BUS_LINE,
            KEY_BUS_BUS_LINE_ID,
            KEY_BUS_BUS_PATH_TYPE,
            KEY_BUS_BUS_DIRECTION_TYPE,
            KEY_BUS_BUS_TYPE,
            KEY_BUS_BUS_DETAIL,
            KEY_BUS_BUS_STATION_START_ID,
            KEY_BUS_BUS_STATION_STOP_ID,
            KEY_BUS_TIME_ELAPSE,
            KEY_BUS_USER_OBJECTKEY,
            KEY_CREATED_AT

    };

    public BusItemDataSource(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public BusItem createBusItem(BusItem busItem) {
        ContentValues values = new ContentValues();
        values.put(allColumns[0], busItem.getLicenseNo());
        values.put(allColumns[1], busItem.getLineTH());
        values.put(allColumns[2], busItem.getLineId());
        values.put(allColumns[3], busItem.getPathType());
        values.put(allColumns[4], busItem.getDirectionType());
        values.put(allColumns[5], busItem.getType());
        values.put(allColumns[6], busItem.getDetail());
        // The start and stop station ids are not taken from the BusItem; they are always stored as
        // empty strings.
        values.put(allColumns[7], "");
        values.put(allColumns[8], "");
        values.put(allColumns[9], busItem.getTimeElapse());
        values.put(allColumns[10], busItem.getUserObjectKey());
        // created_at holds seconds since the epoch, and it is the column all the newest-first
        // queries sort on.
        values.put(allColumns[11], System.currentTimeMillis()/1000);


        long insertId = database.insert(TABLE_BUS, null,
                values);
        // Reads the inserted row back by its _id, so the returned object is built from the stored
        // values instead of the argument.
        Cursor cursor = database.query(TABLE_BUS,
                allColumns, KEY_ID + " = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        BusItem newbusItem = cursorToBusItem(cursor);
        cursor.close();

        return newbusItem;
    }

    public ArrayList<BusItem> createBusItem(ArrayList<BusItem> busItems) {

        for (BusItem busItem : busItems) {
            createBusItem(busItem);
        }
        // Returns the whole table after inserting, newest first, not only the items just added.
        return getAllBusItems();
    }

    public void findStation(String objectId) {

    }

    public void clearAllBusData() {
        database.execSQL("delete from " + TABLE_BUS);
    }

    public ArrayList<BusItem> getBusItems(int limits) {
        ArrayList<BusItem> busItems = new ArrayList<>();


        Cursor cursor = database.query(TABLE_BUS, allColumns, null, null, null, null, KEY_CREATED_AT + " ASC");
        // Starting at the last row of the ascending sort means the loop visits the newest rows
        // first.
        cursor.moveToLast();

        int counter = 0;

        while (!cursor.isBeforeFirst() && counter < limits) {
            BusItem busItem = cursorToBusItem(cursor);
            // Inserting at index 0 puts the result back into oldest-first order; for example, with
            // rows created at times 1 to 5 and limits 3, the list holds rows 3, 4, 5.
            busItems.add(0, busItem);
            cursor.moveToPrevious();
            counter += 1;
        }

        //reset cursor
        cursor.moveToFirst();
        cursor.close();

        return busItems;
    }

    public ArrayList<BusItem> getUniqueBusItems(int limits) {
        ArrayList<BusItem> busItems = new ArrayList<>();


        // Grouping by line_id keeps one row per line, so the list holds at most limits items, one
        // per line, ordered newest first by the created_at of the row kept; items are appended,
        // unlike in getBusItems.
        Cursor cursor = database.query(true, TABLE_BUS, allColumns, null, null, KEY_BUS_BUS_LINE_ID, null,
                KEY_CREATED_AT + " ASC", null);
        cursor.moveToLast();

        int counter = 0;

        while (!cursor.isBeforeFirst() && counter < limits) {
            BusItem busItem = cursorToBusItem(cursor);
            busItems.add(busItem);
            cursor.moveToPrevious();
            counter += 1;
        }

        //reset cursor
        cursor.moveToFirst();
        cursor.close();

        return busItems;
    }

    public ArrayList<BusItem> getUniqueLicenseBusItems(int limits) {
        ArrayList<BusItem> busItems = new ArrayList<>();


        // Same walk as getUniqueBusItems, but grouped by license_no, giving one item per bus
        // license.
        Cursor cursor = database.query(true, TABLE_BUS, allColumns, null, null, KEY_BUS_LICENSE_NO, null, KEY_CREATED_AT + " ASC", null);
        cursor.moveToLast();

        int counter = 0;

        while (!cursor.isBeforeFirst() && counter < limits) {
            BusItem busItem = cursorToBusItem(cursor);
            busItems.add(busItem);
            cursor.moveToPrevious();
            counter += 1;
        }

        //reset cursor
        cursor.moveToFirst();
        cursor.close();

        return busItems;
    }


    public ArrayList<BusItem> getAllBusItems() {
        ArrayList<BusItem> busItems = new ArrayList<>();

        Cursor cursor = database.query(TABLE_BUS, allColumns, null, null, null, null, KEY_CREATED_AT + " ASC");
        cursor.moveToLast();

        // On an empty table isBeforeFirst is true at once, so the loop never runs and an empty
        // list is returned.
        while (!cursor.isBeforeFirst()) {
            BusItem busItem = cursorToBusItem(cursor);
            busItems.add(busItem);
            cursor.moveToPrevious();
        }
        cursor.close();
        return busItems;
    }

    public BusItem getLastestUniqueBusItem() {

        Cursor cursor = database.query(true, TABLE_BUS, allColumns, null, null, KEY_BUS_BUS_LINE_ID, null, KEY_CREATED_AT + " ASC", null);
        cursor.moveToLast();

        // An empty result makes cursorToBusItem return null, which is replaced below by a blank
        // BusItem so callers never receive null.
        BusItem result = cursorToBusItem(cursor);
        cursor.close();
        if (result == null) result = new BusItem();
        return result;
    }
    public BusItem getLastestBusItems() {

        Cursor cursor = database.query(TABLE_BUS, allColumns, null, null, null, null, KEY_CREATED_AT + " ASC");
        cursor.moveToLast();

        BusItem result = cursorToBusItem(cursor);
        cursor.close();
        if (result == null) result = new BusItem();
        return result;
    }

    /**
     * Maps the current cursor row to a BusItem using allColumns positions; indexes 7 and 8, the
     * station ids, are skipped, and null is returned when isNull judges the row empty.
     */
    public BusItem cursorToBusItem(Cursor cursor) {
        BusItem busItem = new BusItem();

        if (isNull(cursor)) {
            busItem = null;
        } else {
            busItem.setLicenseNo(cursor.getString(0));
            busItem.setLineTH(cursor.getString(1));
            busItem.setLineId(cursor.getString(2));
            busItem.setPathType(cursor.getString(3));
            busItem.setDirectionType(cursor.getString(4));
            busItem.setType(cursor.getString(5));
            busItem.setDetail(cursor.getString(6));
            busItem.setTimeElapse(cursor.getInt(9));
            busItem.setUserObjectKey(cursor.getString(10));
            // created_at is read as an int, matching the seconds value that createBusItem writes.
            busItem.setTimestamp(cursor.getInt(11));

        }

        return busItem;
    }

    /**
     * Treats a cursor with no rows, or a row whose first eleven columns are all SQL null or the
     * text null, as empty; created_at is not checked.
     */
    private static boolean isNull(Cursor cursor) {
        boolean result = true;
        int count_null = 0 ;
        if(cursor.getCount() != 0) {
            for (int i = 0; i < allColumns.length - 1; i++) {
                // Skip the created_at column
                if (i != 11) {
                    if (cursor.getString(i) == null || "null".equals(cursor.getString(i))) {
                        count_null++;
                    }
                }
            }
            if (count_null != allColumns.length-1) result = false;
        }
        return result;
    }

    public ArrayList<LineInfo> searchForLineWithName(String search, Context context) {
        ArrayList<LineInfo> items = null;
        Log.i("DATA SOURCE", "INVOKE ");
        LineInfoItemDataSource lineInfoItemDataSource = new LineInfoItemDataSource(context);
        Cursor cursor;
        try {
            String[] columns = new String[] {"*"};

            // Matches line numbers that contain the search text anywhere, so 8 matches 8, 18 and
            // 80; the text is bound as an argument and not spliced into the SQL.
            cursor = database.query(TABLE_LINE, LineInfoItemDataSource.allColumns, KEY_LINE_LINE_NO + " LIKE ?", new String[]{"%" + search + "%"}, null, null, null);

            Log.i("DATA SOURCE", "AFTER QUERY ");
            if (cursor != null) {
                cursor.moveToFirst();
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
            // Returns null, not an empty list, when the query throws NullPointerException, as it
            // does when open was never called.
            return items;
        }
        items = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            LineInfo lineInfo = lineInfoItemDataSource.cursorToLineInfo(cursor);
            items.add(lineInfo);
            cursor.moveToNext();
        }
        cursor.close();

        return items;
    }


    public Station searchForStation(String search) {
        Station station = null;
        Log.i("DATA SOURCE", "INVOKE ");
        Cursor cursor;
        try {
            String[] columns = new String[] {"*"};

            cursor = database.query(TABLE_STATION, StationItemDataSource.allColumns, KEY_STATION_OBJECTID + " = ? ", new String[]{search}, null, null, null);

            Log.i("DATA SOURCE", "AFTER QUERY ");
            if (cursor != null) {
                cursor.moveToFirst();
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
            return station;
        }
        // Station mapping is delegated to StationItemDataSource; a null from it is returned
        // unchanged after the cursor is closed.
        station = StationItemDataSource.cursorToStation(cursor);
        if (station == null) {
            station = null;
            cursor.close();
        } else {
            cursor.close();
        }
        return station;
    }

    /**
     * Encodes a bitmap as PNG bytes in memory.
     */
    private byte[] imageToByte(Bitmap image) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return bos.toByteArray();
    }

}
