// Stub: stand-in for Google Mobile Ads' RewardedAd (play-services-ads is not served, and no ad
// service is rebuilt). load never gets an ad: it reports a failed load, as the real library does
// when no ad can be fetched, unless a test has put its own ad in nextAd.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener

abstract class RewardedAd {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    abstract fun show(activity: Activity, onUserEarnedRewardListener: OnUserEarnedRewardListener)

    companion object {
        /** The ad the next load hands over; null unless a test sets it. */
        var nextAd: RewardedAd? = null

        /** Like the real library, the outcome arrives later on the main thread. */
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: RewardedAdLoadCallback) {
            // nextAd is read when load is called, not when the post runs, so a later change does
            // not affect this load.
            val ad = nextAd
            // The callback runs on a later main-looper turn even when load is called on the main
            // thread, so callers never get it before load returns.
            Handler(Looper.getMainLooper()).post {
                if (ad != null) loadCallback.onAdLoaded(ad)
                else loadCallback.onAdFailedToLoad(LoadAdError(3, "No ad service in this build"))
            }
        }
    }
}
