/*
 * Opens the app's SQLite file at schema version 1 and, when the file is first created, makes the
 * sites, hives and visits tables. Each table has an autoincrement _id and a TEXT photo column;
 * hives hold a site_id, and visits hold both a hive_id and a site_id.
 */
package com.daldetia.beekeeperlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class MyDB extends SQLiteOpenHelper {
    private static final int SCHEMA_VERSION = 1;
    private static final String DATABASE_NAME = "beekeeperlite.db";

    public MyDB(Context context) {
        super(context, DATABASE_NAME, null, SCHEMA_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets these statements run without error if a table is already present;
        // latitude and longitude are stored as TEXT.
        db.execSQL("CREATE TABLE IF NOT EXISTS sites " +
                   "(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, forage TEXT, location TEXT, latitude TEXT, longitude TEXT, notes TEXT, photo TEXT);");

        db.execSQL("CREATE TABLE IF NOT EXISTS hives " +
                   "(_id INTEGER PRIMARY KEY AUTOINCREMENT, site_id INTEGER, identifier TEXT, location TEXT, latitude TEXT, longitude TEXT, type TEXT, supers TEXT, notes TEXT, photo TEXT);");

        db.execSQL("CREATE TABLE IF NOT EXISTS visits " +
                   "(_id INTEGER PRIMARY KEY AUTOINCREMENT, hive_id INTEGER, site_id INTEGER, visitDate TEXT, " +
                           "activity TEXT, pollen TEXT, temper TEXT, eggs TEXT, brood TEXT, sealed TEXT, honey TEXT, frames TEXT, " +
                           "queen TEXT, origin TEXT, marked TEXT, color TEXT, pests TEXT, diseases TEXT, disorders TEXT, notes TEXT, photo TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
