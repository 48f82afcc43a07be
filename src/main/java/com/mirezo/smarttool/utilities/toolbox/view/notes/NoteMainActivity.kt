/*
 * Lists saved notes, adds a typed note, and deletes a note on long press, all through
 * NotesDatabase. Each change reloads the full list through showNotes. That also refreshes the
 * notes field the long-press listener indexes, so list positions stay matched to stored ids.
 */
package com.mirezo.smarttool.utilities.toolbox.view.notes

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.mirezo.smarttool.utilities.toolbox.R

class NoteMainActivity : AppCompatActivity() {
    private lateinit var database: NotesDatabase
    /**
     * Ids and texts in display order; row i of the list view is notes[i].
     */
    private var notes = listOf<Pair<Long, String>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_note_main)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        database = NotesDatabase(this)
        showNotes()

        findViewById<Button>(R.id.btnAdd).setOnClickListener {
            val field = findViewById<EditText>(R.id.etNote)
            // The text is trimmed, so a note of only spaces counts as empty.
            val text = field.text.toString().trim()
            if (text.isEmpty()) {
                field.error = "Write a note first"
            } else {
                database.add(text)
                // The field is cleared only after the insert, ready for the next note.
                field.text.clear()
                showNotes()
            }
        }
        // The position maps to an id through notes, as filled by the last showNotes.
        findViewById<ListView>(R.id.lvNotes).setOnItemLongClickListener { _, _, position, _ ->
            database.delete(notes[position].first)
            showNotes()
            // Returning true consumes the long press, so it is not also handled as a click.
            true
        }
    }

    private fun showNotes() {
        // notes is replaced before the adapter is built, so both read the same snapshot.
        notes = database.notes()
        findViewById<ListView>(R.id.lvNotes).adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_1, notes.map { it.second })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the helper's database when the screen is destroyed.
        database.close()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
