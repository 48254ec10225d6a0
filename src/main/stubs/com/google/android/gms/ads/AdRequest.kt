// Stub: stand-in for Google Mobile Ads' AdRequest (play-services-ads is not served, and no ad
// service is rebuilt). It carries nothing: no ad is ever requested.
package com.google.android.gms.ads

/**
 * Private constructor: the builder is the only way to get one.
 */
class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
