/*
 * Defines the SQLite schema for the local store named dataManager and lets SQLiteOpenHelper create
 * or replace it. Table and column names are public constants that the data source classes use in
 * projections, selections and sort orders, so renaming one here changes every query built from it.
 * onCreate runs on first open and builds the station, line and bus tables. onUpgrade runs when
 * DATABASE_VERSION is higher than the stored version and rebuilds those same tables empty, and
 * onOpen runs on every open after either of them.
 */
package com.obvitix.transitiadriver.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opened through getWritableDatabase in BusItemDataSource.open, and that call is what triggers
 * onCreate or onUpgrade.
 */
public class DatabaseHelper extends SQLiteOpenHelper {


    // Logcat tag
    private static final String LOG = "DatabaseHelper";

    // Database Version
    private static final int DATABASE_VERSION = 4;

    // Database Name
    private static final String DATABASE_NAME = "dataManager";

    // Table Names
    public static final String TABLE_COURSE = "courses";
    /**
     * Table names are concatenated straight into SQL strings, so each must be a valid unquoted
     * SQLite identifier.
     */
    public static final String TABLE_BUS = "buses";
    public static final String TABLE_NOTIFICATION = "notification";
    public static final String TABLE_LINE = "lines";
    public static final String TABLE_STATION = "stations";

    // Common column names
    public static final String KEY_ID = "_id";

    /**
     * Shared by every table; in the bus table it holds seconds since the epoch and is the sort key
     * for newest-first reads.
     */
    public static final String KEY_CREATED_AT = "created_at";

    // course table columns names
    public static final String KEY_COURSE_COURSE_NO = "course_no";
    public static final String KEY_COURSE_YEAR = "year";
    public static final String KEY_COURSE_SEMESTER = "semester";
    public static final String KEY_COURSE_TITLE = "course_title";
    public static final String KEY_COURSE_IMG_URL = "img_url";
    public static final String KEY_COURSE_IMAGE = "image";
    public static final String KEY_COURSE_CVID = "cvid";
    public static final String KEY_COURSE_IS_STUDENT = "is_student";

    // Notification table columns names
    public static final String KEY_NOTI_COURSE_NO = "course_no";
    public static final String KEY_NOTI_YEAR = "year";
    public static final String KEY_NOTI_SEMESTER = "semester";
    public static final String KEY_NOTI_TITLE = "title";
    public static final String KEY_NOTI_IMG_URL = "img_url";
    public static final String KEY_NOTI_IMAGE = "image";
    public static final String KEY_NOTI_COURSE_TITLE = "course_title";
    public static final String KEY_NOTI_TIMESTAMP = "timestamps";
    public static final String KEY_NOTI_ITEM_URL = "item_url";
    public static final String KEY_NOTI_TYPE = "type";
    public static final String KEY_NOTI_IS_CLICKED = "is_clicked";

    // Bus table columns names
    public static final String KEY_BUS_LICENSE_NO = "license_no";
    /**
     * This column order matches BusItemDataSource.allColumns, whose positions cursorToBusItem
     * reads; _id is left out of that projection.
     */
    public static final String KEY_BUS_BUS_LINE = "line";
    public static final String KEY_BUS_BUS_LINE_ID = "line_id";
    public static final String KEY_BUS_BUS_PATH_TYPE = "pathType";
    public static final String KEY_BUS_BUS_DIRECTION_TYPE = "direction_type";
    public static final String KEY_BUS_BUS_TYPE = "type";
    public static final String KEY_BUS_BUS_DETAIL = "detail";
    public static final String KEY_BUS_BUS_STATION_START_ID = "station_start_id";
    public static final String KEY_BUS_BUS_STATION_STOP_ID = "station_stop_id";
    public static final String KEY_BUS_TIME_ELAPSE = "time_elapse";
    public static final String KEY_BUS_USER_OBJECTKEY = "user_object_key";



    // Line table columns names
    public static final String KEY_LINE_OBJECTID = "object_id";
    /**
     * line_no is the column that searchForLineWithName matches with LIKE.
     */
    public static final String KEY_LINE_LINE_NO = "line_no";
    public static final String KEY_LINE_LINE_NO_EN = "line_no_en";
    public static final String KEY_LINE_PATH_TYPE = "path_type";
    public static final String KEY_LINE_DIRECTION_TYPE = "travel_type";
    public static final String KEY_LINE_BUS_TYPE = "bus_type";
    /**
     * The line table reuses the station_start_id and station_stop_id names; they are in separate
     * tables, so they do not clash.
     */
    public static final String KEY_LINE_STATION_START_ID = "station_start_id";
    public static final String KEY_LINE_STATION_STOP_ID = "station_stop_id";
    public static final String KEY_LINE_DETAIL = "detail";

