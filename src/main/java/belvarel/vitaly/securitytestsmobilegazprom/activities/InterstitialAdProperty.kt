package belvarel.vitaly.securitytestsmobilegazprom.activities

import com.google.android.gms.ads.InterstitialAd
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

/**
 * Bound mutable reference to TestActivity.mInterstitialAd, so callers can read and replace the ad
 * through a property object.
 */
private class InterstitialAdProperty(activity: TestActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any = (this.receiver as TestActivity).mInterstitialAd
    /**
     * Casts to non-null InterstitialAd, so setting null throws.
     */
    override fun set(value: Any?) { (this.receiver as TestActivity).mInterstitialAd = value as InterstitialAd }
    override fun getName(): String = "mInterstitialAd"
    override fun getOwner(): KDeclarationContainer = TestActivity::class
    /**
     * This JVM getter signature must match the property's declared type.
     */
    override fun getSignature(): String = "getMInterstitialAd()Lcom/google/android/gms/ads/InterstitialAd;"
}
