/*
 * Shows the age from a picked birth date to today as years, months and days, or a message when the
 * date lies in the future. All the work happens in the button's click listener, which reads the
 * picker when it is clicked.
 */
package com.mirezo.smarttool.utilities.toolbox

import android.os.Bundle
import android.widget.Button
import android.widget.DatePicker
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.time.LocalDate
import java.time.Period

class BirthdayCalculation : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_birthday_calculation)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<Button>(R.id.btnCalculate).setOnClickListener {
            val picker = findViewById<DatePicker>(R.id.datePicker)
            // DatePicker months count from 0.
            val birth = LocalDate.of(picker.year, picker.month + 1, picker.dayOfMonth)
            val today = LocalDate.now()
            // A birth date later than today is refused here, because Period.between would
            // otherwise return negative parts.
            findViewById<TextView>(R.id.tvResult).text = if (birth.isAfter(today)) {
                "The date of birth can't be after today"
            } else {
                // Period.between counts whole years, then whole months, then the days left over,
                // so the months part stays between 0 and 11.
                val age = Period.between(birth, today)
                "${age.years} years ${age.months} months ${age.days} days"
            }
        }
    }

    /**
     * The up arrow enabled in onCreate acts like the back button and returns to the previous
     * screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
