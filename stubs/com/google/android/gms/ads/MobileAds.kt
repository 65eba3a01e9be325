// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK), NOT the real SDK.
// The SDK is not served by any registry here; this app only needs initialize() to exist.
// It does nothing and reaches no network.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun initialize(context: Context) {
    }
}
