package com.mirezo.smarttool.utilities.toolbox.admob

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

/**
 * One interstitial shared by the app. The callback is told when the shown ad is dismissed, or at
 * once when no ad is loaded, so the caller's next step never waits on an ad.
 */
class InterstitialAdManger private constructor() {
    interface AdCallBack {
        fun onAdClosed()
    }

    var adCallback: AdCallBack? = null
    private var interstitialAd: InterstitialAd? = null

    /**
     * Loads a new ad for the activity that set the callback; without one there is nothing to load in.
     */
    fun loadInterstitial() {
        val context = adCallback as? Context ?: return
        interstitialAd = InterstitialAd(context).apply {
            adUnitId = AD_UNIT_INTERSTITIAL
            adListener = object : AdListener() {
                override fun onAdClosed() {
                    adCallback?.onAdClosed()
                }
            }
            loadAd(AdRequest.Builder().build())
        }
    }

    fun showInterstitial(activity: Activity) {
        val ad = interstitialAd
        if (ad != null && ad.isLoaded) ad.show() else adCallback?.onAdClosed()
    }

    companion object {
        private const val AD_UNIT_INTERSTITIAL = "ca-app-pub-3940256099942544/1033173712"
        private var instance: InterstitialAdManger? = null

        fun getInstance(): InterstitialAdManger? {
            if (instance == null) instance = InterstitialAdManger()
            return instance
        }
    }
}
