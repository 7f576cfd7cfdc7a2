/*
 * Defines a SQLite schema of two tables, accounts and clouds, with each account row pointing at a
 * cloud row through active_cloud. It also holds the table, column, preference key and query
 * strings that DataSource uses. The SQLiteOpenHelper callbacks create the tables on first open
 * and, on any version change, drop and recreate them, so an upgrade discards all stored rows.
 * Building the schema also clears the application's shared preferences, so stored settings are
 * reset along with the tables.
 */
package com.dorlenex.inspot.main.control.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorlenex.inspot.main.control.AppController;

/**
 * SQLiteOpenHelper implementation for the application database.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Changing this number makes onUpgrade drop and recreate both tables on the next open.
     */
    private static final int DATABASE_VERSION = 11;

    public static final String DATABASE_NAME = "inspot.db";
    public static final String TABLE_ACCOUNTS = "accounts";
    public static final String TABLE_CLOUDS = "clouds";

    // General columns
    public static final String ACCOUNT_ID = "_id";
    /**
     * Both tables use the same primary key column name, so these two constants give the same SQL.
     */
    public static final String CLOUD_ID = "_id";

    // Account table columns
    public static final String ACCOUNT_EMAIL = "email";
    public static final String ACCOUNT_TOKEN = "token";
    public static final String ACCOUNT_ACTIVE_CLOUD = "active_cloud";

    // Cloud table columns
    public static final String CLOUD_UID = "uid";

    // Settings shared preferences
    public static final String SETTINGS_PASSCODE = "passcode";
    /**
     * These are preference keys, not columns: DataSource stores them in SharedPreferences.
     */
    public static final String SETTINGS_ACTIVE_ACCOUNT = "active_account";

    // Query's
    public static final String SELECT_ACTIVE_ACCOUNT = "SELECT * FROM " + TABLE_ACCOUNTS +
            " WHERE " + ACCOUNT_ID + "=?";

    public static final String SELECT_ACCOUNT = "SELECT " + ACCOUNT_EMAIL + "," + ACCOUNT_TOKEN + "," +
            ACCOUNT_ACTIVE_CLOUD + " FROM " + TABLE_ACCOUNTS + " WHERE " + ACCOUNT_ID + "=?";

    public static final String SELECT_ACCOUNTS = "SELECT * FROM " + TABLE_ACCOUNTS;

    public static final String SELECT_CLOUD = "SELECT " + CLOUD_UID + " FROM " + TABLE_CLOUDS
            + " WHERE " + CLOUD_ID + "=?";

    public static final String SELECT_CLOUD_BY_UID = "SELECT " + CLOUD_ID + " FROM " + TABLE_CLOUDS +
            " WHERE " + CLOUD_UID + "=?";

    public static final String DELETE_ACCOUNTS = "DELETE FROM " + TABLE_ACCOUNTS;

    public static final String DELETE_CLOUDS = "DELETE FROM " + TABLE_CLOUDS;


    /**
     * Table for storing all configured accounts
     * We can have several accounts in same cloud
     * --------------------------------------------
     * _id | email | token | active_cloud
     */
    private static final String TABLE_ACCOUNT_CREATE =
            "CREATE TABLE " + TABLE_ACCOUNTS + "(" +
                    ACCOUNT_ID              + " INTEGER PRIMARY KEY, " +
                    ACCOUNT_EMAIL           + " VARCHAR(50) NOT NULL UNIQUE, " +
                    ACCOUNT_TOKEN           + " VARCHAR(50) NOT NULL," +
                    ACCOUNT_ACTIVE_CLOUD    + " INTEGER NOT NULL, FOREIGN KEY(active_cloud) REFERENCES clouds(_id)" +
                    ");";


    /**
     * Table for storing all configured clouds
     * --------------------------
     * _id | uid
     */
    private static final String TABLE_CLOUD_CREATE =
            "CREATE TABLE " + TABLE_CLOUDS + "(" +
                    CLOUD_ID      + " INTEGER PRIMARY KEY," +
                    CLOUD_UID     + " VARCHAR(50) NOT NULL UNIQUE" + ");";


    /**
     * The null cursor factory selects the default cursors.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    /**
     * Clears all preferences obtained from AppController with a synchronous commit before the
     * tables are created. The passcode and active account are therefore reset whenever the schema
     * is built, including through dropTables.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {

        SharedPreferences.Editor editor = AppController.getInstance().getSharedPreferences().edit();
        editor.clear().commit();

        database.execSQL(TABLE_ACCOUNT_CREATE);
        database.execSQL(TABLE_CLOUD_CREATE);
    }


    /**
     * Both version numbers are ignored: every upgrade is a full drop and rebuild.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropTables(db);
        onCreate(db);
    }


    /**
     * IF EXISTS lets this run without failing when a table is already missing.
     */
    public void dropTables(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACCOUNTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CLOUDS);
    }

}
