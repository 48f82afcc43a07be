/*
 * Computes body-mass index from weight in kilograms and height in centimetres and shows it with a
 * category. The click listener clears the result and reads both fields through valueOf. It stops
 * at the first field without a usable number, which leaves the result empty.
 */
package com.mirezo.smarttool.utilities.toolbox.view.bmi

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.mirezo.smarttool.utilities.toolbox.R

class BmiCalculation : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bmi_calculation)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<Button>(R.id.btnCalculate).setOnClickListener {
            val result = findViewById<TextView>(R.id.tvResult)
            // The result is cleared first, so an invalid entry leaves no stale result behind.
            result.text = ""
            // Weight is checked before height, so when both are blank only the weight field shows
            // an error.
            val weight = valueOf(R.id.etWeight) ?: return@setOnClickListener
            val height = valueOf(R.id.etHeight) ?: return@setOnClickListener
            // Weight in kg over the square of the height in metres: 70 kg and 175 cm give 22.9.
            val bmi = weight / ((height / 100) * (height / 100))
            // Bands are tested in order with the lower bound inclusive: 18.5 is Normal, 25 is
            // Overweight and 30 is Obese.
            val category = when {
                bmi < 18.5 -> "Underweight"
                bmi < 25 -> "Normal"
                bmi < 30 -> "Overweight"
                else -> "Obese"
            }
            // String.format without a locale uses the default one, so the decimal separator may be
            // a comma.
            result.text = String.format("BMI %.1f: %s", bmi, category)
        }
    }

    /**
     * The field's number, or null with an error on the field when it is empty or zero.
     */
    private fun valueOf(id: Int): Double? {
        val field = findViewById<EditText>(id)
        // Any text that doesn't parse, including an empty field, gives null.
        val value = field.text.toString().toDoubleOrNull()
        if (value == null || value == 0.0) {
            field.error = "Enter a value above 0"
            return null
        }
        return value
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
