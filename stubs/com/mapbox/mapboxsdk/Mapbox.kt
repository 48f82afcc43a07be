// Stand-in for the Mapbox maps SDK (its native renderer can't load here): the SDK entry point, which needs no set-up here.
package com.mapbox.mapboxsdk

import android.content.Context

object Mapbox {
    @JvmStatic
    fun getInstance(context: Context, accessToken: String?): Mapbox = this
}
