/*
 * Reads and clears the logback-named event tables in the app's SQLite log database. exportLogs
 * opens it read-only, first groups exception trace lines by event id into a map, then walks the
 * events in timestamp order and lets formatEvent build one text entry per row, adding its trace
 * when the map has one. clearLogs opens it read-write, deletes the event table and, if that
 * succeeds, the exception and property tables too. Both methods hold the class lock while they use
 * the database and close it in finally, and all literal text is produced through StringDecryptor
 * and CipherTables.
 */
package com.dorbefen.locationmanager.logger;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ch.qos.logback.classic.db.names.ColumnName;
import ch.qos.logback.classic.db.names.DefaultDBNameResolver;
import ch.qos.logback.classic.db.names.TableName;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SqliteLogStore {
    private static DefaultDBNameResolver dbNameResolver = new DefaultDBNameResolver();
    private static final String prefixText = StringDecryptor.decrypt(CipherTables.decrypt(""));
    private static final String suffixText = StringDecryptor.decrypt(CipherTables.decrypt(""));
    /**
     * Columns for the event query; formatEvent looks each one up by name, not by position.
     */
    private static final String[] columnNames = new String[] {
        ColumnName.EVENT_ID.toString(),
        ColumnName.TIMESTMP.toString(),
        ColumnName.LEVEL_STRING.toString(),
        ColumnName.CALLER_CLASS.toString(),
        ColumnName.CALLER_METHOD.toString(),
        ColumnName.FORMATTED_MESSAGE.toString()
    };
    /**
     * One shared formatter; formatEvent uses it only while exportLogs holds the class lock.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecryptor.decrypt(CipherTables.decrypt("")), Locale.ENGLISH);
    static {
        dateFormat.setTimeZone(TimeZone.getDefault());
    }

    public static String exportLogs() {
        SQLiteDatabase db = openDatabase(SQLiteDatabase.OPEN_READONLY);
        // Returns null rather than an empty string when the database is not open.
        if (!db.isOpen()) {
            TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(CipherTables.decrypt(""))));
            return null;
        }

        StringBuffer sb = new StringBuffer();
        // A value of 0 means no trace row has been seen yet.
        long lastEventId = 0;
        Cursor cursor = null;
        synchronized (SqliteLogStore.class) {
            try {
                // Pre-cache exception lines.
                cursor = db.query(false, dbNameResolver.getTableName(TableName.LOGGING_EVENT_EXCEPTION), null, null, null, null, null, ColumnName.EVENT_ID + StringDecryptor.decrypt(CipherTables.decrypt("")), null);
                Map<Long, String> cachedTraces = new HashMap<Long, String>();
                while (cursor.moveToNext()) {
                    // The query uses a null projection, so this reads the id from the table's
                    // first column.
                    long eventId = cursor.getInt(0);
                    if (lastEventId == 0) {
                        lastEventId = eventId;
                    } else if (eventId != lastEventId) {
                        // When eventId changes, store trace in hash for later.
                        cachedTraces.put(lastEventId, sb.toString());

                        // and concatenate next event.
                        lastEventId = eventId;
                        sb.setLength(0);
                    }
                    int i = cursor.getColumnIndex(dbNameResolver.getColumnName(ColumnName.TRACE_LINE));
                    sb.append(cursor.getString(i) + StringDecryptor.decrypt(CipherTables.decrypt("")));
                }
                // The last group has no following id change, so it is stored here.
                if (lastEventId != 0) {
                    cachedTraces.put(lastEventId, sb.toString());
                }
                // The same buffer is reused for the export text.
                sb.setLength(0);

                // Closed before the variable is reused, because finally closes only the last
                // cursor.
                cursor.close();

                cursor = db.query(false, dbNameResolver.getTableName(TableName.LOGGING_EVENT), columnNames, null, null, null, null, ColumnName.TIMESTMP +  StringDecryptor.decrypt(CipherTables.decrypt("")), null);
                while (cursor.moveToNext()) {
                    String text = formatEvent(cursor, cachedTraces);
                    sb.append(text);
                }
                cursor.close();
            } finally {
                // Covers a failure partway through, when the current cursor is still open.
                if ((cursor != null) && (!cursor.isClosed())) {
                    cursor.close();
                }
                db.close();
            }
        }
        return sb.toString();
    }

    public static boolean clearLogs() {
        SQLiteDatabase db = openDatabase(SQLiteDatabase.OPEN_READWRITE);
        if (!db.isOpen()) {
            TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(CipherTables.decrypt(""))));
            return false;
        }
        // Stays -1 only if delete throws, and then the exception leaves the method after finally
        // closes the database.
        int rs = -1;
        try {
            synchronized (SqliteLogStore.class) {
                rs = db.delete(dbNameResolver.getTableName(TableName.LOGGING_EVENT), null, null);
                // delete returns the number of rows removed, so 0 or more means success; the other
                // two tables are cleared only after that.
                if (rs >= 0) {
                    db.delete(dbNameResolver.getTableName(TableName.LOGGING_EVENT_EXCEPTION), null, null);
                    db.delete(dbNameResolver.getTableName(TableName.LOGGING_EVENT_PROPERTY), null, null);
                    TSLog.logger.info(TSLog.ok(StringDecryptor.decrypt(CipherTables.decrypt(""))));
                } else {
                    TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(CipherTables.decrypt(""))));
                }
            }
        } finally {
            db.close();
        }

        return rs >= 0;
    }

    private static String formatEvent(Cursor cursor, Map<Long,String> cachedTraces) {
        // Builds one entry: time, level, last part of the class name, method, message, an optional
        // trace, then a closing literal.
        StringBuffer sb = new StringBuffer(1024);
        try {
            // getInt narrows the id and it is then widened to long, the same way exportLogs builds
            // the map keys, so lookups match.
            long eventId = cursor.getInt(cursor.getColumnIndex(dbNameResolver.getColumnName(ColumnName.EVENT_ID)));
            sb.append(dateFormat.format(cursor.getLong(cursor.getColumnIndex(dbNameResolver.getColumnName(ColumnName.TIMESTMP))))).append(StringDecryptor.decrypt(CipherTables.decrypt("")));
            sb.append(cursor.getString(cursor.getColumnIndex(dbNameResolver.getColumnName(ColumnName.LEVEL_STRING)))).append(StringDecryptor.decrypt(CipherTables.decrypt("")));
            sb.append(StringDecryptor.decrypt(CipherTables.decrypt("")));

            String clazzName = cursor.getString(cursor.getColumnIndex(dbNameResolver.getColumnName(ColumnName.CALLER_CLASS)));
            // Keeps only the last piece after the split; the length check guards against an empty
            // result.
            String clazzNameParts[] = clazzName.split(StringDecryptor.decrypt(CipherTables.decrypt("")));
            if (clazzNameParts.length > 0) {
                sb.append(clazzNameParts[clazzNameParts.length-1]);
            }
            sb.append(StringDecryptor.decrypt(CipherTables.decrypt("")));
            sb.append(cursor.getString(cursor.getColumnIndex(dbNameResolver.getColumnName(ColumnName.CALLER_METHOD))));
            sb.append(StringDecryptor.decrypt(CipherTables.decrypt("")));
            sb.append(cursor.getString(cursor.getColumnIndex(dbNameResolver.getColumnName(ColumnName.FORMATTED_MESSAGE))));
            if (cachedTraces.containsKey(eventId)) {
                sb.append(StringDecryptor.decrypt(CipherTables.decrypt("")));
                sb.append(cachedTraces.get(eventId));
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            sb.append(TSLog.error(StringDecryptor.decrypt(CipherTables.decrypt(""))+e.getMessage()));
        }
        // Added on the error path as well, so every entry ends the same way.
        sb.append(StringDecryptor.decrypt(CipherTables.decrypt("")));
        return sb.toString();
    }

    private static SQLiteDatabase openDatabase(int mode) {
        // Opens the file from TSLog.getDatabaseFile with no cursor factory and the given open
        // mode.
        return SQLiteDatabase.openDatabase(TSLog.getDatabaseFile().getPath(), null, mode);
    }
}
