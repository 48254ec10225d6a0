// Stub: stand-in for Google Mobile Ads' FullScreenContentCallback (play-services-ads is not
// served): the events of an ad shown over the whole screen.
package com.google.android.gms.ads

abstract class FullScreenContentCallback {
    /**
     * Both events default to doing nothing; override only the ones needed.
     */
    open fun onAdShowedFullScreenContent() {}

    open fun onAdDismissedFullScreenContent() {}
}
