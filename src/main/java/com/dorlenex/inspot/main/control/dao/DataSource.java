/*
 * Persists accounts and clouds in two SQLite tables through DatabaseHelper, and keeps the passcode
 * and active account id in SharedPreferences, implementing DataStore. Most public database methods
 * open the helper for read or write, run their statements, and close the helper again before
 * returning, so no connection is held between calls. The private ...WhileDbIsOpen methods work on
 * the currently open database field without opening or closing it. That lets account reads and
 * writes fetch or store the linked cloud in the same session. Lookups return null rather than
 * throwing when nothing matches.
 */
package com.dorlenex.inspot.main.control.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dorlenex.inspot.common.Logger;
import com.dorlenex.inspot.main.model.Account;
import com.dorlenex.inspot.main.model.Cloud;
import com.dorlenex.inspot.main.model.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Defines SQLite database layer.
 */
public class DataSource implements DataStore {

    /**
     * Tag prefix passed to every Logger call in this class.
     */
    private static final String LOG_CLASS = "inspot [" + DataSource.class.getSimpleName() + "] ";

    /**
     * Owns the connection; closeDb closes it, which ends the database session for whichever method
     * is running.
     */
    private DatabaseHelper dbHelper;
    /**
     * Reassigned by each openDbForRead/openDbForWrite call and only meaningful between an open and
     * the following closeDb.
     */
    private SQLiteDatabase database;
    /**
     * Holds the Settings values; the database file holds only accounts and clouds.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Gates every Logger.d trace below; dumpDatabase logs at info level whatever this is set to.
     */
    private boolean debug = false;


    /**
     * Building the helper does not open the file; that happens on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    public DataSource(Context context, SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
        dbHelper = new DatabaseHelper(context);
    }


    /**
     * Reads the active id from preferences first; -1 means none is set and the database is not
     * opened at all. Otherwise SELECT * returns columns in table order: 0 _id, 1 email, 2 token, 3
     * active_cloud. Returns null when the stored id has no row.
     */
    @Override
    public Account getActiveAccount() {

        Settings settings = getSettings();
        Account result = null;

        if (settings.getActiveAccount() == -1L)
            return null;

        else {

            // Query active account
            openDbForRead();
            Cursor cursor = database.rawQuery(DatabaseHelper.SELECT_ACTIVE_ACCOUNT,
                    new String[]{String.valueOf(settings.getActiveAccount())});

            if (cursor.moveToFirst()) {

                result = new Account();
                result.setId(cursor.getLong(0));
                result.setEmail(cursor.getString(1));
                result.setToken(cursor.getString(2));
                // The cloud lookup reuses the still-open database, so it must run before closeDb
                // below.
                result.setCloud(getCloudWhileDbIsOpen(cursor.getLong(3)));

                if (debug)
                    Logger.d(LOG_CLASS, "[getActiveAccount] Request performed...\n" + result);
            }

            // The cursor is closed before the helper so it does not outlive its connection.
            cursor.close();
            closeDb();

            return result;
        }

    }


    /**
     * SELECT_ACCOUNT omits _id, so here email is column 0, token 1 and active_cloud 2, and the id
     * is taken from the argument. Returns null when no row has that id.
     */
    @Override
    public Account getAccount(long id) {

        openDbForRead();

        Cursor cursor = database.rawQuery(DatabaseHelper.SELECT_ACCOUNT, new String[]{String.valueOf(id)});

        Account result = null;

        if (cursor.moveToFirst()) {

            result = new Account();
            result.setId(id);
            result.setEmail(cursor.getString(0));
            result.setToken(cursor.getString(1));
            result.setCloud(getCloudWhileDbIsOpen(cursor.getLong(2)));

            if (debug)
                Logger.d(LOG_CLASS, "[getAccount] Get account by id, ID: '" + id + "'\n" + result);
        }

        cursor.close();
        closeDb();

        return result;
    }


    /**
     * Returns null, not an empty list, when the table has no rows, so callers must check for null.
     * Each row's cloud is fetched by a nested query on the same open connection.
     */
    @Override
    public List<Account> getAccounts() {

        openDbForRead();

        Cursor cursor = database.rawQuery(DatabaseHelper.SELECT_ACCOUNTS, null);

        List<Account> result = null;

        if (cursor.moveToFirst()) {

            result = new ArrayList<>();
            do {

                Account next = new Account();
                next.setId(cursor.getLong(0));
                next.setEmail(cursor.getString(1));
                next.setToken(cursor.getString(2));
                next.setCloud(getCloudWhileDbIsOpen(cursor.getLong(3)));

                result.add(next);

            } while (cursor.moveToNext());
        }

        if (debug)
            Logger.d(LOG_CLASS, "[getAccounts] Request performed...\n     Collection size: "
                    + (result != null ? result.size() : "null"));

        cursor.close();
        closeDb();

        return result;
    }


