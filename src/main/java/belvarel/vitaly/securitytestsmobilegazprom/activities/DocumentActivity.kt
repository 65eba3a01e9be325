/*
 * Displays one HTML document bundled in the app's assets, chosen by a DocClass passed in the
 * launching intent, alongside a banner ad, an interstitial ad and a font-size menu. onCreate sets
 * up both ads, reads the DocClass, fills the toolbar, then loads "docs/<link>.html" and renders it
 * into documentTextView. Leaving through the back key or the toolbar home button first calls
 * showAds. The font menu saves a size code, resizes the text and broadcasts "updateFont". The font
 * dialog is kept in a field so onDestroy can dismiss it.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import java.io.IOException
import java.io.InputStream
import kotlinx.android.synthetic.main.activity_document.*
import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.DocClass
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefBoolean
import belvarel.vitaly.securitytestsmobilegazprom.services.getTextSizeSetting
import belvarel.vitaly.securitytestsmobilegazprom.services.isAdsTime
import belvarel.vitaly.securitytestsmobilegazprom.services.setSharedPrefInt
import belvarel.vitaly.securitytestsmobilegazprom.services.setTextViewHTMLWithImage

class DocumentActivity : AppCompatActivity() {
    companion object {

        /**
         * Intent extra key for the Serializable DocClass; onCreate casts the extra directly, so a
         * missing or differently typed value throws.
         */
        internal const val DOCUMENT_EXTRA: String = "DOCUMENT_EXTRA"

    }

    /**
     * Holds the font dialog so onDestroy can dismiss it; null until the menu item is first used.
     */
    private var dialog : AlertDialog? = null
    private lateinit var documentClass: DocClass

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document)

        // The banner is only made visible once an ad has actually loaded.
        adViewDocument.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                adViewDocument.visibility = View.VISIBLE
            }
        }
        val adRequest = AdRequest.Builder().build()
        adViewDocument.loadAd(adRequest)

        // Must be assigned before requestNewInterstitial and showAds run, since both use the
        // lateinit field.
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.document_fullscreen)
        mInterstitialAd.adListener = object: AdListener() {
            // Reloading on close keeps an ad ready for the next exit.
            override fun onAdClosed() {
                // Load the next interstitial.
                requestNewInterstitial()
            }
        }
        requestNewInterstitial()

        if (getSharedPrefBoolean(getString(R.string.FULL_SCREEN_PREF), applicationContext)) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }


        // Unchecked cast: a null or non-DocClass extra makes this throw and the activity fails to
        // start.
        documentClass = intent.getSerializableExtra(DOCUMENT_EXTRA) as DocClass

        setSupportActionBar(toolBarDocument)


        // Posting defers these action bar changes until after the current work on the main thread,
        // once the toolbar is installed; the subtitle shows the document name.
        toolBarDocument.post {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = "Документ"
            supportActionBar!!.subtitle = documentClass.name

        }



        // Fallback text kept when opening or reading the asset throws IOException.
        var document = "ошибка загрузки"
        try {
            val assets = applicationContext.assets
            // The asset path is built from the link, e.g. link "rules" gives "docs/rules.html".
            val inputStream: InputStream = assets.open("docs/".plus(documentClass.link).plus(".html"))
            // The buffer is sized from available() and filled by one read; Kotlin's
            // String(ByteArray) decodes it as UTF-8.
            val buffer = ByteArray(inputStream.available())
            inputStream.read(buffer)
            inputStream.close()
            document = String(buffer)
        } catch (e: IOException){

        }

        // The saved size is applied before the HTML is set, so the text renders at that size.
        documentTextView.textSize = getTextSizeSetting(applicationContext)
        setTextViewHTMLWithImage(documentTextView, document, applicationContext)

    }

    /**
     * Each call builds a fresh AdRequest and starts loading the next interstitial.
     */
    private fun requestNewInterstitial() {
        val adRequest = AdRequest.Builder().build()
        mInterstitialAd.loadAd(adRequest)
    }

    /**
     * Shows the interstitial only when it has loaded and isAdsTime allows it; otherwise nothing
     * happens and the caller still leaves the screen.
     */
    private fun showAds(){
        if (mInterstitialAd.isLoaded && this::mInterstitialAd.isInitialized) {
            if (isAdsTime(applicationContext)) {
                mInterstitialAd.show()
            }
        }
    }

    override fun onBackPressed() {
        showAds()
        super.onBackPressed()
    }

    /**
     * Assigned in onCreate; used by requestNewInterstitial and showAds.
     */
    lateinit var mInterstitialAd: InterstitialAd

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.document_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                showAds()
                finish()
                true
            }

            R.id.action_document_font -> {
                // Array order matters: index 0, 1 and 2 map to stored codes 1, 2 and 3 and to the
                // small, medium and large size resources, e.g. choosing the medium entry stores 2.
                val fonts = arrayOf(getString(R.string.small_font),getString(R.string.medium_font),getString(R.string.large_font))
                val builder: AlertDialog.Builder =
                    AlertDialog.Builder(this@DocumentActivity, R.style.AppCompatAlertDialogStyle)
                builder.setTitle("Выберите размер")
                builder.setItems(fonts) { _, which ->
                    when (which) {
                        0 -> {
                            setSharedPrefInt(getString(R.string.FONT_PREF), 1, applicationContext)
                            documentTextView.textSize = resources.getInteger(R.integer.SMALL_TEXT_SIZE).toFloat()
                            // Lets any receiver registered for "updateFont" through
                            // LocalBroadcastManager pick up the new size.
                            LocalBroadcastManager.getInstance(this@DocumentActivity).sendBroadcast(Intent("updateFont"))
                        }
                        1 -> {
                            setSharedPrefInt(getString(R.string.FONT_PREF), 2, applicationContext)
                            documentTextView.textSize = resources.getInteger(R.integer.MEDIUM_TEXT_SIZE).toFloat()
                            LocalBroadcastManager.getInstance(this@DocumentActivity).sendBroadcast(Intent("updateFont"))
                        }
                        2 -> {
                            setSharedPrefInt(getString(R.string.FONT_PREF), 3, applicationContext)
                            documentTextView.textSize = resources.getInteger(R.integer.LARGE_TEXT_SIZE).toFloat()
                            LocalBroadcastManager.getInstance(this@DocumentActivity).sendBroadcast(Intent("updateFont"))
                        }
                    }

                }
                dialog = builder.create()
                dialog?.show()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Dismisses a still-open font dialog so it is not left attached to the destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        dialog?.dismiss()
    }
}
