package com.mirezo.smarttool.utilities.toolbox

import androidx.appcompat.app.AppCompatActivity

class BirthdayCalculation : AppCompatActivity()
