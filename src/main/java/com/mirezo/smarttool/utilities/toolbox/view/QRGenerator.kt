/*
 * Encodes typed text into a QR bitmap and saves the last generated bitmap as a PNG in the public
 * Pictures directory. The generate listener stores the bitmap in qrCode and the save listener
 * reads it, so saving needs a generation first in the same activity instance.
 */
package com.mirezo.smarttool.utilities.toolbox.view

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Environment
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.mirezo.smarttool.utilities.toolbox.R
import java.io.File

@Suppress("DEPRECATION")
class QRGenerator : AppCompatActivity() {
    /**
     * Null until the first successful generation; each later generation replaces it.
     */
    private var qrCode: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_generator)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<Button>(R.id.btnGenerate).setOnClickListener {
            val field = findViewById<EditText>(R.id.etText)
            val text = field.text.toString()
            // Empty text only flags the field and keeps the previous bitmap.
            if (text.isEmpty()) {
                field.error = "Enter a text"
            } else {
                // Produces a square bitmap, 512 pixels on each side.
                qrCode = BarcodeEncoder().encodeBitmap(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE)
                findViewById<ImageView>(R.id.ivQr).setImageBitmap(qrCode)
            }
        }

        // The public Pictures directory is why the storage permission is asked for.
        findViewById<Button>(R.id.btnSave).setOnClickListener {
            val image = qrCode
            if (image == null) {
                Toast.makeText(this, "Generate a QR code first", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            // mkdirs leaves an existing directory as it is.
            dir.mkdirs()
            // The millisecond timestamp gives each save its own file name.
            val file = File(dir, "QR_${System.currentTimeMillis()}.png")
            // use closes the stream even when compress throws. PNG is lossless, so the quality
            // value 100 has no effect.
            file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
            Toast.makeText(this, "Saved to ${file.path}", Toast.LENGTH_LONG).show()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    companion object {
        private const val QR_SIZE = 512
    }
}
