package com.mirezo.smarttool.utilities.toolbox.view.soundmeter

import androidx.appcompat.app.AppCompatActivity

class SoundMeter : AppCompatActivity()
