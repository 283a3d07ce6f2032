package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;

public class LocationDatabaseHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 4;
    public static final String LOG_TAG = SQLiteLocationDAO.onCreate(StringCipher.unlock(""));
    public static final String DATABASE_NAME = SQLiteLocationDAO.onCreate(StringCipher.unlock(""));
    private static final String tableName = SQLiteLocationDAO.onCreate(StringCipher.unlock(""));
    private static final String createTableSql = SQLiteLocationDAO.onCreate(StringCipher.unlock(""));
    private static final String createIndexSql = SQLiteLocationDAO.onCreate(StringCipher.unlock(""));

    private static final String upgradeSql1 = SQLiteLocationDAO.onCreate(StringCipher.unlock(""));
    private static final String upgradeSql2 = SQLiteLocationDAO.onCreate(StringCipher.unlock(""));
    private static final String upgradeSql3 = SQLiteLocationDAO.onCreate(StringCipher.unlock(""));

    private static final String downgradeSql1 = SQLiteLocationDAO.onCreate(StringCipher.unlock(""));
    private static final String downgradeSql2 = SQLiteLocationDAO.onCreate(StringCipher.unlock(""));

    private static final String dropTableSql = SQLiteLocationDAO.onCreate(StringCipher.unlock(""));

    private static LocationDatabaseHelper instance = null;

    public static LocationDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = createInstance(context.getApplicationContext());
        }
        return instance;
    }
    private synchronized static LocationDatabaseHelper createInstance(Context context) {
        if (instance == null) {
            instance = new LocationDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private LocationDatabaseHelper(Context context) {
        super(context, SQLiteLocationDAO.onCreate(StringCipher.unlock("")), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQLiteLocationDAO.onCreate(StringCipher.unlock("")));
        db.execSQL(SQLiteLocationDAO.onCreate(StringCipher.unlock("")));
        TSLog.logger.debug(SQLiteLocationDAO.onCreate(StringCipher.unlock("")));
        TSLog.logger.debug(SQLiteLocationDAO.onCreate(StringCipher.unlock("")));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(SQLiteLocationDAO.onCreate(StringCipher.unlock("")), SQLiteLocationDAO.onCreate(StringCipher.unlock("")) + oldVersion + SQLiteLocationDAO.onCreate(StringCipher.unlock("")) + newVersion);
        // Cases fall through so that every later migration step is applied too.
        switch (oldVersion) {
            case 1:
                db.execSQL(SQLiteLocationDAO.onCreate(StringCipher.unlock("")));
            case 2:
                try {
                    db.execSQL(SQLiteLocationDAO.onCreate(StringCipher.unlock("")));
                } catch (SQLiteException e) {
                    Log.i(SQLiteLocationDAO.onCreate(StringCipher.unlock("")), SQLiteLocationDAO.onCreate(StringCipher.unlock("")) + e.getMessage());
                }
            case 3:
                db.execSQL(SQLiteLocationDAO.onCreate(StringCipher.unlock("")));
                try {
                    db.execSQL(SQLiteLocationDAO.onCreate(StringCipher.unlock("")));
                } catch (SQLiteException e) {
                    Log.i(SQLiteLocationDAO.onCreate(StringCipher.unlock("")), SQLiteLocationDAO.onCreate(StringCipher.unlock("")) + e.getMessage());
                }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (newVersion) {
            case 1:
                db.execSQL(SQLiteLocationDAO.onCreate(StringCipher.unlock("")));
            case 2:
                db.execSQL(SQLiteLocationDAO.onCreate(StringCipher.unlock("")));
        }

        onCreate(db);
    }
}
