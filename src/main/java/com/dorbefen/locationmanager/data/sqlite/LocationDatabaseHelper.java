/*
 * Provides the single SQLite open helper for the location store, at schema version 4. Callers get
 * it through getInstance, which builds it once from the application context. The framework then
 * calls onCreate for a new database file, onUpgrade for an older one and onDowngrade for a newer
 * one. Every SQL statement, name and log text is built at run time by passing a ciphered literal
 * through StringCipher.decryptString and then SQLiteLocationDAO.decryptString.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;

public class LocationDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Passed to the superclass; raising it makes the framework call onUpgrade with the stored
     * version as oldVersion.
     */
    private static final int DATABASE_VERSION = 4;
    public static final String LOG_TAG = SQLiteLocationDAO.decryptString(StringCipher.decryptString(""));
    public static final String DATABASE_NAME = SQLiteLocationDAO.decryptString(StringCipher.decryptString(""));
    private static final String tableName = SQLiteLocationDAO.decryptString(StringCipher.decryptString(""));
    private static final String createTableSql = SQLiteLocationDAO.decryptString(StringCipher.decryptString(""));
    private static final String createIndexSql = SQLiteLocationDAO.decryptString(StringCipher.decryptString(""));

    private static final String upgradeSql1 = SQLiteLocationDAO.decryptString(StringCipher.decryptString(""));
    private static final String upgradeSql2 = SQLiteLocationDAO.decryptString(StringCipher.decryptString(""));
    private static final String upgradeSql3 = SQLiteLocationDAO.decryptString(StringCipher.decryptString(""));

    private static final String downgradeSql1 = SQLiteLocationDAO.decryptString(StringCipher.decryptString(""));
    private static final String downgradeSql2 = SQLiteLocationDAO.decryptString(StringCipher.decryptString(""));

    private static final String dropTableSql = SQLiteLocationDAO.decryptString(StringCipher.decryptString(""));

    private static LocationDatabaseHelper instance = null;

    /**
     * Unsynchronized fast path: only the first call, or calls racing it, reach the locked
     * createInstance. Keeping the application context means the helper never holds on to a
     * shorter-lived context.
     */
    public static LocationDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = createInstance(context.getApplicationContext());
        }
        return instance;
    }
    /**
     * Checks again under the class lock, so two threads that both saw null still end up sharing
     * one helper.
     */
    private synchronized static LocationDatabaseHelper createInstance(Context context) {
        if (instance == null) {
            instance = new LocationDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private LocationDatabaseHelper(Context context) {
        super(context, SQLiteLocationDAO.decryptString(StringCipher.decryptString("")), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQLiteLocationDAO.decryptString(StringCipher.decryptString("")));
        db.execSQL(SQLiteLocationDAO.decryptString(StringCipher.decryptString("")));
        TSLog.logger.debug(SQLiteLocationDAO.decryptString(StringCipher.decryptString("")));
        TSLog.logger.debug(SQLiteLocationDAO.decryptString(StringCipher.decryptString("")));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(SQLiteLocationDAO.decryptString(StringCipher.decryptString("")), SQLiteLocationDAO.decryptString(StringCipher.decryptString("")) + oldVersion + SQLiteLocationDAO.decryptString(StringCipher.decryptString("")) + newVersion);
        // Cases fall through so that every later migration step is applied too.
        switch (oldVersion) {
            // From oldVersion 1 all four statements run, from 2 the last three, and from 3 only
            // the final two, so every path ends at version 4.
            case 1:
                db.execSQL(SQLiteLocationDAO.decryptString(StringCipher.decryptString("")));
            case 2:
                // A SQLiteException here is only logged, so the upgrade goes on to the version 3
                // steps instead of stopping.
                try {
                    db.execSQL(SQLiteLocationDAO.decryptString(StringCipher.decryptString("")));
                } catch (SQLiteException e) {
                    Log.i(SQLiteLocationDAO.decryptString(StringCipher.decryptString("")), SQLiteLocationDAO.decryptString(StringCipher.decryptString("")) + e.getMessage());
                }
            case 3:
                // Not guarded like its neighbours, so a failure here propagates and aborts the
                // upgrade.
                db.execSQL(SQLiteLocationDAO.decryptString(StringCipher.decryptString("")));
                try {
                    db.execSQL(SQLiteLocationDAO.decryptString(StringCipher.decryptString("")));
                } catch (SQLiteException e) {
                    Log.i(SQLiteLocationDAO.decryptString(StringCipher.decryptString("")), SQLiteLocationDAO.decryptString(StringCipher.decryptString("")) + e.getMessage());
                }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Falls through like onUpgrade: newVersion 1 runs both statements, 2 runs only the second,
        // and any other target runs neither before onCreate.
        switch (newVersion) {
            case 1:
                db.execSQL(SQLiteLocationDAO.decryptString(StringCipher.decryptString("")));
            case 2:
                db.execSQL(SQLiteLocationDAO.decryptString(StringCipher.decryptString("")));
        }

        // Runs the two creation statements on whatever the steps above left in place.
        onCreate(db);
    }
}
