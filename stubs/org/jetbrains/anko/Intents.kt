// Stand-in for Anko's startActivity<T>() (org.jetbrains.anko is not served): starts activity T from this Context.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent

inline fun <reified T : Activity> Context.startActivity() = startActivity(Intent(this, T::class.java))
