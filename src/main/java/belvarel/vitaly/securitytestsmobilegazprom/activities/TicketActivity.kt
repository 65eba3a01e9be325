/*
 * Lists the tickets of the current category and starts a ticket test in TestActivity, either a new
 * one or one resumed from a saved JSON state. onCreate reads the current category, then beginLoad
 * builds the ticket list and adapter. beginLoad runs again when the "updateTicketList" local
 * broadcast arrives, after a progress reset and after a category change. The blockClick flag is
 * shared by the list listener, startNewTest and the menu. It stops repeated taps from launching
 * two screens and is cleared in onResume or after a fixed delay.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_ticket.*

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.adapters.TicketAdapter
import belvarel.vitaly.securitytestsmobilegazprom.classes.CategoryClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.TestClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.TicketClass
import belvarel.vitaly.securitytestsmobilegazprom.enums.HelpEnum
import belvarel.vitaly.securitytestsmobilegazprom.enums.TestType
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnCategoryClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnTicketClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.services.deleteEducateByCategory
import belvarel.vitaly.securitytestsmobilegazprom.services.getAllTicketByCategoryGuid
import belvarel.vitaly.securitytestsmobilegazprom.services.getCurrentCategory
import belvarel.vitaly.securitytestsmobilegazprom.services.getFavoriteQuestionsGuid
import belvarel.vitaly.securitytestsmobilegazprom.services.getTicketQuestions
import belvarel.vitaly.securitytestsmobilegazprom.services.updateSaveCategory
import belvarel.vitaly.securitytestsmobilegazprom.services.checkOldSaveTest
import belvarel.vitaly.securitytestsmobilegazprom.services.getPercentSettings
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefBoolean
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefString
import belvarel.vitaly.securitytestsmobilegazprom.services.isAdsTime
import belvarel.vitaly.securitytestsmobilegazprom.services.saveTestStateNull
import belvarel.vitaly.securitytestsmobilegazprom.services.setTextViewHTML
import belvarel.vitaly.securitytestsmobilegazprom.widgets.CategoryFilterDialog

class TicketActivity : AppCompatActivity() {
    /**
     * Reloaded after every close, so showAds usually finds a loaded ad on later exits.
     */
    private lateinit var mInterstitialAd: InterstitialAd

    /**
     * Holds the last confirmation dialog so onResume and onDestroy can dismiss it.
     */
    private var dialog: AlertDialog? = null
    private var ticketAdapter: TicketAdapter? = null
    /**
     * Assigned in onCreate before setInfoText and beginLoad read it, and replaced when the filter
     * dialog selects another category.
     */
    private lateinit var currentCategory: CategoryClass

    /**
     * Set true just before a test launch or filter dialog opens; while true, ticket taps,
     * startNewTest, reset and filter actions return early.
     */
    private var blockClick = false
    /**
     * Defaults to true, so a bare blockClickable() locks and blockClickable(false) unlocks.
     */
    private fun blockClickable(block: Boolean = true) {
        blockClick = block
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticket)

        // The banner is made visible only once an ad has actually loaded.
        adViewTicket.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                adViewTicket.visibility = View.VISIBLE
            }
        }

        val adRequest = AdRequest.Builder().build()
        adViewTicket.loadAd(adRequest)

        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.ticket_fullscreen)
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                requestNewInterstitial()
            }
        }
        requestNewInterstitial()

        // With the full screen preference on, the status bar is hidden through the window flag.
        if (getSharedPrefBoolean(getString(R.string.FULL_SCREEN_PREF), applicationContext)) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        // Must come before setInfoText and beginLoad, which both read currentCategory.
        currentCategory = getCurrentCategory(applicationContext)

        setSupportActionBar(toolBarTicket)
        // Posted, so the up arrow and title are applied after onCreate returns, once the toolbar
        // is set as the action bar.
        toolBarTicket.post {
            supportActionBar!!.apply {
                setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
                setDisplayHomeAsUpEnabled(true)
                title = "Билеты"
            }
        }
        // Lets other screens ask for a list reload; the matching unregister is in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, IntentFilter("updateTicketList"))

        ticketList.layoutManager = LinearLayoutManager(applicationContext)

        setInfoText()
        beginLoad()
    }

    private fun requestNewInterstitial() {
        val adRequest = AdRequest.Builder().build()
        mInterstitialAd.loadAd(adRequest)
    }

    /**
     * Shows the interstitial only when one is loaded and isAdsTime allows it; otherwise the exit
     * proceeds with no ad.
     */
    private fun showAds() {
        if (mInterstitialAd.isLoaded)
            if (this::mInterstitialAd.isInitialized)
                if (isAdsTime(applicationContext))
                    mInterstitialAd.show()
    }

    override fun onBackPressed() {
        showAds()
        super.onBackPressed()
    }

    private fun setInfoText() {
        topTicketText.setTextViewHTML("<b>" + currentCategory.concatName + "</b>")
    }

    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            beginLoad()
        }
    }

    /**
     * Rebuilds the list from storage each time: the old adapter is cleared and a new one is
     * attached. The tickets therefore reflect the latest progress and saved state.
     */
    private fun beginLoad() {
        ticketAdapter?.clear()
        val listCurrentTickets = getAllTicketByCategoryGuid(applicationContext, currentCategory.guid, currentCategory.id)
        //test json save
        checkOldSaveTest(applicationContext, TestType.TICKET)
        val json = getSharedPrefString(applicationContext.getString(R.string.JSON_TICKET_PREF), applicationContext)
        if (json != null) {
            val tc = Gson().fromJson<TestClass>(json, TestClass::class.java)
            // A saved test from another category is ignored. Otherwise the ticket whose num equals
            // the saved currentStageNum is flagged; a saved stage 3 marks ticket 3. If no ticket
            // matches, firstOrNull yields null and nothing is flagged.
            if (tc.categoryGuid == currentCategory.guid) {
                listCurrentTickets.firstOrNull { x -> x.num == tc.currentStageNum }?.isSaveExist = true
            }
        }
        val ticketListeners = object : OnTicketClickListeners {
            override fun onClick(ticketClass: TicketClass) {
                if (blockClick) return

                if (ticketClass.isSaveExist) {
                    val builder = AlertDialog.Builder(this@TicketActivity, R.style.AppCompatAlertDialogStyle)
                    builder.setTitle("Возобновить сохраненный тест?")
                    // Re-reads the saved JSON when "Yes" is pressed rather than reusing the copy
                    // from beginLoad. If no JSON is stored by then, nothing is launched and the
                    // dialog simply closes.
                    builder.setPositiveButton("Да") { _, _ ->
                        if (blockClick) return@setPositiveButton

                        val json = getSharedPrefString(applicationContext.getString(R.string.JSON_TICKET_PREF), applicationContext)
                        if (json != null) {
                            blockClickable()
                            val tc = Gson().fromJson<TestClass>(json, TestClass::class.java)
                            // Favorite flags are recomputed against the current favorites list, so
                            // changes made since the test was saved show up in the resumed test.
                            val listFavGuid = getFavoriteQuestionsGuid(applicationContext)
                            tc.questions.forEach { it ->
                                it.isFavorite = listFavGuid.contains(it.guid)
                            }
                            // The resume path and the new-test path each add a different marker to
                            // placesList.
                            tc.placesList.add("placeTicketContinueTest")
                            startActivity(
                                Intent(applicationContext, TestActivity::class.java)
                                    .putExtra("TEST_EXTRA", tc))
                        }
                    }
                    // "No" starts a fresh test for the same ticket through startNewTest.
                    builder.setNegativeButton("Нет") { _, _ ->
                        startNewTest(ticketClass)
                    }
                    dialog = builder.create()
                    dialog?.show()

                }
                else
                    startNewTest(ticketClass)
            }
        }
        ticketAdapter = TicketAdapter(listCurrentTickets, applicationContext, ticketListeners)
        ticketList.adapter = ticketAdapter
    }

     /**
      * Builds a new TICKET TestClass from the ticket number and the current category. It loads
      * questionCount questions for that ticket and takes the pass percentage from settings. Clicks
      * are locked before TestActivity starts; the lock is released in onResume when the user
      * returns.
      */
     fun startNewTest(ticketClass: TicketClass) {
        if (blockClick) return

        blockClickable()

        val tc = TestClass()
        tc.testType = TestType.TICKET
        tc.currentStageNum = ticketClass.num
        tc.categoryId = currentCategory.id
        tc.categoryGuid = currentCategory.guid
        tc.categoryText = currentCategory.shortName
        tc.isThemeExist = currentCategory.isThemeExist
        tc.questions = getTicketQuestions(
            tc.categoryId,
            tc.currentStageNum,
            tc.isThemeExist,
            ticketClass.questionCount,
            applicationContext)
        // Read at launch, so a changed percentage setting applies to each new test.
        tc.percentAccept = getPercentSettings(applicationContext)
        tc.placesList.add("placeTicketStartNewTest")
        startActivity(
            Intent(applicationContext, TestActivity::class.java)
                .putExtra("TEST_EXTRA", tc))
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.ticket_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                showAds()
                finish()
                return true
            }
            R.id.action_delete_ticket -> {
                if (blockClick) return true

                val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                builder.setTitle("Сбросить статистику билетов категории?")
                builder.setPositiveButton("Да") { _, _ ->
                    if (deleteEducateByCategory(applicationContext, currentCategory.guid)) {

                        //test json save
                        val json = getSharedPrefString(applicationContext.getString(R.string.JSON_TICKET_PREF), applicationContext)
                        if (json != null) {
                            val tc = Gson().fromJson<TestClass>(json, TestClass::class.java)
                            if (tc.categoryGuid == currentCategory.guid) {
                                saveTestStateNull(TestType.TICKET, applicationContext)
                            }
                        }

                        beginLoad()
                        Toast.makeText(this, "Прогресс сброшен", Toast.LENGTH_SHORT).show()
                    } else
                        Toast.makeText(this, "Ошибка сброса прогресса обучения", Toast.LENGTH_SHORT).show()
                }
                // "No" has no listener, so the dialog just closes.
                builder.setNegativeButton("Нет", null)
                dialog = builder.create()
                dialog?.show()
                return true
            }
            R.id.action_filter_ticket -> {
                if (blockClick) return true

                // Clicks stay locked for BLOCK_DEFAULT_DELAY milliseconds after the filter opens.
                // The unlock is timed and does not depend on whether a category is chosen.
                blockClickable()
                CategoryFilterDialog.newDialog().also { dlg ->
                    dlg.show(supportFragmentManager, "TICKET_CATEGORY_TAG")
                    dlg.setOnChooseCategoryClickListeners(object : OnCategoryClickListeners {
                        override fun onClick(categoryClass: CategoryClass) {
                            // Choosing the category already shown does nothing.
                            if (currentCategory.guid == categoryClass.guid) {
                            } else {
                                // The choice is persisted first, and currentCategory is then
                                // re-read from storage. The list and header always show what is
                                // saved. If persisting fails, the old category stays.
                                if (updateSaveCategory(applicationContext, categoryClass.guid)) {
                                    currentCategory = getCurrentCategory(applicationContext)
                                    beginLoad()
                                    setInfoText()
                                } else
                                    Toast.makeText(this@TicketActivity, "Ошибка загрузки категории", Toast.LENGTH_SHORT).show()
                            }
                        }
                    })
                }
                Handler().postDelayed({ blockClickable(false) }, resources.getInteger(R.integer.BLOCK_DEFAULT_DELAY).toLong())
                return true
            }
            R.id.action_help_ticket -> {
                startActivity(Intent(applicationContext, HelpActivity::class.java)
                    .putExtra("HELP_EXTRA", HelpEnum.TICKET))
                return true
            }
            R.id.action_random_ticket -> {
                // An empty adapter shows a toast instead. Otherwise getRandom supplies the ticket,
                // and startNewTest still honors the click lock.
                if (ticketAdapter!!.itemCount == 0)
                    Toast.makeText(this, "Список билетов пуст", Toast.LENGTH_SHORT).show()
                else
                    startNewTest(ticketAdapter!!.getRandom())
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returning from TestActivity or another screen unlocks clicks and closes any leftover dialog.
     */
    override fun onResume() {
        super.onResume()
        blockClickable(false)
        dialog?.dismiss()
    }

    /**
     * Pairs with the registration in onCreate, so no broadcast reaches this activity after it is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver)
        dialog?.dismiss()
    }
}
