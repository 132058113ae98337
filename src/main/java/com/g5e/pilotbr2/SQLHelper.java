/*
 * Keeps integer values under integer ids in one table of the "Pilots" SQLite database. Each static
 * helper builds a new SQLHelper on App.sActivity, does one operation and closes the database in
 * finally. Exceptions are caught and dropped, so the only sign of failure is the return value: -1
 * from updateRecord, 0 from readRecord.
 */
package com.g5e.pilotbr2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "Pilots";
    /**
     * onUpgrade does nothing, so raising this number leaves the existing table as it is.
     */
    private static final int DB_VERSION = 1;
    public static final String TABLE_NAME = "Config";
    /**
     * _id can autoincrement, but every helper here writes an explicit id.
     */
    private static final String CREATE_TABLE = "create table " + TABLE_NAME + " ( _id integer primary key " +
            "autoincrement, login integer)";
    public static final String VALUE = "login";

    public SQLHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * If the id already exists, the insert adds no row and nothing is reported.
     */
    public static void addRecord(int id, int value) {
        SQLiteDatabase db = null;
        try {
            SQLHelper dbOpenHelper = new SQLHelper(App.sActivity);
            db = dbOpenHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("_id", id);
            cv.put(VALUE, value);
            db.insert(TABLE_NAME, null, cv);
        } catch (Exception e) {
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Returns the number of rows changed: 1 for an existing id, 0 for an absent one, and -1 if an
     * exception occurs.
     */
    public static int updateRecord(int id, int value) {
        SQLiteDatabase db = null;
        try {
            SQLHelper dbOpenHelper = new SQLHelper(App.sActivity);
            db = dbOpenHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("_id", id);
            cv.put(VALUE, value);
            return db.update(TABLE_NAME, cv, "_id=?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
        } finally {
            if (db != null)
                db.close();
        }
        return -1;
    }

    public static void addOrUpdateRecord(int id, int value) {
        SQLiteDatabase db = null;
        try {
            SQLHelper dbOpenHelper = new SQLHelper(App.sActivity);
            db = dbOpenHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("_id", id);
            cv.put(VALUE, value);

            // A query comes first so an existing id is updated rather than inserted twice; the
            // cursor is closed on both branches.
            Cursor cursor = db.query(TABLE_NAME, new String[]{
                    VALUE
            }, "_id=?", new String[]{String.valueOf(id)}, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                db.update(TABLE_NAME, cv, "_id=?", new String[]{String.valueOf(id)});
                cursor.close();
            } else {
                if (cursor != null)
                    cursor.close();
                db.insert(TABLE_NAME, null, cv);
            }
        } catch (Exception e) {
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Returns the stored value, or 0 when the id is absent or the read fails, so a stored 0 looks
     * the same as no record.
     */
    public static int readRecord(int id) {
        int value = 0;
        SQLiteDatabase db = null;
        try {
            SQLHelper dbOpenHelper = new SQLHelper(App.sActivity);
            db = dbOpenHelper.getReadableDatabase();

            Cursor cursor = db.query(TABLE_NAME, new String[]{
                    "_id", VALUE
            }, "_id=?", new String[]{String.valueOf(id)}, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                // Index 1 is the value column because the projection lists _id first.
                value = cursor.getInt(1);
                cursor.close();
            }else {
                if (cursor != null)
                    cursor.close();
                return 0;
            }
        } catch (Exception e) {
        } finally {
            if (db != null)
                db.close();
        }
        return value;
    }
}
