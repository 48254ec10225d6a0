// Stub: stand-in for Google Mobile Ads' RewardItem (play-services-ads is not served): the reward
// handed to OnUserEarnedRewardListener.
package com.google.android.gms.ads.rewarded

/**
 * It has no members, so nothing can read a reward's amount or type.
 */
interface RewardItem
