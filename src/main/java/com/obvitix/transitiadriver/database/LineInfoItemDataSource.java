/*
 * Saves bus line records to the SQLite "lines" table and reads them back as LineInfo objects. open
 * must be called first, since every other method works through the database field it sets.
 * createLineInfo updates by object_id and inserts when nothing matched; the readers map rows with
 * cursorToLineInfo, which relies on isNull to spot an empty result. searchForStation reads the
 * "stations" table through StationItemDataSource's static columns and mapper.
 */
package com.obvitix.transitiadriver.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;

import com.obvitix.transitiadriver.object.LineInfo;
import com.obvitix.transitiadriver.object.Station;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class LineInfoItemDataSource {

    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    /**
     * cursorToLineInfo and isNull read cursor values by index in this order, so reordering the
     * array moves data between fields.
     */
    public static String[] allColumns = {"object_id",
            "line_no",
            "line_no_en",
            "path_type",
            "travel_type",
            "bus_type",
            "detail",
            "station_start_id",
            "station_stop_id",
            "created_at" };

    public LineInfoItemDataSource(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Updates by object_id first and inserts only when no row changed. The update path returns the
     * passed object unchanged; the insert path rereads the row by _id, so the result carries only
     * the seven mapped fields. created_at is reset to the current second on both paths, which
     * moves a re-saved line to the end of created_at order.
     */
    public LineInfo createLineInfo(LineInfo lineInfo) {

        ContentValues values = new ContentValues();
        values.put(allColumns[0], lineInfo.getObjectId());
        values.put(allColumns[1], lineInfo.getNameTH());
        values.put(allColumns[2], lineInfo.getNameEN());
        values.put(allColumns[3], lineInfo.getPathType());
        values.put(allColumns[4], lineInfo.getDirectionType());
        values.put(allColumns[5], lineInfo.getBusType());
        values.put(allColumns[6], lineInfo.getDetail());
        // The two station id columns are overwritten with empty strings on updates too, not only
        // on insert.
        values.put(allColumns[7], "");
        values.put(allColumns[8], "");
        values.put(allColumns[9], System.currentTimeMillis() / 1000);

        int nRowsEffected = database.update(
                "lines",
                values,
                "object_id = ? ",
                new String[]{(lineInfo.getObjectId())});

        if (nRowsEffected <= 0) {
            long insertId = database
                    .insert("lines", null,
                            values);
            // If insert failed and returned -1, this query finds no row and cursorToLineInfo makes
            // the returned value null.
            Cursor cursor = database.query("lines",
                    allColumns, "_id = "
                            + insertId, null, null, null, null);
            cursor.moveToFirst();

            lineInfo = cursorToLineInfo(cursor);
            cursor.close();
        }
        return lineInfo;
    }

    /**
     * Returns the whole table via getAllLineInfos, not just the lines passed in; an empty list
     * only returns the current contents.
     */
    public List<LineInfo> createLineInfo(List<LineInfo> lineInfos) {

        for(LineInfo lineInfo : lineInfos){
                createLineInfo(lineInfo);
        }

        return getAllLineInfos();
    }

    public void clearAllLineInfoData(){
        database.execSQL("delete from lines");
    }

    /**
     * Reading back from the last row and inserting each at index 0 yields the newest limits rows
     * in oldest-first order: with 5 rows and limits 3, rows 5, 4, 3 are read and the list ends as
     * 3, 4, 5. Zero or negative limits give an empty list.
     */
    public ArrayList<LineInfo> getLineInfoItems(int limits) {
        ArrayList<LineInfo> lineInfos = new ArrayList<LineInfo>();

        Cursor cursor = database.query("lines",
                allColumns, null, null, null, null, "created_at ASC");

        // Move the cursor to the lasted row of all of them and then go back 'LIMIT' times
        cursor.moveToLast();
        for (int i = 0; i < limits && !cursor.isBeforeFirst(); i++) {
            LineInfo lineInfo = cursorToLineInfo(cursor);
            lineInfos.add(0,lineInfo);
            cursor.moveToPrevious();
        }
        cursor.moveToFirst();
        // Make sure to close the cursor
        cursor.close();
        return lineInfos;
    }

    /**
     * Appends while walking back from the last row, so this list is newest first; an empty table
     * gives an empty list.
     */
    public ArrayList<LineInfo> getAllLineInfos() {
        ArrayList<LineInfo> lineInfos = new ArrayList<LineInfo>();

        Cursor cursor = database.query("lines",
                allColumns, null, null, null, null, "created_at ASC");

        // Move the cursor to the lasted row of all of them and then go back through every row
        cursor.moveToLast();
        while (!cursor.isBeforeFirst()) {
            LineInfo lineInfo = cursorToLineInfo(cursor);
            lineInfos.add(lineInfo);
            cursor.moveToPrevious();
        }
        cursor.close();
        return lineInfos;
    }

    /**
     * Falls back to a new LineInfo when the table is empty, since cursorToLineInfo returns null
     * then.
     */
    public LineInfo getLastestLineInfos() {

        Cursor cursor = database.query("lines",
                allColumns, null, null, null, null, "created_at ASC");
        // Move the cursor to the lasted row of all of them
        cursor.moveToLast();
        LineInfo lineInfo = cursorToLineInfo(cursor);
        cursor.close();
        // Check if null
        if (lineInfo == null) {
            lineInfo = new LineInfo();
        }
        return lineInfo;
    }

    /**
     * Reads the current row, which the caller must have positioned; created_at and the two station
     * id columns are not mapped back.
     */
    public LineInfo cursorToLineInfo(Cursor cursor) {
        LineInfo lineInfo = new LineInfo();

        if (isNull(cursor)) {
            lineInfo = null;
        } else {
            lineInfo.setObjectId(cursor.getString(0));
            lineInfo.setNameTH(cursor.getString(1));
            lineInfo.setNameEN(cursor.getString(2));
            lineInfo.setPathType(cursor.getString(3));
            lineInfo.setDirectionType(cursor.getString(4));
            lineInfo.setBusType(cursor.getString(5));
            lineInfo.setDetail(cursor.getString(6));
        }
        return lineInfo;
    }

    /**
     * The term is wrapped in % so it can match anywhere in line_no; any % or _ inside the term
     * also act as LIKE wildcards. No ORDER BY is given, so rows come back in the query's own
     * order.
     */
    public ArrayList<LineInfo> searchForLineWithString(String line) {

        ArrayList<LineInfo>                 lineInfos = null;

        Cursor cursor;

        Log.i("DATA SOURCE","INVOKE ");

        try {

            String[] projection = { "*" };

            cursor =
                    database.query( "lines",
                            allColumns,
                            "line_no LIKE ?",
                            new String[]{"%"+line+"%"},
                            null,
                            null,
                            null );

            Log.i("DATA SOURCE", "AFTER QUERY ");
            if (cursor!=null){
                cursor.moveToFirst();
            }

        } catch (NullPointerException e) {
            // Reached when database is null, as before open; the caller then gets null rather than
            // an empty list.
            e.printStackTrace();
            return lineInfos;
        }
        lineInfos = new ArrayList<LineInfo>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            LineInfo lineInfo = cursorToLineInfo(cursor);
            lineInfos.add(lineInfo);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return lineInfos;
    }

    public Station searchForStation(String objectId) {

        Station mStation;

        Cursor cursor;

        Log.i("DATA SOURCE","INVOKE ");

        try {

            String[] projection = { "*" };

            String[] selectionArgs = new String[]{ objectId };

            cursor =
                    database.query( "stations",
                            StationItemDataSource.allColumns,
                            "object_id = ? ",
                            selectionArgs,
                            null,
                            null,
                            null );

            Log.i("DATA SOURCE", "AFTER QUERY ");
            if (cursor!=null){
                cursor.moveToFirst();
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
        // cursorToStation reads the current row, so the moveToFirst above has to come first; it
        // returns null when no station matched.
        mStation = StationItemDataSource.cursorToStation(cursor);
        // Check if cursor is empty
        if (mStation==null) {
            cursor.close();
            return null;
        } else {
            // make sure to close the cursor
            cursor.close();
        }

        return mStation;
    }

    /**
     * An empty cursor always yields true. For other cursors the loop checks indexes 0 to 8, every
     * column but created_at.
     */
    private static boolean isNull(Cursor cursor) {
        boolean result = true ;
        int count_null = 0 ;
        // Checked first so getString never runs on a cursor that has no row.
        if (cursor.getCount()!=0) {
            for (int i = 0; i < allColumns.length - 1; i++) {
                // Skip the created_at column
                if (i!=9) {
                    // The stored text "null" counts the same as a SQL NULL.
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
