// Stub: stand-in for Google Mobile Ads' LoadAdError (play-services-ads is not served): why an ad
// did not load.
package com.google.android.gms.ads

/**
 * code and message are kept as given; nothing here checks them.
 */
class LoadAdError(val code: Int, val message: String)
