package com.mirezo.smarttool.utilities.toolbox.view.notes

import androidx.appcompat.app.AppCompatActivity

class NoteMainActivity : AppCompatActivity()
