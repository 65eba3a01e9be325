// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK), NOT the real SDK.
// The SDK is not served by any registry here; the app only builds empty requests with
// AdRequest.Builder().build(), so the request carries nothing.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