    /**
     * Built from preferences only; a missing passcode gives null and a missing active account
     * gives -1, so this never returns null.
     */
    @Override
    public Settings getSettings() {

        String passcode = sharedPreferences.getString(DatabaseHelper.SETTINGS_PASSCODE, null);
        long activeAccount = sharedPreferences.getLong(
                DatabaseHelper.SETTINGS_ACTIVE_ACCOUNT, -1L);

        Settings settings = new Settings(passcode, activeAccount);

        if (debug)
            Logger.d(LOG_CLASS, "[getSettings] Request performed ...\n" + settings);

        return settings;
    }


    /**
     * Wraps the private lookup in its own open/close pair; returns null when no row has the id.
     */
    @Override
    public Cloud getCloud(long id) {

        openDbForRead();
        Cloud cloud = getCloudWhileDbIsOpen(id);
        closeDb();

        return cloud;
    }


    /**
     * A null uid returns null before any database access. Since uid is UNIQUE, at most one row
     * matches and only its _id (column 0) is read.
     */
    @Override
    public Cloud getCloud(String uid) {

        if (uid == null) {
            return null;

        } else {

            openDbForRead();
            Cloud result = null;
            Cursor cursor = database.rawQuery(DatabaseHelper.SELECT_CLOUD_BY_UID, new String[]{uid});

            if (cursor.moveToFirst()) {
                result = new Cloud();
                result.setUid(uid);
                result.setId(cursor.getLong(0));

                if (debug)
                    Logger.d(LOG_CLASS, "[getCloud] By UID. Request performed...\n" + result);
            }

            cursor.close();
            closeDb();
            return result;
        }
    }


    /**
     * Precondition: the database field is already open. This closes only its own cursor, never the
     * connection. SELECT_CLOUD selects only uid, hence column 0.
     */
    private Cloud getCloudWhileDbIsOpen(long id) {

        Cursor cursor = database.rawQuery(DatabaseHelper.SELECT_CLOUD, new String[]{String.valueOf(id)});
        Cloud result = null;

        if (cursor.moveToFirst()) {

            result = new Cloud();
            result.setId(id);
            result.setUid(cursor.getString(0));

            if (debug)
                Logger.d(LOG_CLASS, "[getCloud] By ID. Request performed...\n" + result);
        }

        cursor.close();
        return result;
    }


    /**
     * A null account or an account without a cloud throws IllegalArgumentException before the
     * database is opened. The cloud is saved first, so a newly inserted cloud has its generated id
     * on the object before that id is written to active_cloud. Example: a new account and new
     * cloud; the cloud insert returns 4 and sets cloud id 4, then the account row is inserted with
     * active_cloud 4 and its generated id is returned. A failed insert returns -1 and leaves the
     * account id null.
     */
    @Override
    public long saveAccount(Account account, boolean updateSettings) {

        if (account == null) {
            throw new IllegalArgumentException("Account cannot be null!");
        }

        if (account.getCloud() == null) {

            throw new IllegalArgumentException("Not specified active cloud in account: " + account);
        }

        openDbForWrite();
        long id;
        saveCloudWhileDbIsOpen(account.getCloud());

        if (account.getId() != null) { // Update existing row

            ContentValues values = new ContentValues();
            values.put(DatabaseHelper.ACCOUNT_EMAIL, account.getEmail());
            values.put(DatabaseHelper.ACCOUNT_TOKEN, account.getToken());
            values.put(DatabaseHelper.ACCOUNT_ACTIVE_CLOUD, account.getCloud().getId());
            database.update(DatabaseHelper.TABLE_ACCOUNTS, values,
                    DatabaseHelper.ACCOUNT_ID + "=" + account.getId(), null);

            // The update count is not checked, so this returns the given id even when no row
            // matched.
            id = account.getId();

        } else { // Insert set (generate id)

            ContentValues values = new ContentValues();
            values.put(DatabaseHelper.ACCOUNT_EMAIL, account.getEmail());
            values.put(DatabaseHelper.ACCOUNT_TOKEN, account.getToken());
            values.put(DatabaseHelper.ACCOUNT_ACTIVE_CLOUD, account.getCloud().getId());

            id = database.insert(DatabaseHelper.TABLE_ACCOUNTS, null, values);

            if (id != -1) {
                account.setId(id);
            }

        }

        // Update active account if required (set as active)
        if (updateSettings && account.getId() != null) {

            // Reached only when the account has an id, so a failed insert never changes the active
            // account. Preferences are rewritten only when the stored active id differs from this
            // one.
            Settings settings = getSettings();
            if (settings == null) {
                saveSettings(new Settings(account.getId()));
            } else if (settings.getActiveAccount() != account.getId()) {
                settings.setActiveAccount(account.getId());
                saveSettings(settings);
            }
        }

        if (debug)
            Logger.d(LOG_CLASS, "[saveAccount] Request performed...\n" + account);

        closeDb();

        return id;
    }


