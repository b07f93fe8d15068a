/*
 * Keeps one process-wide writable SQLiteDatabase for "instruments.db". getDatabase opens it lazily
 * under the class lock and opens it again if it was closed. A fresh install runs the three CREATE
 * statements from SQLiteDAO; an older file is handed to SQLiteDAO.updateInstrumentDatabase with
 * its old version.
 */
package com.sylavo.app.appaconnect;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the one database that every SQLiteDAO shares. Version 1 had no Status column in the
 * instrument table; SQLiteDAO.updateInstrumentDatabase adds it.
 */
public class SQLiteHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "instruments.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases at their
     * next open.
     */
    public static final int DATABASE_VERSION = 2;

    private static SQLiteDatabase database;

    public SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized SQLiteDatabase getDatabase(Context context) {
        if (database == null || !database.isOpen()) {
            // The application context is used so that the static field does not hold on to an
            // Activity.
            database = new SQLiteHelper(context.getApplicationContext()).getWritableDatabase();
        }
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQLiteDAO.INSTRUMENT_TABLE_CREATE_SQL_STRING);
        db.execSQL(SQLiteDAO.RECORD_LIST_TABLE_CREATE_SQL_STRING);
        db.execSQL(SQLiteDAO.RECORD_DATA_TABLE_CREATE_SQL_STRING);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        new SQLiteDAO(db).updateInstrumentDatabase(oldVersion);
    }
}
