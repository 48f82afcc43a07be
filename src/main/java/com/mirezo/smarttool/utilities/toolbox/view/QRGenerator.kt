package com.mirezo.smarttool.utilities.toolbox.view

import androidx.appcompat.app.AppCompatActivity

class QRGenerator : AppCompatActivity()
