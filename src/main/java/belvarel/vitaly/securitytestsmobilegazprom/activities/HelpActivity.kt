/*
 * Shows the help section named by a HelpEnum passed in the launching intent under HELP_EXTRA.
 * onCreate applies the full-screen preference and sets the toolbar from the enum tag. It then
 * renders the asset at help/ plus the enum path as HTML with images, at the stored text size. The
 * options menu opens a three-size font dialog; a choice saves the preference, resizes the text at
 * once and broadcasts "updateFont" locally.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.io.IOException

import kotlinx.android.synthetic.main.activity_help.*

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.enums.HelpEnum
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefBoolean
import belvarel.vitaly.securitytestsmobilegazprom.services.setSharedPrefInt
import belvarel.vitaly.securitytestsmobilegazprom.services.getTextSizeSetting
import belvarel.vitaly.securitytestsmobilegazprom.services.setTextViewHTMLWithImage

class HelpActivity : AppCompatActivity() {
    private lateinit var helpEnum: HelpEnum
    /**
     * Holds the latest font dialog; each menu tap replaces it, and onDestroy dismisses whatever
     * remains.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)

        // flags fullscreen
        if (getSharedPrefBoolean(getString(R.string.FULL_SCREEN_PREF), applicationContext)) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        // get help enum
        helpEnum = intent.getSerializableExtra(HELP_EXTRA) as HelpEnum

        // add toolbar
        setSupportActionBar(toolBarHelp)
        // Title and subtitle are set in a callback posted to the toolbar's queue, so they run
        // after onCreate returns, when helpEnum is already assigned.
        toolBarHelp.post {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = "Помощь"
            supportActionBar!!.subtitle = "Раздел: \"${helpEnum.enumTag}\""
        }

        // get help text
        val content: String = try {
            // A missing asset raises IOException, and the catch shows a fixed error text instead
            // of crashing.
            val stream = applicationContext.assets.open("help/${helpEnum.enumPath}")
            // The buffer is sized by available() and filled by one read; the bytes are decoded
            // with the platform default charset.
            val buffer = ByteArray(stream.available())
            stream.read(buffer)
            stream.close()
            String(buffer)
        } catch (e: IOException) {
            "ошибка загрузки"
        }

        // set text
        helpTextView.textSize = getTextSizeSetting(applicationContext)
        helpTextView.setTextViewHTMLWithImage(content, applicationContext)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.help_menu, menu)
        return true
    }

    /**
     * Handled items return true to stop further dispatch; other ids go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.action_help_font -> {
            val textSizeArray = arrayOf(
                getString(R.string.small_font),
                getString(R.string.medium_font),
                getString(R.string.large_font))
            val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
            builder.setTitle("Выберите размер")
            builder.setItems(textSizeArray) { _, which ->
                when (which) {
                    // Dialog positions 0, 1 and 2 store font values 1, 2 and 3; tapping the middle
                    // item stores 2 and applies MEDIUM_TEXT_SIZE. The broadcast lets any local
                    // receiver of "updateFont" refresh its own text.
                    0 -> {
                        setSharedPrefInt(getString(R.string.FONT_PREF), 1, applicationContext)
                        helpTextView.textSize = resources.getInteger(R.integer.SMALL_TEXT_SIZE).toFloat()
                        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("updateFont"))
                    }
                    1 -> {
                        setSharedPrefInt(getString(R.string.FONT_PREF), 2, applicationContext)
                        helpTextView.textSize = resources.getInteger(R.integer.MEDIUM_TEXT_SIZE).toFloat()
                        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("updateFont"))
                    }
                    2 -> {
                        setSharedPrefInt(getString(R.string.FONT_PREF), 3, applicationContext)
                        helpTextView.textSize = resources.getInteger(R.integer.LARGE_TEXT_SIZE).toFloat()
                        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("updateFont"))
                    }
                }
            }
            dialog = builder.create()
            dialog?.show()
            true
        }
        // The toolbar up arrow closes this screen and returns to the previous activity.
        android.R.id.home -> {
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    // dismiss dialog
    override fun onDestroy() {
        // A dialog still showing when the activity goes away would leak its window; null means
        // none was opened.
        super.onDestroy()
        dialog?.dismiss()
    }

    companion object {
        /**
         * The caller must put a HelpEnum under this key, otherwise the cast in onCreate throws.
         */
        const val HELP_EXTRA = "HELP_EXTRA"
    }
}
