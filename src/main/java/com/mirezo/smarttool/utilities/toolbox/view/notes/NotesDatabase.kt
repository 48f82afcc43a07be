package com.mirezo.smarttool.utilities.toolbox.view.notes

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The saved notes, one row each; ids grow, so the newest note has the highest.
 */
class NotesDatabase(context: Context) : SQLiteOpenHelper(context, "notes.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun add(text: String) {
        writableDatabase.insert("notes", null, ContentValues().apply { put("text", text) })
    }

    fun delete(id: Long) {
        writableDatabase.delete("notes", "_id = ?", arrayOf(id.toString()))
    }

    /**
     * Every note as its id and text, newest first.
     */
    fun notes(): List<Pair<Long, String>> =
        readableDatabase.query("notes", arrayOf("_id", "text"), null, null, null, null, "_id DESC").use {
            generateSequence { if (it.moveToNext()) it.getLong(0) to it.getString(1) else null }.toList()
        }
}
