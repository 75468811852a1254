/*
 * Wraps a one-table SQLite database of beacons, one row per beacon keyed by its id. open() must
 * run before the other calls, because it sets the database they use; close() releases it through
 * the helper. Insert and update build their columns from the same beaconValues, so both write
 * every column. disableAllBeacons marks every row off at once.
 */
package info.btc41081590;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The beacons of the app document, kept in SQLite.
 */
public class DBBeaconsAdapter {
    private static final String DATABASE_NAME = "beacons.db";
    private static final String TABLE = "beacons";
    private final SQLiteOpenHelper helper;
    /**
     * Null until open() is called.
     */
    private SQLiteDatabase db;

    public DBBeaconsAdapter(Context mContext) {
        helper = new SQLiteOpenHelper(mContext, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase mDb) {
                mDb.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, enabled INTEGER, uuid TEXT, major INTEGER, minor INTEGER, "
                        + "longitude REAL, latitude REAL, message TEXT, redirect_url TEXT, distance TEXT, timeout INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase mDb, int oldVersion, int newVersion) {
            }
        };
    }

    public DBBeaconsAdapter open() {
        db = helper.getWritableDatabase();
        return this;
    }

    public void close() {
        helper.close();
    }

    public void disableAllBeacons() {
        ContentValues values = new ContentValues();
        // ContentValues stores a boolean as 1 or 0 in the INTEGER column.
        values.put("enabled", false);
        db.update(TABLE, values, null, null);
    }

    public Cursor getAllBeacons() {
        // Rows come back in ascending _id order; the caller owns the cursor and must close it.
        return db.query(TABLE, null, null, null, null, null, "_id");
    }

    public long addBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
        ContentValues values = beaconValues(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout);
        values.put("_id", id);
        // Returns the new row id, or -1 when the insert fails, such as when a row with this _id
        // already exists.
        return db.insert(TABLE, null, values);
    }

    public int updateBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
        ContentValues values = beaconValues(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout);
        // Returns how many rows changed, so 0 means no beacon with this id is stored yet.
        return db.update(TABLE, values, "_id = ?", new String[] {String.valueOf(id)});
    }

    private ContentValues beaconValues(boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
        ContentValues values = new ContentValues();
        values.put("enabled", enabled);
        values.put("uuid", uuid);
        values.put("major", major);
        values.put("minor", minor);
        values.put("longitude", longitude);
        values.put("latitude", latitude);
        values.put("message", message);
        values.put("redirect_url", redirectUrl);
        values.put("distance", distance);
        values.put("timeout", timeout);
        return values;
    }
}
