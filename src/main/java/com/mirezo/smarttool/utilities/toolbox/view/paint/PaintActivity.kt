package com.mirezo.smarttool.utilities.toolbox.view.paint

import androidx.appcompat.app.AppCompatActivity

class PaintActivity : AppCompatActivity()
