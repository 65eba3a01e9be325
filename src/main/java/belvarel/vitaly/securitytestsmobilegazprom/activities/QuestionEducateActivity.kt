/*
 * Shows the study list of questions for the current category and for one stage taken from the
 * launching intent, with a banner ad and an interstitial ad. onCreate sets up the ads, applies the
 * full-screen preference, configures the toolbar and the hide switch, fills the header, and then
 * calls beginLoad. beginLoad builds the adapter and wires its question, favourite and link
 * callbacks. A shared blockClick flag is raised by a question tap or the font menu and cleared
 * after the BLOCK_DEFAULT_DELAY resource or in onResume. While it is raised, further taps are
 * ignored. The dialog field keeps the last link or font dialog so that onResume can dismiss it.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

import kotlinx.android.synthetic.main.activity_question_educate.*

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.adapters.QuestionEducateAdapter
import belvarel.vitaly.securitytestsmobilegazprom.classes.CategoryClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.QuestionClass
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnBooleanListeners
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnFavoriteClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnQuestionClickListener
import belvarel.vitaly.securitytestsmobilegazprom.services.getAllEducateThemesByCategoryIdAndStage
import belvarel.vitaly.securitytestsmobilegazprom.services.getCurrentCategory
import belvarel.vitaly.securitytestsmobilegazprom.services.getEducateQuestionsByCategoryId
import belvarel.vitaly.securitytestsmobilegazprom.services.getLinkById
import belvarel.vitaly.securitytestsmobilegazprom.services.setFavoriteQuestion
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefBoolean
import belvarel.vitaly.securitytestsmobilegazprom.services.setSharedPrefBoolean
import belvarel.vitaly.securitytestsmobilegazprom.services.setSharedPrefInt
import belvarel.vitaly.securitytestsmobilegazprom.services.isAdsTime
import belvarel.vitaly.securitytestsmobilegazprom.services.setTextViewHTML
import belvarel.vitaly.securitytestsmobilegazprom.widgets.QuestionDialog

class QuestionEducateActivity : AppCompatActivity() {

    /**
     * Created in beginLoad. Callers such as the switch listener use ?. so a call made before the
     * adapter exists does nothing.
     */
    var questionAdapter : QuestionEducateAdapter? = null
    /**
     * Holds only the most recent link or font-size dialog created here. QuestionDialog instances
     * are never stored in it.
     */
    var dialog : AlertDialog? = null
    /**
     * While true, question taps, link taps and the font menu return early. Question taps and the
     * font menu set it, but link taps only check it.
     */
    var blockClick = false

    /**
     * The default is true, so blockClickable() blocks and blockClickable(false) unblocks.
     */
    fun blockClickable(block: Boolean = true) {
        blockClick = block
    }

    private lateinit var mInterstitialAd: InterstitialAd
    private lateinit var currentCategory : CategoryClass
    /**
     * Read from STAGE_EXTRA, and 0 when the extra is missing. It is used both for loading
     * questions and for the header text.
     */
    private var stageNum = 0

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_question_educate)

        // The banner becomes visible only in onAdLoaded, so a failed load does not change its
        // visibility.
        adViewQuestionEducate.adListener = object: AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                adViewQuestionEducate.visibility = View.VISIBLE
            }

        }
        val adRequest = AdRequest.Builder().build()
        adViewQuestionEducate.loadAd(adRequest)

        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.question_educate_fullscreen)
        // After an interstitial is closed a new one is requested, so a later back or home press
        // can show a fresh ad.
        mInterstitialAd.adListener = object: AdListener() {
            override fun onAdClosed() {
                requestNewInterstitial()
            }
        }
        requestNewInterstitial()

        // The window flags are changed only when the stored full-screen preference is true.
        val isFullScreen = getSharedPrefBoolean(getString(R.string.FULL_SCREEN_PREF), applicationContext)
        if (isFullScreen) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        // currentCategory is lateinit and must be assigned here before setInfoText and beginLoad
        // read it.
        currentCategory = getCurrentCategory(applicationContext)
        stageNum = intent.getIntExtra(STAGE_EXTRA, 0)
        setSupportActionBar(toolBarQuestionEducate)
        // The action bar settings run in a block posted to the toolbar, so they apply after
        // setSupportActionBar on a later pass of the main thread.
        toolBarQuestionEducate.post {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = "Список вопросов"
        }
        questionEducateList.setHasFixedSize(true)
        questionEducateList.layoutManager = LinearLayoutManager(applicationContext)
        // The initial state is set before the listener is attached, so restoring the stored value
        // does not trigger swapAccept. Each user toggle stores the new value first and then tells
        // the adapter.
        emptyAcceptSwitch.isChecked = getSharedPrefBoolean(getString(R.string.HIDE_EDUCATE_PREF), applicationContext)
        emptyAcceptSwitch.setOnCheckedChangeListener {
            _ : CompoundButton, isChecked : Boolean ->
            setSharedPrefBoolean(getString(R.string.HIDE_EDUCATE_PREF), isChecked, applicationContext)
            questionAdapter?.swapAccept()
        }
        setInfoText()
        beginLoad()
    }

    /**
     * Every call builds a new request, both at start-up and after each close.
     */
    private fun requestNewInterstitial() {
        val adRequest = AdRequest.Builder().build()
        mInterstitialAd.loadAd(adRequest)
    }

    /**
     * An interstitial is shown only when one has finished loading and isAdsTime allows it.
     * Otherwise the screen is left without an ad.
     */
    private fun showAds() {
        if (mInterstitialAd.isLoaded && this::mInterstitialAd.isInitialized) {
            if (isAdsTime(applicationContext))
                mInterstitialAd.show()
        }
    }

    /**
     * The ad is shown before super.onBackPressed finishes the activity.
     */
    override fun onBackPressed() {
        showAds()
        super.onBackPressed()
    }

    /**
     * Any previous adapter is cleared, then the themes for this category and stage are fetched and
     * passed, along with isThemeExist, to the question query.
     */
    private fun beginLoad() {
        questionAdapter?.clear()
        val themesList = getAllEducateThemesByCategoryIdAndStage(applicationContext, currentCategory.id, stageNum)
        val hasTheme = currentCategory.isThemeExist
        val educateQuestions = getEducateQuestionsByCategoryId(currentCategory.id, stageNum, themesList, hasTheme, applicationContext, true)
        // A tap opens a QuestionDialog for that question. When a note is saved or removed there,
        // the listener copies the result into isNoteExist and refreshes the list.
        val clickListener = object: OnQuestionClickListener {
            override fun onClick(questionClass: QuestionClass) {
                if (blockClick)
                    return
                blockClickable()
                val dialog = QuestionDialog.newDialog(questionClass)
                dialog.show(supportFragmentManager, "FAVORITE_DIALOG_TAG")
                dialog.setOnNoteListeners(object: OnBooleanListeners {
                    override fun onBooleanEvent(output: Boolean) {
                        questionClass.isNoteExist = output
                        questionAdapter!!.notifyDataSetChanged()
                    }

                })
                // The unblock is scheduled from the tap, not tied to the dialog closing. After the
                // delay, taps work again even if the dialog is still open.
                Handler().postDelayed({
                    blockClickable(false)
                }, this@QuestionEducateActivity.resources.getInteger(R.integer.BLOCK_DEFAULT_DELAY).toLong())
            }
        }
        questionAdapter = QuestionEducateAdapter(educateQuestions, applicationContext, clickListener)
        questionAdapter!!.setOnFavoriteClickListener(object: OnFavoriteClickListeners {
            override fun onClick(questionClass: QuestionClass, isFavorite: Boolean) {
                // isFavorite is the current favourite state, so the new state stored is its inverse; the
                // in-memory item is only updated when saving succeeds, which keeps the row in step
                // with storage.
                if (setFavoriteQuestion(!isFavorite, applicationContext, questionClass.guid)) {
                    if (isFavorite) {
                        Toast.makeText(this@QuestionEducateActivity, "Вопрос убран из избранного", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this@QuestionEducateActivity, "Вопрос добавлен в избранное", Toast.LENGTH_SHORT).show()
                    }
                    questionClass.isFavorite = !isFavorite
                    questionAdapter!!.notifyDataSetChanged()
                } else {
                    Toast.makeText(this@QuestionEducateActivity, "Возникла ошибка при сохранении", Toast.LENGTH_SHORT).show()
                }
            }

        })
        // If getLinkById returns null for the question's linkId, the tap does nothing. Otherwise
        // the dialog shows the link's name and linkName.
        questionAdapter!!.setOnLinkClickListener(object: OnQuestionClickListener {
            override fun onClick(questionClass: QuestionClass) {
                if (blockClick)
                    return
                val link = getLinkById(applicationContext, questionClass.linkId)
                if (link != null) {
                    val builderLink = AlertDialog.Builder(this@QuestionEducateActivity, R.style.AppCompatAlertDialogStyle)
                    builderLink.setTitle(link.name)
                    builderLink.setMessage(link.linkName)
                    builderLink.setNeutralButton("Документ", object: DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            // The Документ button opens link.link through ACTION_VIEW, which hands
                            // the URL to whichever app handles it.
                            val intentLink = Intent(Intent.ACTION_VIEW, Uri.parse(link.link))
                            startActivity(intentLink)
                        }
                    })
                    // The Ок handler is empty because an AlertDialog button closes the dialog on
                    // its own.
                    builderLink.setPositiveButton("Ок", object: DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                        }
                    })

                    // The dialog is kept in the field so onResume can dismiss it, for example
                    // after the user returns from the opened document.
                    dialog = builderLink.create()
                    dialog?.show()
                }
            }
        })
        questionEducateList.adapter = questionAdapter
    }

    /**
     * The category short name and the stage number are bold. For example, stageNum 3 renders as
     * "…, этап обучения №3" with "№3" in bold.
     */
    private fun setInfoText() {
        val text = "<b>${currentCategory.shortName}</b>, этап обучения <b>№$stageNum</b>"
        setTextViewHTML(topQuestionEducateText, text)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.question_educate_menu, menu)
        return true
    }

    /**
     * Home behaves like back: it may show the interstitial and then finishes.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            android.R.id.home -> {
                showAds()
                finish()
                true
            }
            // When blocked, the method still returns true, so the menu event is consumed without
            // opening another dialog.
            R.id.action_question_educate_font -> {
                if (blockClick)
                    return true
                blockClickable()
                val values = arrayOf<CharSequence>(getString(R.string.small_font),
                    getString(R.string.medium_font), getString(R.string.large_font))
                val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                builder.setTitle("Выберите размер")
                // The list indexes 0, 1 and 2 are stored in FONT_PREF as 1, 2 and 3. Picking the
                // large font (which = 2) stores 3.
                builder.setItems(values) { _, which ->
                    when(which) {
                        0 -> {
                            setSharedPrefInt(getString(R.string.FONT_PREF), 1, applicationContext)
                            questionAdapter?.notifyDataSetChanged()
                            // Setting the same adapter again makes the RecyclerView rebind all its
                            // rows, so the new font size reaches rows already on screen.
                            findViewById<RecyclerView>(R.id.questionEducateList).adapter = questionAdapter

                        }
                        1 -> {
                            setSharedPrefInt(getString(R.string.FONT_PREF), 2, applicationContext)
                            questionAdapter?.notifyDataSetChanged()
                            findViewById<RecyclerView>(R.id.questionEducateList).adapter = questionAdapter
                        }
                        2 -> {
                            setSharedPrefInt(getString(R.string.FONT_PREF), 3, applicationContext)
                            questionAdapter?.notifyDataSetChanged()
                            findViewById<RecyclerView>(R.id.questionEducateList).adapter = questionAdapter
                        }
                    }
                }
                dialog = builder.create()
                dialog?.show()
                // The font dialog unblocks on the same delay as a question tap, whether or not a
                // size has been chosen yet.
                Handler().postDelayed({
                    blockClickable(false)
                }, this@QuestionEducateActivity.resources.getInteger(R.integer.BLOCK_DEFAULT_DELAY).toLong())
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Coming back to the screen clears any leftover block and dismisses a link or font dialog left
     * open.
     */
    override fun onResume() {
        super.onResume()
        blockClickable(false)
        if (dialog != null)
            dialog?.dismiss()
    }

    companion object {
        /**
         * Intent key for the stage number, read in onCreate with a default of 0.
         */
        const val STAGE_EXTRA = "STAGE_EXTRA"
    }
}
