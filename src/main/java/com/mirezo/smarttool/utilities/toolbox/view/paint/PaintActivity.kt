/*
 * Hosts the drawing canvas from the layout, wires the clear button to it, and lets the up arrow go
 * back.
 */
package com.mirezo.smarttool.utilities.toolbox.view.paint

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.mirezo.smarttool.utilities.toolbox.R

class PaintActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paint)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<Button>(R.id.btnClear).setOnClickListener {
            // The view is looked up at click time and all its strokes are removed.
            findViewById<DrawingView>(R.id.drawingView).clear()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
