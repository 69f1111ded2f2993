/*
 * Loads Google Mobile Ads banners and a single interstitial using ad unit ids read from
 * preferences, and skips any ad whose id was never stored. The interstitial is held until shown,
 * cleared when shown and reloaded after dismissal, so at most one is cached. Subscribers get the
 * callback with no ad.
 */
package com.lorvidor.utils

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.lorvidor.base.AppApplication

/** Banner and interstitial ads, with the ad unit ids the API stored. */
object AdmobManager {
    var language = ""
    private var interstitialAd: InterstitialAd? = null
    private var showAppOpenAd = false

    fun init(context: Context) = MobileAds.initialize(context)

    fun loadInterstitialAd(context: Context) {
        // With no stored id nothing loads, and showInterstitialAd then just runs its callback.
        val id = AppApplication.prefs.getString("interstitial_id", null) ?: return
        InterstitialAd.load(context, id, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                interstitialAd = ad
            }
        })
    }

    fun initAds(activity: Activity, layout: ViewGroup, layout3: ViewGroup) {
        val id = AppApplication.prefs.getString("banner_id", null) ?: return
        // Each container gets its own AdView with the same banner unit, since one view cannot have
        // two parents.
        for (container in listOf(layout, layout3)) {
            val adView = AdView(activity)
            adView.adUnitId = id
            adView.setAdSize(AdSize.BANNER)
            container.addView(adView)
            adView.loadAd(AdRequest.Builder().build())
        }
    }

    /** Shows a loaded interstitial, then runs [callback]; with none loaded, runs it at once. */
    fun showInterstitialAd(activity: Activity, callback: (() -> Unit)?) {
        val ad = interstitialAd
        if (ad == null || isSubscribed()) {
            callback?.invoke()
            return
        }
        // Cleared before showing, so the same ad is never shown twice.
        interstitialAd = null
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                callback?.invoke()
                // The callback runs only after dismissal, and a fresh ad then loads for the next
                // call.
                loadInterstitialAd(activity)
            }
        }
        ad.show(activity)
    }

    fun setShowAppOpenAd(show: Boolean) {
        showAppOpenAd = show
    }

    /**
     * Purchase writes ADS12 whenever it syncs purchases.
     */
    fun isSubscribed() = AppApplication.prefs.getBoolean("ADS12", false)
}
