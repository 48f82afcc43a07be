package com.mirezo.smarttool.utilities.toolbox.view.level

import androidx.appcompat.app.AppCompatActivity

class BubbleLevel : AppCompatActivity()
