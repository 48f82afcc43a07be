/*
 * Starts a QR-only scan through zxing's IntentIntegrator and shows the decoded text when the scan
 * screen returns. The button launches the scan, and onActivityResult receives the outcome.
 */
package com.mirezo.smarttool.utilities.toolbox.view.scanner

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.integration.android.IntentIntegrator
import com.mirezo.smarttool.utilities.toolbox.R

class QRScanner : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_scanner)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<Button>(R.id.btnScan).setOnClickListener {
            // Only QR codes are decoded; other barcode formats are not requested.
            IntentIntegrator(this).setDesiredBarcodeFormats(IntentIntegrator.QR_CODE).initiateScan()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // super runs first, so the base activity still sees every result.
        super.onActivityResult(requestCode, resultCode, data)
        // Null for other request codes; a cancelled scan has no contents.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data) ?: return
        // A cancelled scan shows only a toast and leaves the previous text on screen.
        if (result.contents == null) {
            Toast.makeText(this, "Scan cancelled", Toast.LENGTH_SHORT).show()
        } else {
            findViewById<TextView>(R.id.tvResult).text = result.contents
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