    // Station table columns names
    public static final String KEY_STATION_OBJECTID = "object_id";
    public static final String KEY_STATION_NAME_TH = "name_th";
    public static final String KEY_STATION_NAME_ENG = "name_en";
    public static final String KEY_STATION_LAT = "latitude";
    public static final String KEY_STATION_LNG = "longitude";



    // Course table create statement
    private static final String CREATE_TABLE_COURSE = "CREATE TABLE "
            + TABLE_COURSE + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_COURSE_COURSE_NO + " TEXT," + KEY_COURSE_YEAR + " TEXT,"
            + KEY_COURSE_SEMESTER + " TEXT," + KEY_COURSE_TITLE + " TEXT,"
            + KEY_COURSE_IMG_URL + " TEXT," + KEY_COURSE_IMAGE + " TEXT,"
            + KEY_COURSE_CVID + " TEXT," + KEY_COURSE_IS_STUDENT + " INTEGER,"
            + KEY_CREATED_AT + " DATETIME" + ")";

    // Notification table create statement
    private static final String CREATE_TABLE_NOTI = "CREATE TABLE "
            + TABLE_NOTIFICATION + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_NOTI_COURSE_NO + " TEXT," + KEY_NOTI_YEAR + " TEXT,"
            + KEY_NOTI_SEMESTER + " TEXT," + KEY_NOTI_TITLE + " TEXT,"
            + KEY_NOTI_IMG_URL + " TEXT," + KEY_NOTI_IMAGE + " TEXT,"
            + KEY_NOTI_COURSE_TITLE + " TEXT," + KEY_NOTI_TIMESTAMP + " INTEGER,"
            + KEY_NOTI_ITEM_URL + " TEXT," + KEY_NOTI_TYPE + " TEXT,"
            + KEY_NOTI_IS_CLICKED + " INTEGER,"
            + KEY_CREATED_AT + " DATETIME" + ")";

    // Bus table create statement
    private static final String CREATE_TABLE_BUS = "CREATE TABLE "
            + TABLE_BUS + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_BUS_LICENSE_NO + " TEXT," + KEY_BUS_BUS_LINE + " TEXT,"
            + KEY_BUS_BUS_LINE_ID + " TEXT," + KEY_BUS_BUS_PATH_TYPE + " TEXT,"
            + KEY_BUS_BUS_DIRECTION_TYPE + " TEXT," + KEY_BUS_BUS_TYPE + " TEXT,"
            + KEY_BUS_BUS_DETAIL + " TEXT," + KEY_BUS_BUS_STATION_START_ID + " TEXT,"
            + KEY_BUS_BUS_STATION_STOP_ID + " TEXT," + KEY_BUS_TIME_ELAPSE + " INTEGER,"
            + KEY_BUS_USER_OBJECTKEY + " TEXT,"
            + KEY_CREATED_AT + " INTEGER" + ")";


    // Line table create statement
    private static final String CREATE_TABLE_LINE = "CREATE TABLE "
            + TABLE_LINE + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_LINE_OBJECTID + " TEXT," + KEY_LINE_LINE_NO + " TEXT,"
            + KEY_LINE_LINE_NO_EN + " TEXT," + KEY_LINE_PATH_TYPE + " TEXT,"
            + KEY_LINE_DIRECTION_TYPE + " TEXT," + KEY_LINE_BUS_TYPE + " TEXT,"
            + KEY_LINE_STATION_START_ID + " TEXT," + KEY_LINE_STATION_STOP_ID + " TEXT,"
            + KEY_LINE_DETAIL + " TEXT,"
            + KEY_CREATED_AT + " INTEGER" + ")";


    // Station table create statement
    private static final String CREATE_TABLE_STATION = "CREATE TABLE "
            + TABLE_STATION + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_STATION_OBJECTID + " TEXT," + KEY_STATION_NAME_TH + " TEXT,"
            + KEY_STATION_NAME_ENG + " TEXT," + KEY_STATION_LAT + " REAL,"
            + KEY_STATION_LNG + " REAL,"
            + KEY_CREATED_AT + " INTEGER" + ")";


    /**
     * A null cursor factory means SQLite's default cursors are used; the version constant decides
     * whether onUpgrade runs.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    /**
     * Runs only when the database file does not exist yet; each table gets an INTEGER PRIMARY KEY
     * _id, which SQLite assigns on insert when it is omitted, and createBusItem depends on that.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Station and line tables are created before the bus table; no table declares a foreign
        // key, so the schema does not require this order.
        db.execSQL(CREATE_TABLE_STATION);

        db.execSQL(CREATE_TABLE_LINE);
        db.execSQL(CREATE_TABLE_BUS);

    }


    /**
     * Drops and recreates the station, line and bus tables on any version increase, so every
     * stored row is lost; for example, raising DATABASE_VERSION from 4 to 5 empties all three
     * tables on existing installs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_STATION);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LINE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BUS);

        // Reusing onCreate keeps the upgraded schema identical to the schema of a fresh install.
        onCreate(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

}
