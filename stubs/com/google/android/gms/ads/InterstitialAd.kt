// Stand-in for com.google.android.gms.ads.InterstitialAd (Google Mobile Ads SDK before v20),
// NOT the real SDK. The SDK is not served by any registry here. It loads and shows no ad and
// reaches no network: isLoaded is always false, so the app takes its no-ad path, and the
// listener is never called.
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(@Suppress("UNUSED_PARAMETER") context: Context) {
    var adUnitId: String? = null

    var adListener: AdListener? = null

    /**
     * Fixed false; the SDK reports true once loaded.
     */
    val isLoaded: Boolean
        get() = false

    @Suppress("UNUSED_PARAMETER")
    fun loadAd(request: AdRequest) {
    }

    fun show() {
    }
}
