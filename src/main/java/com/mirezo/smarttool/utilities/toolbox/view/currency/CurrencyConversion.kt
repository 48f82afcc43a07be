package com.mirezo.smarttool.utilities.toolbox.view.currency

import androidx.appcompat.app.AppCompatActivity

class CurrencyConversion : AppCompatActivity()
