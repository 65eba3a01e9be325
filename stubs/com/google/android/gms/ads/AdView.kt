// Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads SDK), NOT the real SDK.
// The SDK is not served by any registry here. This banner view can be inflated from XML but
// loads no ad, reaches no network, stays empty and never calls its listener.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AdView : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
        super(context, attrs, defStyleAttr)

    var adListener: AdListener? = null

    /**
     * Does nothing; the SDK requests an ad here.
     */
    @Suppress("UNUSED_PARAMETER")
    fun loadAd(request: AdRequest) {
    }
}