    /**
     * Null throws before the database is opened; otherwise the private helper's update-or-insert
     * rule runs inside its own open/close pair.
     */
    @Override
    public long saveCloud(Cloud cloud) {

        if (cloud == null) {

            throw new IllegalArgumentException("Cloud cannot be null!");
        }

        openDbForWrite();
        long result = saveCloudWhileDbIsOpen(cloud);
        closeDb();

        return result;
    }


    /**
     * Needs an open writable database. A non-null id updates that row's uid and returns the id. A
     * null id inserts, sets the generated id on the cloud and returns it. If the insert fails, for
     * example because the uid already exists under the UNIQUE constraint, it returns -1 and leaves
     * the cloud unchanged.
     */
    private long saveCloudWhileDbIsOpen(Cloud cloud) {

        long result;

        if (cloud.getId() != null) {

            ContentValues values = new ContentValues();
            values.put(DatabaseHelper.CLOUD_UID, cloud.getUid());

            database.update(DatabaseHelper.TABLE_CLOUDS, values,
                    DatabaseHelper.CLOUD_ID + "=" + cloud.getId(), null);

            result = cloud.getId();

        } else {

            ContentValues values = new ContentValues();
            values.put(DatabaseHelper.CLOUD_UID, cloud.getUid());

            result = database.insert(DatabaseHelper.TABLE_CLOUDS, null, values);

            if (result != -1) {
                cloud.setId(result);
            }
        }


        if (debug)
            Logger.d(LOG_CLASS, "[saveCloud] Request performed...\n" + cloud);

        return result;
    }


