/*
 * Converts an amount between two currencies using a fixed table of per-dollar rates, loaded from
 * resources when the screen starts. Both spinners list the same codes, and the convert listener
 * reads their selections when it is clicked.
 */
package com.mirezo.smarttool.utilities.toolbox.view.currency

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.mirezo.smarttool.utilities.toolbox.R

class CurrencyConversion : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_currency_conversion)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Units of each currency for one US dollar, from the table in rates.xml.
        val rates = resources.getStringArray(R.array.rates).map { it.split(" ") }
            .associate { (code, rate) -> code to rate.toDouble() }
        val from = findViewById<Spinner>(R.id.spFrom)
        val to = findViewById<Spinner>(R.id.spTo)
        // Both spinners get the codes in table order. associate keeps a duplicate code at its
        // first position but takes the later rate.
        for (spinner in listOf(from, to)) {
            spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, rates.keys.toList())
        }

        findViewById<Button>(R.id.btnConvert).setOnClickListener {
            val field = findViewById<EditText>(R.id.etAmount)
            val result = findViewById<TextView>(R.id.tvResult)
            // Blank or non-numeric input flags the field and clears any earlier result.
            val amount = field.text.toString().toDoubleOrNull()
            if (amount == null) {
                field.error = "Enter an amount"
                result.text = ""
            } else {
                val code = to.selectedItem as String
                // Dividing by the source rate gives dollars, and multiplying by the target rate
                // gives the target currency. If the table held 0.9 for EUR, 100 USD would show as
                // 90.00 EUR. The same code on both sides returns the amount unchanged.
                result.text = String.format("%.2f %s", amount * rates.getValue(code) / rates.getValue(from.selectedItem as String), code)
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
