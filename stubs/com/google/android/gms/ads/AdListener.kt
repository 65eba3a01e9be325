// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads SDK), NOT the real SDK.
// The SDK is not served by any registry here. Since the stand-in ads never load, no callback
// is ever called; the methods exist only so the app's overrides compile.
package com.google.android.gms.ads

open class AdListener {
    open fun onAdLoaded() {
    }

    open fun onAdClosed() {
    }
}