    /**
     * Writes both keys in one editor. apply updates the in-memory preferences at once and writes
     * to disk in the background, so a following getSettings already sees the new values.
     */
    @Override
    public void saveSettings(Settings settings) {

        if (settings == null) {

            throw new IllegalArgumentException("Settings cannot be null!");
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(DatabaseHelper.SETTINGS_PASSCODE, settings.getPasscode());
        editor.putLong(DatabaseHelper.SETTINGS_ACTIVE_ACCOUNT, settings.getActiveAccount());
        editor.apply();

        if (debug)
            Logger.d(LOG_CLASS, "[saveSettings] Request performed...\n" + settings);
    }


    /**
     * A null account returns false without opening the database. Deletes by _id when the id is
     * set, otherwise by email, which is UNIQUE so at most one row goes. With neither set, it
     * closes the database and returns false.
     */
    @Override
    public boolean removeAccount(Account account) {

        boolean result = false;

        if (account != null) {

            openDbForWrite();
            int deleted;

            if (account.getId() != null) {

                deleted = database.delete(DatabaseHelper.TABLE_ACCOUNTS,
                        DatabaseHelper.ACCOUNT_ID + "=" + account.getId(), null);

            } else if (account.getEmail() != null) {

                deleted = database.delete(DatabaseHelper.TABLE_ACCOUNTS,
                        DatabaseHelper.ACCOUNT_EMAIL + "=?", new String[]{account.getEmail()});

            } else {
                closeDb();
                return false;
            }

            // The account's cloud is removed in a separate step
            if (deleted > 0) {

                // removeCloud opens and closes the helper itself; its result does not affect the
                // value returned here.
                removeCloud(account.getCloud());
            }

            // True only when exactly one row was deleted.
            result = deleted == 1;

            if (debug)
                Logger.d(LOG_CLASS, "[removeAccount] Request performed...\n" + account
                        + "      RESULT : " + result);

            closeDb();
        }

        return result;
    }


    /**
     * Deletes by _id only, without consulting the uid. Returns true when exactly one row was
     * removed and false for a null cloud.
     */
    @Override
    public boolean removeCloud(Cloud cloud) {

        boolean result = false;

        if (cloud != null) {

            openDbForWrite();
            int deleted = database.delete(DatabaseHelper.TABLE_CLOUDS,
                    DatabaseHelper.CLOUD_ID + "=" + cloud.getId(), null);
            result = deleted == 1;

            if (debug)
                Logger.d(LOG_CLASS, "[removeCloud] Request performed...\n" + cloud);

            closeDb();
        }

        return result;
    }


    /**
     * Resets to the same defaults getSettings reports for missing keys, a null passcode and
     * account -1, so getActiveAccount then returns null. Always returns true.
     */
    @Override
    public boolean removeSettings() {

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(DatabaseHelper.SETTINGS_PASSCODE, null);
        editor.putLong(DatabaseHelper.SETTINGS_ACTIVE_ACCOUNT, -1);
        editor.apply();

        if (debug)
            Logger.d(LOG_CLASS, "[removeSettings] Request performed. Passcode = null, Active account = -1\n");

        return true;
    }


    /**
     * Logs every account row and then every cloud row at info level. Any Throwable is logged and
     * the open cursor is closed; the helper is closed on both paths.
     */
    @Override
    public void dumpDatabase() {

        openDbForRead();

        Cursor cursor = null;
        try {

            Logger.i(LOG_CLASS, "[dumpDatabase] Performing dump ....");
            Logger.i(LOG_CLASS,
                    "---------------------------------------------------------------------------\n" +
                            "ACCOUNTS table");

            // SELECT * yields table order, matching the id, email, token and active_cloud fields
            // of the format.
            cursor = database.rawQuery(DatabaseHelper.SELECT_ACCOUNTS, null);

            if (cursor.moveToFirst()) {
                do {
                    Logger.i(LOG_CLASS, String.format(Locale.US, "%3d | %-50s | %-50s | %3d",
                            cursor.getInt(0), cursor.getString(1),
                            cursor.getString(2), cursor.getInt(3)));

                } while (cursor.moveToNext());
            }

            cursor.close();

            Logger.i(LOG_CLASS,
                    "---------------------------------------------------------------------------\n" +
                            "CLOUDS table");

            cursor = database.rawQuery("SELECT * FROM " + DatabaseHelper.TABLE_CLOUDS, null);

            if (cursor.moveToFirst()) {

                do {
                    Logger.i(LOG_CLASS, String.format(Locale.US, "%3d | %-50s | %-33s",
                            cursor.getInt(0), cursor.getString(1), cursor.getString(2)));

                } while (cursor.moveToNext());
            }

            cursor.close();

            Logger.i(LOG_CLASS, "-------------------------------------- END DB -----------------------------\n");

        } catch (Throwable e) {
            Logger.e(LOG_CLASS, "Error while printing database content! Reason: " + e);
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        closeDb();
    }


    /**
     * Opens the writable database and rebuilds the schema through the helper. Because onCreate
     * also clears the shared preferences, the passcode and active account are lost as well.
     */
    @Override
    public void dropTables() {

        database = dbHelper.getWritableDatabase(); // open for write
        dbHelper.dropTables(database);
        dbHelper.onCreate(database);
    }


    /**
     * Empties the accounts table but leaves clouds and preferences alone. A stored active id then
     * matches no row, and getActiveAccount returns null.
     */
    public void removeAllAccounts() {

        openDbForWrite();
        database.execSQL(DatabaseHelper.DELETE_ACCOUNTS);
        closeDb();
    }

    /**
     * Empties the clouds table; accounts keep their active_cloud values, so their cloud lookups
     * then return null.
     */
    public void removeAllClouds() {

        openDbForWrite();
        database.execSQL(DatabaseHelper.DELETE_CLOUDS);
        closeDb();
    }


    /**
     * On first use getWritableDatabase may create or upgrade the file, which runs
     * DatabaseHelper.onCreate or onUpgrade.
     */
    private void openDbForWrite() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }


    private void openDbForRead() throws SQLException {
        database = dbHelper.getReadableDatabase();
    }


    /**
     * Closes the helper's whole database, not just a cursor; any later access must reopen it
     * through one of the open methods.
     */
    private void closeDb() {
        dbHelper.close();
    }
}
