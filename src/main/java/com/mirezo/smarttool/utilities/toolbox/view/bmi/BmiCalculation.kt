package com.mirezo.smarttool.utilities.toolbox.view.bmi

import androidx.appcompat.app.AppCompatActivity

class BmiCalculation : AppCompatActivity()
