/*
 * Stores location records in one SQLite table and reads, flags, unflags, trims and deletes them
 * behind the LocationDAO interface. Every public operation gets its handle from dbh(), which
 * reopens it after close(), then runs its query, update or delete inside a block synchronized on
 * that handle, and wraps writes in a transaction. Table, column, clause and log text all come from
 * decryptString, which builds its lookup tables once on first use and derives its keystream from
 * the calling class and method names. Both persist overloads build their row with a matching
 * getContentValues overload, insert it, and then call shrink with the configured maximum when that
 * maximum is zero or more.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dorbefen.locationmanager.data.LocationDAO;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteLocationDAO implements LocationDAO {

    /**
     * Decoded once during class initialization, so when nothing earlier has called decryptString
     * this line also builds cipherTables.
     */
    private static final String TAG = decryptString(StringCipher.decryptString(""));

    /**
     * Kept so that dbh() can fetch the helper again each time the handle has to be reopened.
     */
    private Context context;
    /**
     * Cached handle; it stays null until an open succeeds, and it is replaced whenever dbh() finds
     * it closed.
     */
    private SQLiteDatabase _dbh;
    // Lookup tables for string decoding, built lazily by initTables().
    private static Object[] cipherTables;

    /**
     * Opens the handle right away; an open failure is only logged inside dbh(), so construction
     * still succeeds and a later call retries the open.
     */
    public SQLiteLocationDAO(Context context) {
        this.context = context;
        dbh();
    }

    private SQLiteDatabase dbh() {
        // Reopens both when no open has happened yet and after close(), so a DAO stays usable
        // after being closed.
        if (_dbh == null || (!_dbh.isOpen())) {
            try {
                LocationDatabaseHelper helper = LocationDatabaseHelper.getInstance(context);
                _dbh = helper.getWritableDatabase();
                TSLog.logger.debug(TSLog.ok(decryptString(StringCipher.decryptString(""))));
            } catch (SQLiteCantOpenDatabaseException e) {
                TSLog.logger.error(TSLog.error(decryptString(StringCipher.decryptString(""))), e);
                e.printStackTrace();
            }
        }
        // On an open failure this returns the handle as it stood, which is null if no earlier open
        // succeeded.
        return _dbh;
    }

    /**
     * Query WITHOUT locking
     */
    @Override
    public List<LocationModel> all() {
        Cursor cursor = null;
        List<LocationModel> result = new ArrayList<>();
        SQLiteDatabase db = dbh();
        // Locking on the handle serializes this read with every other method here; the ordering is
        // a decoded column followed by the direction text from Settings, appended as is.
        synchronized (db) {
            try {
                cursor = db.query(
                        false,
                        decryptString(StringCipher.decryptString("")),
                        null,
                        null,  // WHERE
                        null,
                        null,
                        null,
                        decryptString(StringCipher.decryptString("")) + Settings.getLocationsOrderDirection(),
                        null);

                // An empty table yields an empty list, never null.
                while (cursor.moveToNext()) {
                    LocationModel locationModel = hydrate(cursor);
                    result.add(locationModel);
                }
            } finally {
                // Runs even when hydrate throws, so the cursor is closed on every path.
                if (cursor != null) { cursor.close(); }
            }
        }
        return result;
    }

    /**
     * Query WITH locking
     * WARNING:  This fetches more than a single record!  Be careful!
     */
    @Override
    public List<LocationModel> allWithLocking(Integer maxRows) {
        Cursor cursor = null;
        List<LocationModel> result = new ArrayList<>();
        SQLiteDatabase db = dbh();
        String limitClause = null;
        // Zero or a negative count leaves the limit null, which means no limit; a count of 50
        // becomes the limit text "50". A null maxRows throws here on unboxing.
        if (maxRows > 0) { limitClause = maxRows.toString(); }
        // The query and the flag update share one lock, so no other method locking this handle can
        // run between the read and the write.
        synchronized (db) {
            try {
                cursor = db.query(
                        false,
                        decryptString(StringCipher.decryptString("")),
                        null,
                        decryptString(StringCipher.decryptString("")),  // WHERE
                        null,
                        null,
                        null,
                        decryptString(StringCipher.decryptString("")) + Settings.getLocationsOrderDirection(),
                        limitClause);

                List<Integer> ids = new ArrayList<>();
                while (cursor.moveToNext()) {
                    // With the column list null the query returns every column, and column 0 (the
                    // table's first column) is read as the integer id used in the update below.
                    ids.add(cursor.getInt(0));
                    LocationModel locationModel = hydrate(cursor);
                    result.add(locationModel);
                }
                // upgrade locks on returned locations.
                ContentValues values = new ContentValues();
                values.put(decryptString(StringCipher.decryptString("")), 1);

                // The where clause is a decoded prefix, the fetched ids joined by a decoded
                // separator, and a decoded suffix; with ids 4, 7 and 9 the middle part is those
                // three numbers with the separator between them, and with no rows it is empty
                // text.
                int rv = db.update(
                        decryptString(StringCipher.decryptString("")),
                        values,
                        decryptString(StringCipher.decryptString(""))
                        + TextUtils.join(decryptString(StringCipher.decryptString("")), ids)
                        + decryptString(StringCipher.decryptString("")),
                        null);
                // rv is the number of rows the update changed, and it is only logged, not compared
                // with the number fetched.
                TSLog.logger.debug(TSLog.ok(decryptString(StringCipher.decryptString(""))
                        + rv + decryptString(StringCipher.decryptString(""))));

            } finally {
                if (cursor != null) { cursor.close(); }
            }
        }
        return result;
    }

    @Override
    @Nullable
    public LocationModel first() {
        Cursor cursor = null;
        LocationModel locationModel = null;
        SQLiteDatabase db = dbh();
        // Same pattern as allWithLocking, but the limit text is decoded rather than taken from an
        // argument, and only the first row of the result is used.
        synchronized (db) {
            try {
                cursor = db.query(
                    false,
                    decryptString(StringCipher.decryptString("")),
                    null,
                    decryptString(StringCipher.decryptString("")),  // WHERE
                    null,
                    null,
                    null,
                    decryptString(StringCipher.decryptString("")) + Settings.getLocationsOrderDirection(),
                    decryptString(StringCipher.decryptString("")));

                // When no row matches, null is returned at once, the finally block still closes
                // the cursor, and no update is made.
                if (cursor.moveToFirst()) {
                    locationModel = hydrate(cursor);
                } else {
                    return null;
                }
                // upgrade lock on returned locationModel.
                ContentValues values = new ContentValues();
                values.put(decryptString(StringCipher.decryptString("")), 1);
                // Here the id is appended to the clause text, whereas unlock(LocationModel) passes
                // it as a selection argument.
                int rv = db.update(decryptString(StringCipher.decryptString("")), values, decryptString(StringCipher.decryptString("")) + locationModel.id, null);
                TSLog.logger.debug(TSLog.ok(decryptString(StringCipher.decryptString("")) + rv + decryptString(StringCipher.decryptString(""))));
                // Returning from inside try still runs the finally block, so the cursor is closed
                // before the model reaches the caller.
                return locationModel;
            } finally {
                if (cursor != null) { cursor.close(); }
            }
        }
    }

    @Override
    public boolean unlock(LocationModel locationModel) {
        SQLiteDatabase db = dbh();
        synchronized (db) {
            // Even a single-row update is wrapped in a transaction, as every write in this class
            // is.
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(decryptString(StringCipher.decryptString("")), 0);
            // The id goes in as a selection argument, so the decoded clause has to hold exactly
            // one ? placeholder for the binding to succeed.
            int affected = db.update(decryptString(StringCipher.decryptString("")), values, decryptString(StringCipher.decryptString("")), new String[]{locationModel.id.toString()});
            db.setTransactionSuccessful();
            db.endTransaction();
            TSLog.logger.debug(TSLog.ok(decryptString(StringCipher.decryptString("")) + locationModel.getUUID()));
            // True only when exactly one row changed; a row that was already deleted gives 0 and
            // therefore false.
            return (affected == 1);
        }
    }

    @Override
    public boolean unlock(List<LocationModel> models) {
        SQLiteDatabase db = dbh();
        // The ids are collected before taking the lock, so the loop over models never holds the
        // database.
        List<Integer> ids = new ArrayList<>();
        for (LocationModel model: models) { ids.add(model.id); }

        ContentValues values = new ContentValues();
        values.put(decryptString(StringCipher.decryptString("")), 0);
        boolean result = false;
        synchronized (db) {
            db.beginTransaction();
            Integer affected = db.update(
                    decryptString(StringCipher.decryptString("")),
                    values,
                    decryptString(StringCipher.decryptString(""))
                    + TextUtils.join(decryptString(StringCipher.decryptString("")), ids)
                    + decryptString(StringCipher.decryptString("")), null);
            // Success means the changed count equals the list size; a list holding two models with
            // id 5 changes one row against a size of 2, so the result is false.
            result = affected.equals(models.size());
            if (result) {
                TSLog.logger.debug(TSLog.ok(decryptString(StringCipher.decryptString("")) + affected + decryptString(StringCipher.decryptString(""))));
            } else {
                TSLog.logger.error(TSLog.error(decryptString(StringCipher.decryptString("")) + affected + decryptString(StringCipher.decryptString(""))));
            }

            // The transaction is committed even when the counts differ, so a partial unflag stays
            // in place and only the return value reports it.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return result;
    }

    @Override
    public boolean unlock() {
        SQLiteDatabase db = dbh();
        boolean affected = false;
        synchronized (db) {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(decryptString(StringCipher.decryptString("")), 0);
            // A null where clause targets every row in the table.
            int rv = db.update(decryptString(StringCipher.decryptString("")), values, null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
            // Any non-negative count, zero rows included, counts as success.
            affected = (rv >= 0);
        }
        return affected;
    }

    @Override
    public boolean persist(TSLocation model) {
        SQLiteDatabase db = dbh();

        try {
            // Values, including the rendered JSON, are built before taking the lock, so
            // serialization never holds the database.
            ContentValues values = getContentValues(model);
            long id = -1;
            synchronized (db) {
                db.beginTransaction();
                id = db.insert(decryptString(StringCipher.decryptString("")), null, values);
                TSLog.logger.info(TSLog.ok(decryptString(StringCipher.decryptString("")) + model.getUUID()));
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            // SQLiteDatabase.insert returns -1 when the insert fails, so only a real row id
            // reaches the trim step.
            if (id > -1) {
                int maxRecords = Settings.getMaxRecordsToPersist();
                // A negative maximum turns trimming off; zero still calls shrink with 0. shrink
                // runs after this method's lock is released and takes the lock itself.
                if (maxRecords >= 0) {
                    shrink(maxRecords);
                }
                return true;
            } else {
                TSLog.logger.error(TSLog.error(decryptString(StringCipher.decryptString("")) + id));
                return false;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(decryptString(StringCipher.decryptString("")) + e.getMessage()));
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean persist(JSONObject location) {
        SQLiteDatabase db = dbh();
        ContentValues values = getContentValues(location);
        // Null means the JSON lacked the field that getContentValues reads, so nothing is
        // inserted.
        if (values == null) { return false; }
        long id = -1;
        synchronized (db) {
            db.beginTransaction();
            id = db.insert(decryptString(StringCipher.decryptString("")), null, values);
            // The uuid is read only for the log line; a missing key prints a stack trace but does
            // not stop the commit.
            try {
                String uuid = location.getString(decryptString(StringCipher.decryptString("")));
                TSLog.logger.info(TSLog.ok(decryptString(StringCipher.decryptString("")) + uuid));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        // Same trimming rule as the TSLocation overload, but unlike that overload, exceptions from
        // insert or shrink are not caught here and reach the caller.
        if (id > -1) {
            int maxRecords = Settings.getMaxRecordsToPersist();
            if (maxRecords >= 0) {
                shrink(maxRecords);
            }
            return true;
        } else {
            TSLog.logger.error(TSLog.error(decryptString(StringCipher.decryptString("")) + id));
            return false;
        }
    }

    /**
     * Trims the table after an insert, using the configured maximum record count.
     */
    public void shrink(int maxRecords) {
        // Public, so it can be called directly as well as from the persist methods after an
        // insert.
        SQLiteDatabase db = dbh();
        synchronized (db) {
            db.beginTransaction();
            TSLog.logger.debug(TSLog.info(decryptString(StringCipher.decryptString("")) + maxRecords));
            // maxRecords is placed as text between a decoded prefix and suffix; a maximum of 1000
            // gives prefix + "1000" + suffix, and the number of rows deleted is not checked.
            String where = decryptString(StringCipher.decryptString("")) + maxRecords + decryptString(StringCipher.decryptString(""));
            db.delete(decryptString(StringCipher.decryptString("")), where, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public void prune(int maxDays) {
        SQLiteDatabase db = dbh();
        synchronized (db) {
            db.beginTransaction();
            TSLog.logger.debug(TSLog.info(decryptString(StringCipher.decryptString("")) + maxDays + decryptString(StringCipher.decryptString(""))));
            // Same text pattern with maxDays in the middle of the clause; the delete count is
            // neither returned nor logged.
            db.delete(decryptString(StringCipher.decryptString("")), decryptString(StringCipher.decryptString("")) + maxDays + decryptString(StringCipher.decryptString("")), null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * DELETE a record
     */
    @Override
    public boolean destroy(LocationModel model) {
        SQLiteDatabase db = dbh();
        boolean result = false;
        synchronized (db) {
            db.beginTransaction();

            // The id is bound as a selection argument, so the decoded clause has to hold one ?
            // placeholder.
            int affected = db.delete(decryptString(StringCipher.decryptString("")), decryptString(StringCipher.decryptString("")), new String[]{model.id.toString()});
            if (affected == 1) {
                TSLog.logger.debug(TSLog.ok(decryptString(StringCipher.decryptString("")) +  model.getUUID()));
            } else {
                TSLog.logger.error(TSLog.error(decryptString(StringCipher.decryptString("")) + model.getUUID()));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            // True only when exactly one row was deleted.
            result = (affected == 1);
        }
        return result;
    }

    @Override
    public void destroyAll(List<LocationModel> models) {
        SQLiteDatabase db = dbh();
        List<Integer> ids = new ArrayList<>();
        // Ids are gathered before locking, as in unlock(List).
        for (LocationModel model: models) { ids.add(model.id); }
        synchronized (db) {
            db.beginTransaction();
            Integer affected = db.delete(decryptString(StringCipher.decryptString("")), decryptString(StringCipher.decryptString("")) + TextUtils.join(decryptString(StringCipher.decryptString("")), ids) + decryptString(StringCipher.decryptString("")), null);

            // Models are marked destroyed only when the deleted count equals the list size; if one
            // id was already gone or appears twice, none are marked even though other rows were
            // deleted. With no return value, callers learn the outcome only from each model's
            // destroyed field.
            if (affected.equals(models.size())) {
                TSLog.logger.debug(TSLog.ok(decryptString(StringCipher.decryptString("")) + affected + decryptString(StringCipher.decryptString(""))));
                for (LocationModel model : models) {
                    model.destroyed = true;
                }
            } else {
                TSLog.logger.error(TSLog.error(decryptString(StringCipher.decryptString("")) + affected + decryptString(StringCipher.decryptString(""))));
            }
            // Committed whatever the count, so rows that were deleted stay deleted.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * DELETE all records.
     */
    @Override
    public boolean clear() {
        SQLiteDatabase db = dbh();
        synchronized (db) {
            db.beginTransaction();
            // A null where clause deletes every row; the method returns true without looking at
            // the count.
            db.delete(decryptString(StringCipher.decryptString("")), null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return true;
    }

    @Override
    public int count() {
        SQLiteDatabase db = dbh();
        Cursor cursor = null;
        int result = 0;

        // The SQL text is decoded before taking the lock.
        String sql = decryptString(StringCipher.decryptString(""));
        synchronized (db) {
            try {
                cursor = db.rawQuery(sql, null);
                cursor.moveToFirst();
                // The count is read as the first column of the first result row.
                result = cursor.getInt(0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    @Override
    public void close() {
        // The guard makes a repeated close a no-op, and because dbh() checks isOpen, the next call
        // to any other method reopens the handle.
        if (_dbh != null && _dbh.isOpen()) {
            TSLog.logger.info(TSLog.ok(decryptString(StringCipher.decryptString(""))));
            _dbh.close();
        }
    }

    // Helper to inflate a cursor to model.
    private LocationModel hydrate(Cursor cursor) {
        // Each model receives this DAO plus an integer id and three string columns, each looked up
        // by a decoded column name rather than by position.
        return new LocationModel(
                this,
                cursor.getInt(cursor.getColumnIndex(decryptString(StringCipher.decryptString("")))),
                cursor.getString(cursor.getColumnIndex(decryptString(StringCipher.decryptString("")))),
                cursor.getString(cursor.getColumnIndex(decryptString(StringCipher.decryptString("")))),
                cursor.getString(cursor.getColumnIndex(decryptString(StringCipher.decryptString(""))))
        );
    }

    private ContentValues getContentValues(JSONObject location) {
        ContentValues values = new ContentValues();
        try {
            // The row holds the full JSON text, one string field read from the JSON, and an
            // integer column set to 0.
            values.put(decryptString(StringCipher.decryptString("")), location.toString());
            values.put(decryptString(StringCipher.decryptString("")), location.getString(decryptString(StringCipher.decryptString(""))));
            values.put(decryptString(StringCipher.decryptString("")), 0);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            // A missing field is logged and reported as null, which persist(JSONObject) treats as
            // failure.
            return null;
        }
        return values;
    }

    private ContentValues getContentValues(TSLocation model) {
        ContentValues values = new ContentValues();
        // This overload writes four columns: the rendered JSON, the UUID, the timestamp and an
        // integer column set to 0, one more column than the JSONObject overload writes.
        values.put(decryptString(StringCipher.decryptString("")), model.renderJson().toString());
        values.put(decryptString(StringCipher.decryptString("")), model.getUUID());
        values.put(decryptString(StringCipher.decryptString("")), model.getTimestamp());
        values.put(decryptString(StringCipher.decryptString("")), 0);

        return values;
    }

    // Rotates the bits of value right by distance.
    private static final int rotateRight(int value, int distance) {
        int zero = 0;
        int copy = value;
        int result = distance;
        int high = result + copy >> 24;
        if (0 == 0) {
            int state = 3;
            // Java uses only the low five bits of a shift distance, so << -8 acts as << 24;
            // rotateRight(0x12345678, 8) gives 0x00123456 | 0x78000000 = 0x78123456.
            result = value >>> distance | value << -distance;
        } else {
            Object marker = null;
            int state = 0;
            if (state == 0) {
                state++;
                result = copy + high;
            } else {
                Object other = null;
            }
        }
        return result;
    }

    // Substitutes each byte of word through the S-box.
    private static final int substituteWord(byte[] sbox, int word) {
        int zero = 0;
        int result = sbox[14] << 16;
        int state = 0;
        Exception error = null;
        while (true) {
            if (state != 0) {
                Exception previous = error;
                int retry = 0;
                Exception retryError = null;
                while (retry == 0) {
                    try {
                        retry = 2;
                        return sbox[word & 0x7f] >> 8;
                    } catch (Exception caught) {
                        retryError = caught;
                    }
                }
                Exception lastError = retryError;
                return result;
            }
            try {
                state = 3;
                // Each of the four bytes is replaced through the S-box and kept in its own byte
                // position; the top byte needs no mask because the shift by 24 pushes its
                // sign-extension bits out of the int.
                result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
                        | sbox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Exception caught) {
                error = caught;
            }
        }
    }

    // Builds the S-box, round tables and expanded key used by decryptString().
    private static final void initTables() {
        int reserved = 0;
        int reservedIndex = 0;
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        long maxValue = Long.MAX_VALUE;
        int power = 1;
        // Fills powers with successive powers of 3 in the AES byte field: each step xors power
        // with its double, reduced by 283 when bit 7 is set, so the first values are 1, 3, 5 and
        // 15.
        for (int index = 0; index < 256; index++) {
            powers[index] = power;
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no inverse and the loop below covers only nonzero powers, so the S-box entry
        // for 0 is set on its own.
        sbox[0] = 99;
        int tableState = 0;
        Exception tableError = null;
        while (true) {
            if (tableState != 0) {
                Exception previous = tableError;
                break;
            }
            try {
                tableState = 2;
                // The inverse of powers[i] is powers[255 - i]; copying the byte into 16 bits lets
                // right shifts by 4 to 7 act as left rotations by 4 to 1 in the low byte, giving
                // the AES affine step, and the cast keeps 8 bits.
                for (int index = 0; index < 255; index++) {
                    int inverse = powers[255 - index];
                    int doubled = inverse | inverse << 8;
                    sbox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                }
                // Each column packs 3·v, v, v and 2·v from high byte to low, and table1 to table3
                // are that column rotated left by 8, 16 and 24 bits.
                for (int index = 0; index < 256; index++) {
                    int value = sbox[index] & 0xff;
                    int times2 = value << 1 ^ (value >>> 7) * 283;
                    int column = ((value ^ times2) << 24 ^ value << 16 ^ value << 8 ^ times2) & ~0;
                    table0[index] = column;
                    table1[index] = column << 8 | column >>> -8;
                    table2[index] = column << 16 | column >>> -16;
                    table3[index] = column << 24 | column >>> -24;
                }
                int roundConstant = 1;
                // Each round constant is the previous one doubled in the field, so 1, 2, 4 and so
                // on up to 128 are followed by 27.
                for (int round = 0; round < 30; round++) {
                    roundConstants[round] = roundConstant;
                    roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
                }
            } catch (Exception caught) {
                tableError = caught;
                continue;
            }
            break;
        }
        // cipher key
        byte[] key = new byte[16];
        int keyState = 0;
        Exception keyError = null;
        try {
            while (true) {
                if (keyState != 0) {
                    Exception previous = keyError;
                    Exception last = previous;
                    break;
                }
                try {
                    keyState++;
                    key[0] = 0;
                    key[1] = 0;
                    key[2] = 0;
                    key[3] = 0;
                    key[4] = 0;
                    key[5] = 0;
                    key[6] = 0;
                    key[7] = 0;
                    break;
                } catch (Exception caught) {
                    keyError = caught;
                }
            }
        } finally {
            key[8] = 0;
            key[9] = 0;
            key[10] = 0;
            key[11] = 0;
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }
        // Four key words give 10 rounds and (10 + 1) × 4 = 44 round-key words, the count
        // decryptString reads up to index 43.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int expandState = 0;
        Exception expandError = null;
        expand: while (true) {
            if (expandState != 0) {
                Exception previous = expandError;
                break;
            }
            int wordIndex;
            int byteIndex;
            try {
                expandState += 3;
                wordIndex = 0;
                byteIndex = 0;
            } catch (Exception caught) {
                expandError = caught;
                continue;
            }
            // Each pass while byteIndex is below 16 packs four key bytes little-endian into the
            // next word and restarts the loop; once 16 bytes are used, control falls through to
            // the expansion loop and then leaves both loops.
            fill: while (true) {
                int step = 0;
                Exception stepError = null;
                try {
                    while (true) {
                        if (step == 0) {
                            try {
                                step += 3;
                                if (byteIndex < 16) {
                                    // Because + binds tighter than &, the index is ((wordIndex >>
                                    // 2) * 4 + wordIndex) & 3, which equals wordIndex for the four
                                    // words 0 to 3 written here.
                                    roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = key[byteIndex] & 0xff | (key[byteIndex + 1] & 0xff) << 8
                                            | (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
                                    byteIndex += 4;
                                    wordIndex++;
                                    break;
                                }
                            } catch (Exception caught) {
                                stepError = caught;
                                continue;
                            }
                        } else {
                            Exception previousStep = stepError;
                        }
                        int totalWords = rounds + 1 << 2;
                        // Each new word is the word four places back xored with temp, and every
                        // fourth word first has its temp rotated, substituted and xored with a
                        // round constant; word 4 uses roundConstants[0] = 1 and word 8 uses
                        // roundConstants[1] = 2.
                        for (int word = keyWords; word < totalWords; word++) {
                            int temp = roundKeys[(word - 1 >> 2) * 4 + (word - 1 & 3)];
                            if (word % keyWords == 0) {
                                temp = substituteWord(sbox, rotateRight(temp, 8)) ^ roundConstants[word / keyWords - 1];
                            } else if (keyWords > 6 && word % keyWords == 4) {
                                temp = substituteWord(sbox, temp);
                            }
                            roundKeys[(word >> 2) * 4 + (word & 3)] = roundKeys[(word - keyWords >> 2) * 4 + (word - keyWords & 3)] ^ temp;
                        }
                        break fill;
                    }
                } catch (Exception caught) {
                    expandError = caught;
                    continue expand;
                }
            }
            break;
        }
        // cipher mask
        int[] mask = new int[4];
        mask[0] = 0;
        mask[1] = 0;
        mask[2] = 0;
        mask[3] = 0;
        // Slot layout read by decryptString: 0 is the S-box, 1 to 4 are the round tables, 5 the
        // round keys, 6 the mask and 7 the stack depth.
        Object[] tables = new Object[8];
        tables[0] = sbox;
        tables[1] = table0;
        tables[2] = table1;
        tables[3] = table2;
        tables[4] = table3;
        tables[5] = roundKeys;
        tables[6] = mask;
        cipherTables = tables;
        // Has to run after cipherTables is assigned, because it writes slot 7 of that array.
        locateCallerFrame();
    }

    // Stores in cipherTables[7] the stack depth whose class and method name key the decoding.
    private static final void locateCallerFrame() {
        cipherTables[7] = 3; // the fallback depth, kept when no frame matches
        int reserved = 0;
        int reservedIndex = 0;
        int state = 0;
        Exception error = null;
        while (true) {
            if (state != 0) {
                Exception previous = error;
                // Any exception while scanning resets the depth to 3.
                cipherTables[7] = 3;
                return;
            }
            try {
                state = 2;
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                int targetHash = -1895716213;
                // Walks the frames from index 1 upward and keeps the first one whose class name
                // followed by its method name has a hash equal to targetHash; if no frame matches,
                // depth 3 stays.
                for (int frame = 1; frame < length; frame++) {
                    StringBuilder builder = new StringBuilder();
                    int step = 0;
                    Exception stepError = null;
                    try {
                        while (true) {
                            if (step != 0) {
                                Exception previousStep = stepError;
                                Exception lastStep = previousStep;
                                cipherTables[7] = 4;
                                break;
                            }
                            try {
                                step = 2;
                                builder = builder.append(stackTrace[frame].getClassName())
                                        .append(stackTrace[frame].getMethodName());
                                break;
                            } catch (Exception caught) {
                                stepError = caught;
                            }
                        }
                    } finally {
                        if (builder.toString().hashCode() == targetHash) {
                            cipherTables[7] = frame;
                            return;
                        }
                    }
                }
            } catch (Exception caught) {
                error = caught;
                continue;
            }
            return;
        }
    }

    // Decodes a string, keyed by the calling class and method names.
    static final String decryptString(String encoded) {
        int reserved = 0;
        int reservedIndex = 0;
        // The tables are built on the first call and reused by every later call.
        if (cipherTables == null) {
            initTables();
        }
        // The class and method name at the stored depth seed the state, so the same encoded text
        // decodes differently when called from another method; moving a call into a different
        // method changes its result.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int callerHash = (stackTrace[((Integer) cipherTables[7]).intValue()].getClassName()
                + stackTrace[((Integer) cipherTables[7]).intValue()].getMethodName()).hashCode();
        int[] mask = (int[]) cipherTables[6];
        // All four state words start as the caller hash, each xored with its own mask word.
        int s0 = callerHash ^ mask[0];
        int s1 = callerHash ^ mask[1];
        int s2 = callerHash ^ mask[2];
        int s3 = callerHash ^ mask[3];
        int[] roundKeys = (int[]) cipherTables[5];
        int[] table0 = (int[]) cipherTables[1];
        int[] table1 = (int[]) cipherTables[2];
        int[] table2 = (int[]) cipherTables[3];
        int[] table3 = (int[]) cipherTables[4];
        byte[] sbox = (byte[]) cipherTables[0];
        char[] chars = encoded.toCharArray();
        int state = 0;
        Exception error = null;
        while (true) {
            if (state == 0) {
                try {
                    state = 1;
                    int length = chars.length;
                    int position = 0;
                    // Each group of 8 chars uses one 128-bit block, and the block output becomes
                    // the next input, so a 20-char string encrypts three times, at positions 0, 8
                    // and 16.
                    while (position < length) {
                        if (position % 8 == 0) {
                            int pad0 = 0;
                            int pad1 = 0;
                            int pad2 = 0;
                            int pad3 = 0;
                            // Round keys 0 to 3 are mixed in first; the loop runs with round at 4,
                            // 12, 20 and 28 and does two rounds per pass, then one more full round
                            // uses keys 36 to 39, and the final round uses keys 40 to 43, for 10
                            // rounds in all.
                            int t0 = s0 ^ roundKeys[0];
                            int t1 = s1 ^ roundKeys[1];
                            int t2 = s2 ^ roundKeys[2];
                            int t3 = s3 ^ roundKeys[3];
                            int round;
                            int nextRound;
                            for (round = 4; round < 36; round = nextRound + 4) {
                                int u0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff]
                                        ^ table3[t3 >>> 24] ^ roundKeys[round];
                                int u1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff]
                                        ^ table3[t0 >>> 24] ^ roundKeys[round + 1];
                                int u2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff]
                                        ^ table3[t1 >>> 24] ^ roundKeys[round + 2];
                                int u3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff]
                                        ^ table3[t2 >>> 24] ^ roundKeys[round + 3];
                                nextRound = round + 4;
                                t0 = table0[u0 & 0xff] ^ table1[u1 >> 8 & 0xff] ^ table2[u2 >> 16 & 0xff] ^ table3[u3 >>> 24]
                                        ^ roundKeys[nextRound];
                                t1 = table0[u1 & 0xff] ^ table1[u2 >> 8 & 0xff] ^ table2[u3 >> 16 & 0xff] ^ table3[u0 >>> 24]
                                        ^ roundKeys[nextRound + 1];
                                t2 = table0[u2 & 0xff] ^ table1[u3 >> 8 & 0xff] ^ table2[u0 >> 16 & 0xff] ^ table3[u1 >>> 24]
                                        ^ roundKeys[nextRound + 2];
                                t3 = table0[u3 & 0xff] ^ table1[u0 >> 8 & 0xff] ^ table2[u1 >> 16 & 0xff] ^ table3[u2 >>> 24]
                                        ^ roundKeys[nextRound + 3];
                            }
                            int u0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                                    ^ roundKeys[round];
                            int u1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int u2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int u3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                                    ^ roundKeys[round + 3];
                            int lastRound = round + 4;
                            // The last round uses only the S-box with no column mixing, and its
                            // result replaces s0 to s3 both as the keystream and as the next
                            // block's input.
                            s0 = sbox[u0 & 0xff] & 0xff ^ (sbox[u1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[u2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u3 >>> 24] << 24 ^ roundKeys[lastRound + 0];
                            s1 = sbox[u1 & 0xff] & 0xff ^ (sbox[u2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[u3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u0 >>> 24] << 24 ^ roundKeys[lastRound + 1];
                            s2 = sbox[u2 & 0xff] & 0xff ^ (sbox[u3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[u0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u1 >>> 24] << 24 ^ roundKeys[lastRound + 2];
                            s3 = sbox[u3 & 0xff] & 0xff ^ (sbox[u0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[u1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u2 >>> 24] << 24 ^ roundKeys[lastRound + 3];
                        }
                        int step = 0;
                        Exception stepError = null;
                        while (true) {
                            if (step == 0) {
                                try {
                                    step = 3;
                                    // Even positions use the high 16 bits of a state word and odd
                                    // positions the low 16 bits, and the char cast keeps 16 bits;
                                    // position 5, for example, xors with the low half of s2.
                                    // Applying the same keystream a second time restores the
                                    // input.
                                    switch (position % 8) {
                                        case 0:
                                            chars[position] = (char) (s0 >> 16 ^ chars[position]);
                                            break;
                                        case 1:
                                            chars[position] = (char) (s0 ^ chars[position]);
                                            break;
                                        case 2:
                                            chars[position] = (char) (s1 >> 16 ^ chars[position]);
                                            break;
                                        case 3:
                                            chars[position] = (char) (s1 ^ chars[position]);
                                            break;
                                        case 4:
                                            chars[position] = (char) (s2 >> 16 ^ chars[position]);
                                            break;
                                        case 5:
                                            chars[position] = (char) (s2 ^ chars[position]);
                                            break;
                                        case 6:
                                            chars[position] = (char) (s3 >> 16 ^ chars[position]);
                                            break;
                                        case 7:
                                            chars[position] = (char) (s3 ^ chars[position]);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception caught) {
                                    stepError = caught;
                                    continue;
                                }
                            } else {
                                Exception previousStep = stepError;
                            }
                            position++;
                            break;
                        }
                    }
                } catch (Exception caught) {
                    error = caught;
                    continue;
                }
            } else {
                Exception previous = error;
            }
            // The result always has the same length as the input, since each char is replaced in
            // place.
            return new String(chars);
        }
    }
}
