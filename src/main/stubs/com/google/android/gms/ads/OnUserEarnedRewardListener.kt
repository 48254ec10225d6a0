// Stub: stand-in for Google Mobile Ads' OnUserEarnedRewardListener (play-services-ads is not
// served). Nothing in this build calls it: the stand-in never rewards.
package com.google.android.gms.ads

import com.google.android.gms.ads.rewarded.RewardItem

/**
 * A fun interface, so a lambda can stand for the listener.
 */
fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: RewardItem)
}
