// Stub: stand-in for Google Mobile Ads' RewardedAdLoadCallback (play-services-ads is not served):
// the outcome of RewardedAd.load.
package com.google.android.gms.ads.rewarded

import com.google.android.gms.ads.LoadAdError

/**
 * Both callbacks do nothing by default, so a subclass overrides only the outcome it needs.
 */
abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}

    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
