/*
 * Creates the table caching one list's videos in the database file the caller names, and on any
 * version change recreates it empty; each list has its own file with this schema.
 */
package com.mitalia.bts_mv

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Opens one list's cache. Table bts_mv holds a row per video; the lists read its columns by
 * position: 1 videoid, 2 thumbnail (JPEG bytes), 3 videotitle (UTF-8 bytes), 4 viewcount (the
 * publish date, yyyy-MM-dd).
 */
class DBHelper(context: Context?, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int) :
    SQLiteOpenHelper(context, name, factory, version) {

    override fun onCreate(db: SQLiteDatabase) {
        // No unique constraint on videoid, so keeping one row per video is left to the code that
        // inserts.
        db.execSQL("create table bts_mv (_id integer primary key autoincrement, videoid text, thumbnail blob, videotitle blob, viewcount text)")
    }

    // The table is only a cache, so a new schema starts it empty and the list loads it again
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("drop table if exists bts_mv")
        onCreate(db)
    }
}
