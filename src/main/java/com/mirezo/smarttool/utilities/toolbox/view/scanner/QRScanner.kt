package com.mirezo.smarttool.utilities.toolbox.view.scanner

import androidx.appcompat.app.AppCompatActivity

class QRScanner : AppCompatActivity()
