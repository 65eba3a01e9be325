/*
 * Shows the questions of the currently saved category as a filterable list, with banner and
 * interstitial ads. beginLoad fetches the category's questions off the main thread, builds a
 * QuestionAdapter with its click handlers and hands off to filterLoad. filterLoad applies the
 * search text, theme id and change filter, then switches between the list, the empty view and the
 * spinner. Menu items stay hidden while a load runs and enableMenu reveals them afterwards;
 * blockClick debounces taps that open dialogs or screens. Filters and open search text survive
 * recreation through the saved-instance bundle, and two local broadcasts trigger a reload or a
 * redraw.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.adapters.QuestionAdapter
import belvarel.vitaly.securitytestsmobilegazprom.classes.CategoryClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.DialogClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.DialogSerializableClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.QuestionClass
import belvarel.vitaly.securitytestsmobilegazprom.enums.FilterEnum
import belvarel.vitaly.securitytestsmobilegazprom.enums.HelpEnum
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnBooleanListeners
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnCategoryClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnDialogItemClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnFavoriteClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnQuestionClickListener
import belvarel.vitaly.securitytestsmobilegazprom.services.getCurrentCategory
import belvarel.vitaly.securitytestsmobilegazprom.services.getLinkById
import belvarel.vitaly.securitytestsmobilegazprom.services.getQuestionsByCategoryId
import belvarel.vitaly.securitytestsmobilegazprom.services.getThemeById
import belvarel.vitaly.securitytestsmobilegazprom.services.getThemesByCategory
import belvarel.vitaly.securitytestsmobilegazprom.services.setFavoriteQuestion
import belvarel.vitaly.securitytestsmobilegazprom.services.updateSaveCategory
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefBoolean
import belvarel.vitaly.securitytestsmobilegazprom.services.setSharedPrefInt
import belvarel.vitaly.securitytestsmobilegazprom.services.setTextViewHTML
import belvarel.vitaly.securitytestsmobilegazprom.services.isAdsTime
import belvarel.vitaly.securitytestsmobilegazprom.widgets.CategoryFilterDialog
import belvarel.vitaly.securitytestsmobilegazprom.widgets.FilterDialog
import belvarel.vitaly.securitytestsmobilegazprom.widgets.QuestionDialog

class QuestionActivity : AppCompatActivity() {

    /**
     * Debounce flag read by the question, change, link and category-filter handlers. It is set by
     * blockClickable() and cleared after a delay or in onResume.
     */
    var blockClick: Boolean = false
    /**
     * Reassigned from getCurrentCategory whenever the user picks another category in the category
     * filter dialog.
     */
    lateinit var currentCategory : CategoryClass
    private val speechRequestCode = 101
    /**
     * True when onCreate restored an open search panel; onCreateOptionsMenu then keeps the search
     * menu item hidden, because the panel is already showing.
     */
    private var menuOff: Boolean = false
    /**
     * One-shot signal to enableMenu that the search panel should be shown after the first load;
     * enableMenu resets it to false.
     */
    private var searchPanelOpen: Boolean = false
    /**
     * Null until onCreateOptionsMenu runs, so enableMenu and disableMenu do nothing before then.
     */
    private var contentMenu: Menu? = null
    /**
     * Null until a non-empty load finishes; filterLoad dereferences it with !!, so filters must
     * not run before that.
     */
    var questionAdapter: QuestionAdapter? = null
    /**
     * Holds the most recent AlertDialog so onResume and onDestroy can dismiss it.
     */
    var dialog: AlertDialog? = null

    /**
     * Null means no theme filter; a theme id of 0 is never stored, because 0 is used as "none" in
     * the saved bundle and in the theme dialog.
     */
    private var themeId: Int? = null
    /**
     * When true, filterLoad passes the change filter to the adapter and shows its panel.
     */
    private var changeFilterEnable: Boolean = false

    lateinit var mInterstitialAd: InterstitialAd

    /**
     * Loads the next interstitial; called once in onCreate and again each time the shown one is
     * closed, so one is ready for the next exit.
     */
    private fun requestNewInterstitial() {
        val adRequest: AdRequest = AdRequest.Builder()
            .build()
        mInterstitialAd.loadAd(adRequest)
    }

    /**
     * Called on back press and on the toolbar's home button. It shows the interstitial only if one
     * is loaded and isAdsTime allows it for this moment.
     */
    private fun showAds(){
        if (mInterstitialAd.isLoaded && this::mInterstitialAd.isInitialized) {
            if(isAdsTime(applicationContext)) {
                mInterstitialAd.show()
            }
        }
    }

    override fun onBackPressed() {
        // The ad is shown before the activity finishes, so it appears over the screen the user
        // returns to.
        showAds()
        super.onBackPressed()
    }

    /**
     * Reacts to the "updateQuestionList" local broadcast with a full reload from storage, dropping
     * the current adapter contents.
     */
    private val updateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            beginLoad()
        }
    }

    /**
     * Reacts to "updateFont": setting the same adapter again makes the RecyclerView rebind its
     * rows, so a new font size takes effect at once.
     */
    private val updateFontReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            questionAdapter?.notifyDataSetChanged()
            val recyclerView = findViewById<RecyclerView>(R.id.questionList)
            recyclerView.adapter = questionAdapter
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_question)

        val adView = findViewById<AdView>(R.id.adViewQuestion)
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                val ad = findViewById<AdView>(R.id.adViewQuestion)
                ad.visibility = View.VISIBLE
            }
        }

        val adRequest = AdRequest.Builder()
            .build()
        findViewById<AdView>(R.id.adViewQuestion).loadAd(adRequest)

        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.question_fullscreen)
        mInterstitialAd.adListener  = object : AdListener() {
            override fun onAdClosed() {
                requestNewInterstitial()
            }
        }

        requestNewInterstitial()

        // With the full-screen preference on, the window is put into full-screen mode while
        // keeping an action bar feature.
        if(getSharedPrefBoolean(getString(R.string.FULL_SCREEN_PREF), applicationContext)) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        // Must come before setInfoText and beginLoad, which both read currentCategory.
        currentCategory = getCurrentCategory(applicationContext)

        var restoredThemeId : Int? = null
        var searchText : String? = null
        var searchFilterEnable = false

        // No count given, so the header shows the loading text until beginLoad or filterLoad
        // supplies a number.
        setInfoText()

        if (savedInstanceState != null) {
            searchText = savedInstanceState.getString(getString(R.string.SEARCH_TEXT))
            searchFilterEnable = savedInstanceState.getBoolean(getString(R.string.SEARCH_ENABLE), false)
            // The bundle stores 0 when no theme was chosen (see onSaveInstanceState), so 0 is
            // mapped back to null below.
            restoredThemeId = savedInstanceState.getInt(getString(R.string.THEME_ID), 0)
            if (restoredThemeId == 0) {
                restoredThemeId = null
            }
            changeFilterEnable = savedInstanceState.getBoolean(getString(R.string.IS_CHANGE), false)
        }

        setSupportActionBar(findViewById(R.id.toolBarQuestion))
        // Deferred with post so the action bar set just above is configured once the toolbar has
        // been laid out.
        findViewById<Toolbar>(R.id.toolBarQuestion).post {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = "Вопросы"
        }

        // Both receivers are unregistered in onDestroy; the broadcasts are local to this app.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.updateReceiver, IntentFilter("updateQuestionList"))
        LocalBroadcastManager.getInstance(this).registerReceiver(this.updateFontReceiver, IntentFilter("updateFont"))

        val lm = LinearLayoutManager(applicationContext)
        findViewById<RecyclerView>(R.id.questionList).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.questionList).layoutManager = lm

        findViewById<EditText>(R.id.searchTextQuestion).addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int,
                                       before: Int, count: Int) {

                // Guards against text changes that happen before the first load, such as the
                // restored search text set below.
                if(questionAdapter == null)
                    return

                filterLoad(FilterEnum.TEXT)
            }
        })

        // Starts free-form speech recognition; the result arrives in onActivityResult under
        // speechRequestCode. If no recognizer can be started, a toast is shown instead.
        findViewById<ImageButton>(R.id.voiceButtonQuestion).setOnClickListener {
            try {
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                intent.putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)

                startActivityForResult(intent, speechRequestCode)
            } catch (e: Exception) {
                val t = Toast.makeText(this, getString(R.string.speech_text), Toast.LENGTH_SHORT)
                t.show()
            }
        }

        // Two-stage button: with text present it only clears the field, which refilters through
        // the TextWatcher. With the field already blank it closes the panel, hides the keyboard
        // and brings back the search menu item.
        findViewById<ImageButton>(R.id.clearButtonQuestion).setOnClickListener {
            if(!findViewById<EditText>(R.id.searchTextQuestion).text.toString().isBlank()) {
                findViewById<EditText>(R.id.searchTextQuestion).text.clear()
            }
            else {
                findViewById<RelativeLayout>(R.id.searchLayoutQuestion).visibility = View.GONE
                findViewById<EditText>(R.id.searchTextQuestion).text.clear()
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.searchTextQuestion).windowToken, 0)
                setSearchMenuOn()
            }
        }

        // Clears only the theme filter; search text and the change filter stay applied.
        findViewById<ImageView>(R.id.removeThemeButton).setOnClickListener {
            themeId = null
            filterLoad(FilterEnum.THEME)
        }

        findViewById<ImageView>(R.id.removeChangeFilterButton).setOnClickListener {
            changeFilterEnable = false
            filterLoad(FilterEnum.CHANGE)
        }

        findViewById<CardView>(R.id.themeFilterPanel).setOnClickListener {
            openChooseTheme()
        }

        // Restores an open search panel. contentMenu is normally still null here, so menuOff makes
        // onCreateOptionsMenu hide the search item later. The setText call does not filter yet,
        // because the adapter is null; searchPanelOpen lets enableMenu show the panel after the
        // load.
        if (searchFilterEnable && searchText !== null) {
            menuOff = true
            if (contentMenu !== null)
                setSearchMenuOff()
            findViewById<EditText>(R.id.searchTextQuestion).setText(searchText)
            searchPanelOpen = true
        }

        // Applied before beginLoad so the first filterLoad already uses the restored theme.
        themeId = restoredThemeId
        beginLoad()
    }

    /**
     * questionCount set to null means loading is still in progress. Category names longer than 80
     * characters are cut to 80 and followed by "...".
     */
    fun setInfoText(questionCount: Int? = null){
        // The result is HTML for setTextViewHTML: for a category "Сварка" and a count of 12 it
        // reads "<b>Сварка</b>, выбрано вопросов: <b>12</b>".
        val categoryText = "<b>" + if(currentCategory.shortName.length > 80) {
            "${currentCategory.shortName.subSequence(0,80)}..."
        }else{
            "${currentCategory.shortName}"
        } + "</b>"
        val countText = questionCount?.let { "выбрано вопросов: <b>$questionCount</b>" }?:"идёт загрузка вопросов..."
        findViewById<TextView>(R.id.topQuestionText).setTextViewHTML("$categoryText, $countText")
    }

    /**
     * Hides the menu and list and shows the spinner, then reads the questions on a background
     * thread. Back on the UI thread, an empty result shows the empty view without enabling the
     * menu again. Otherwise a new adapter with all handlers replaces the old one and the current
     * filters are applied.
     */
    private fun beginLoad(){

        disableMenu()

        findViewById<RecyclerView>(R.id.questionList).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.progressBarQuestion).visibility = View.VISIBLE
        findViewById<ScrollView>(R.id.nothingQuestion).visibility = View.GONE

        doAsync {

            // Database or storage work stays off the main thread; views are touched only inside
            // uiThread.
            val list = currentCategory.id.getQuestionsByCategoryId(applicationContext)
            uiThread {
                if (list.isEmpty()) {
                    // Detaching the adapter leaves the list empty, but questionAdapter keeps its
                    // previous value.
                    findViewById<RecyclerView>(R.id.questionList).adapter = null
                    findViewById<RecyclerView>(R.id.questionList).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.progressBarQuestion).visibility = View.GONE
                    findViewById<ScrollView>(R.id.nothingQuestion).visibility = View.VISIBLE

                    setInfoText(0)
                } else {

                    questionAdapter = QuestionAdapter(list, applicationContext, object : OnQuestionClickListener {
                        override fun onClick(question: QuestionClass) {

                            // A question dialog is opened at most once per BLOCK_DEFAULT_DELAY
                            // milliseconds; the Handler below clears the flag when that delay
                            // ends.
                            if (blockClick) return
                            blockClickable()

                            val dialog: QuestionDialog = QuestionDialog.newDialog(question)
                            dialog.show(supportFragmentManager, "QUESTION_DIALOG_TAG")
                            // The dialog reports whether a note now exists; the flag is written to
                            // the question object and the list is redrawn to show it.
                            dialog.setOnNoteListeners(object : OnBooleanListeners {
                                override fun onBooleanEvent(output: Boolean) {
                                    question.isNoteExist = output
                                    questionAdapter!!.notifyDataSetChanged()
                                }
                            })

                            Handler().postDelayed({
                                blockClickable(false)
                            }, resources.getInteger(R.integer.BLOCK_DEFAULT_DELAY).toLong())

                        }
                    })
                    questionAdapter!!.setOnFavoriteClickListener(object : OnFavoriteClickListeners {
                        override fun onClick(question: QuestionClass, isFavorite: Boolean) {

                            // The new state is the opposite of the one shown. The local model and
                            // the list change only when setFavoriteQuestion reports success; on
                            // failure only an error toast appears.
                            if(setFavoriteQuestion(!isFavorite, applicationContext, question.guid)) {
                                if (isFavorite) {
                                    val t = Toast.makeText(this@QuestionActivity, "Вопрос убран из избранного", Toast.LENGTH_SHORT)
                                    t.show()
                                } else {
                                    val t = Toast.makeText(this@QuestionActivity, "Вопрос добавлен в избранное", Toast.LENGTH_SHORT)
                                    t.show()
                                }

                                question.isFavorite = !isFavorite
                                questionAdapter!!.notifyDataSetChanged()
                            }
                            else {
                                val t = Toast.makeText(this@QuestionActivity, "Возникла ошибка при сохранении", Toast.LENGTH_SHORT)
                                t.show()
                            }

                        }
                    })
                    questionAdapter!!.setOnChangeClickListener(object : OnQuestionClickListener {
                        override fun onClick(question: QuestionClass) {

                            // Sets the block without a timed reset; it is cleared by onResume when
                            // the user returns from ChangeActivity.
                            if (blockClick) return
                            blockClickable()

                            val intent = Intent(applicationContext, ChangeActivity::class.java)
                            intent.putExtra("QUESTION_EXTRA", question)
                            startActivity(intent)

                        }
                    })
                    questionAdapter!!.setOnLinkClickListener(object : OnQuestionClickListener {
                        override fun onClick(question: QuestionClass) {

                            // Respects an active block but does not set one itself.
                            if (blockClick) return

                            // A null link (unknown linkId) means no dialog opens. Otherwise the
                            // dialog shows the link's name and text, and its "Документ" button
                            // opens the link's URL in a viewer app.
                            val link = getLinkById(applicationContext, question.linkId)

                            link?.let { it ->
                                 val builder = AlertDialog.Builder(this@QuestionActivity, R.style.AppCompatAlertDialogStyle)
                                        builder.setTitle(it.name)
                                        builder.setMessage(it.linkName)
                                        builder.setNeutralButton("Документ"){
                                            _, _ ->
                                            run {
                                                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(it.link))
                                                startActivity(browserIntent)
                                            }
                                        }
                                        builder.setPositiveButton("Ок"){
                                            _, _ ->

                                        }
                                        // Kept in the dialog field so onResume and onDestroy can
                                        // dismiss it.
                                        dialog = builder.create()
                                        dialog?.show()
                            }

                        }
                    })

                    findViewById<RecyclerView>(R.id.questionList).adapter = questionAdapter
                    // TEXT is passed so the filters currently set (search text, theme, change
                    // flag) are reapplied to the fresh list.
                    filterLoad(FilterEnum.TEXT)
                    enableMenu()

                }
            }
        }
    }

    /**
     * Precondition: questionAdapter is non-null, that is, a non-empty load has finished. The
     * adapter filters with the trimmed search text, themeId and changeFilterEnable. Its new item
     * count then drives the header and the choice between list and empty view. The filterEnum
     * tells the adapter which filter triggered the call.
     */
    fun filterLoad(filterEnum: FilterEnum){

        questionAdapter!!.filterData(filterEnum, findViewById<EditText>(R.id.searchTextQuestion).text.toString().trim(), themeId, changeFilterEnable)
        setInfoText(questionAdapter!!.itemCount)

        if (questionAdapter!!.itemCount > 0) {
            findViewById<RelativeLayout>(R.id.progressBarQuestion).visibility = View.GONE
            findViewById<ScrollView>(R.id.nothingQuestion).visibility = View.GONE
            findViewById<RecyclerView>(R.id.questionList).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.progressBarQuestion).visibility = View.GONE
            findViewById<ScrollView>(R.id.nothingQuestion).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.questionList).visibility = View.GONE
        }

        //Тема
        if(themeId !== null) {
            // Shows the chosen theme's name in «» quotes on the theme panel.
            val theme = "«${themeId?.let { getThemeById(applicationContext, it) }}»"
            findViewById<TextView>(R.id.themeQuestionText).text = theme
            findViewById<androidx.cardview.widget.CardView>(R.id.themeFilterPanel).visibility = View.VISIBLE
        }
        else {
            findViewById<androidx.cardview.widget.CardView>(R.id.themeFilterPanel).visibility = View.GONE
        }

        if(changeFilterEnable)
            findViewById<CardView>(R.id.changeFilterPanel).visibility = View.VISIBLE
        else
            findViewById<CardView>(R.id.changeFilterPanel).visibility = View.GONE
    }

    /**
     * Reverses disableMenu once a load succeeds. The search panel is shown if it was being
     * restored or the field holds text. Otherwise the search menu item is offered and the panel
     * hidden. The theme item appears only for categories with themes, and the change filter only
     * when its preference is on.
     */
    fun enableMenu(){

        contentMenu?.let {
            it.findItem(R.id.action_filter_category).isVisible = true

            if(searchPanelOpen) {
                searchPanelOpen = false
                findViewById<RelativeLayout>(R.id.searchLayoutQuestion).visibility = View.VISIBLE
            }
            else if(findViewById<EditText>(R.id.searchTextQuestion).text != null && !findViewById<EditText>(R.id.searchTextQuestion).text.toString().isBlank())
                findViewById<RelativeLayout>(R.id.searchLayoutQuestion).visibility = View.VISIBLE
            else {
                it.findItem(R.id.action_search_question).isVisible = true
                findViewById<RelativeLayout>(R.id.searchLayoutQuestion).visibility = View.GONE
            }

            if(currentCategory.isThemeExist)
                it.findItem(R.id.action_theme_question).isVisible = true

            it.findItem(R.id.action_goto_question).isVisible = true

            if(getSharedPrefBoolean(getString(R.string.CHANGE_QUESTION_PREF), applicationContext))
                it.findItem(R.id.action_filter_change).isVisible = true

            it.findItem(R.id.action_font_question).isVisible = true

            it.findItem(R.id.action_help_question).isVisible = true

        }

    }

    /**
     * Hides every menu item and the search panel while questions load, so no filter or jump can
     * act on an adapter that is being replaced.
     */
    private fun disableMenu(){

        contentMenu?.let {
            it.findItem(R.id.action_search_question).isVisible = false
            it.findItem(R.id.action_filter_category).isVisible = false
            it.findItem(R.id.action_theme_question).isVisible = false
            it.findItem(R.id.action_goto_question).isVisible = false
            it.findItem(R.id.action_filter_change).isVisible = false
            it.findItem(R.id.action_font_question).isVisible = false
            it.findItem(R.id.action_help_question).isVisible = false
        }

        findViewById<RelativeLayout>(R.id.searchLayoutQuestion).visibility = View.GONE

    }

    /**
     * Both helpers use contentMenu!!, so they may only run after onCreateOptionsMenu has stored
     * the menu.
     */
    private fun setSearchMenuOn(){
        contentMenu!!.findItem(R.id.action_search_question).isVisible = true
    }

    private fun setSearchMenuOff(){
        contentMenu!!.findItem(R.id.action_search_question).isVisible = false
    }

    /**
     * Stores the menu for enableMenu and disableMenu. The menu can be created after beginLoad has
     * already run, so any item visibility set before this point was lost.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        menuInflater.inflate(R.menu.question_menu, menu)
        contentMenu = menu

        if(menuOff)
            setSearchMenuOff()

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> {
                showAds()
                finish()
                return true
            }
            R.id.action_filter_category -> {

                // The category dialog is opened at most once per BLOCK_DEFAULT_DELAY milliseconds;
                // the Handler at the end clears the block.
                if (blockClick) return true
                blockClickable()

                var categoryFilterDialog: CategoryFilterDialog = CategoryFilterDialog.newDialog()
                categoryFilterDialog.show(supportFragmentManager, "FILTER_CATEGORY_TAG")
                categoryFilterDialog.setOnChooseCategoryClickListeners(object : OnCategoryClickListeners {
                    override fun onClick(category: CategoryClass) {

                        // Choosing the category already shown does nothing.
                        if(currentCategory.guid == category.guid) return

                        // After the choice is saved, the category is read back, the theme and
                        // change filters are reset and the list reloads. The search text is kept
                        // and is applied by the reload's filterLoad call.
                        if(updateSaveCategory(applicationContext, category.guid) ) {

                            this@QuestionActivity.currentCategory = getCurrentCategory(applicationContext)

                            setInfoText()

                            if (findViewById<RelativeLayout>(R.id.searchLayoutQuestion).visibility == View.VISIBLE) {
                                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.searchTextQuestion).windowToken, 0)
                            }

                            changeFilterEnable = false
                            findViewById<CardView>(R.id.changeFilterPanel).visibility = View.GONE

                            themeId = null
                            findViewById<CardView>(R.id.themeFilterPanel).visibility = View.GONE

                            beginLoad()

                        }
                        else{
                            val t = Toast.makeText(this@QuestionActivity, "Ошибка загрузки категории", Toast.LENGTH_SHORT)
                            t.show()
                        }

                    }
                })

                Handler().postDelayed({
                    blockClickable(false)
                }, resources.getInteger(R.integer.BLOCK_DEFAULT_DELAY).toLong())

                return true
            }
            R.id.action_filter_change -> {

                // Turning the filter on again is a no-op; it is turned off only by its panel's
                // remove button or by a category change.
                if(changeFilterEnable) return true
                changeFilterEnable = true

                filterLoad(FilterEnum.CHANGE)

                return true
            }
            R.id.action_font_question -> {

                val fontSizes = arrayOf(getString(R.string.small_font), getString(R.string.medium_font), getString(R.string.large_font))

                val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                builder.setTitle("Выберите размер")
                // The list index is stored as font size 1, 2 or 3 (small, medium, large). Setting
                // the adapter again then rebinds the rows with that size.
                builder.setItems(fontSizes) { _, which ->

                    when(which) {
                        0 -> {
                            setSharedPrefInt(getString(R.string.FONT_PREF), 1, applicationContext)
                            questionAdapter?.notifyDataSetChanged()
                            val recyclerView = findViewById<RecyclerView>(R.id.questionList)
                            recyclerView.adapter = questionAdapter
                        }
                        1 -> {
                            setSharedPrefInt(getString(R.string.FONT_PREF), 2, applicationContext)
                            questionAdapter?.notifyDataSetChanged()
                            val recyclerView = findViewById<RecyclerView>(R.id.questionList)
                            recyclerView.adapter = questionAdapter
                        }
                        2 -> {
                            setSharedPrefInt(getString(R.string.FONT_PREF), 3, applicationContext)
                            questionAdapter?.notifyDataSetChanged()
                            val recyclerView = findViewById<RecyclerView>(R.id.questionList)
                            recyclerView.adapter = questionAdapter
                        }
                    }
                }
                dialog = builder.create()
                dialog?.show()

                return true
            }
            R.id.action_goto_question -> {
                // Counts the currently filtered items. This item is visible only after a
                // successful load, so the adapter is set by then.
                val count = findViewById<RecyclerView>(R.id.questionList).adapter!!.itemCount

                if(count == 0) {
                    val t = Toast.makeText(this, "Вопросов нет", Toast.LENGTH_SHORT)
                    t.show()
                    return true
                }

                // Jump targets: the first question and every 50th one
                val step = count / 50
                val positions: MutableList<String> = mutableListOf()

                if(count > 0) {
                    positions.add("1")

                    for(i in 1..step){
                        positions.add((i * 50).toString())
                    }
                }

                val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                builder.setTitle("Выберите позицию вопроса")
                builder.setItems(positions.toTypedArray()) { _, i ->
                    findViewById<RecyclerView>(R.id.questionList).scrollToPosition(positions[i].toInt() - 1)
                }
                dialog = builder.create()
                dialog?.show()

                return true
            }
            R.id.action_help_question -> {
                val intent = Intent(applicationContext, HelpActivity::class.java)
                intent.putExtra("HELP_EXTRA", HelpEnum.QUESTION)
                startActivity(intent)

                return true
            }
            R.id.action_search_question -> {
                // Hides the search action while the panel is open; the clear button shows it again
                // when it closes the panel.
                setSearchMenuOff()
                findViewById<RelativeLayout>(R.id.searchLayoutQuestion).visibility = View.VISIBLE

                // The keyboard is requested only if the field actually took focus.
                if (findViewById<EditText>(R.id.searchTextQuestion).requestFocus()) {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(findViewById(R.id.searchTextQuestion), InputMethodManager.SHOW_IMPLICIT)
                }

                return true
            }
            R.id.action_theme_question -> {
                openChooseTheme()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }

    }

    /**
     * Builds a dialog from the current category's themes. Picking an entry sets themeId to its id,
     * and id 0 is read as "no theme". Picking 0 when no theme is set returns early without
     * refiltering.
     */
    private fun openChooseTheme(){

        val themes = getThemesByCategory(applicationContext, currentCategory.id)

        val dialogsArrayList = ArrayList<DialogClass>()
        themes.forEach { theme -> dialogsArrayList.add(DialogClass(theme.id, theme.name)) }

        var themeFilterDialog = FilterDialog.newDialog("Фильтр тем", DialogSerializableClass(dialogsArrayList))
        themeFilterDialog.show(supportFragmentManager, "DIALOG_TAG")
        themeFilterDialog.setOnDialogClickListeners(object: OnDialogItemClickListeners {
            override fun onClick(dialogClass: DialogClass) {

                if(themeId == null && dialogClass.ids == 0)
                    return

                themeId = if(dialogClass.ids != 0) dialogClass.ids else null
                filterLoad(FilterEnum.THEME)
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {

        super.onSaveInstanceState(outState)

        // Search text is saved only while the panel is open, so a closed panel is not reopened
        // after recreation.
        if (findViewById<RelativeLayout>(R.id.searchLayoutQuestion).visibility == View.VISIBLE) {
            outState.putBoolean(getString(R.string.SEARCH_ENABLE), true)
            outState.putString(getString(R.string.SEARCH_TEXT), findViewById<EditText>(R.id.searchTextQuestion).text.toString().trim())
        }

        // null becomes 0 here and is turned back into null in onCreate.
        outState.putInt(getString(R.string.THEME_ID), themeId?:0)
        outState.putBoolean(getString(R.string.IS_CHANGE), changeFilterEnable)

    }

    override fun onDestroy() {
        super.onDestroy()

        // Pairs with the registrations in onCreate, so broadcasts stop reaching this destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateFontReceiver)

        // Closes the last dialog so it does not stay attached to the destroyed window.
        dialog?.dismiss()

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.searchTextQuestion).windowToken, 0)
    }

    override fun onResume()
    {
        super.onResume()

        // Clears any block left by a tap that opened another screen, such as the change handler,
        // which has no timed reset.
        blockClickable(false)

        dialog?.dismiss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Only the first recognition candidate is used; writing it into the search field fires the
        // TextWatcher, which refilters if the list is loaded. A null result intent ends in the
        // catch and shows the speech error toast.
        if (requestCode == speechRequestCode && resultCode == Activity.RESULT_OK) {
            try {
                val bundleResult = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                val result = bundleResult?.get(0) ?: ""

                if (result != null) {
                    findViewById<EditText>(R.id.searchTextQuestion).setText(result)
                }
            } catch (e: Exception) {
                val t = Toast.makeText(this, getString(R.string.speech_error), Toast.LENGTH_SHORT)
                t.show()
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * With no argument it sets the block; pass false to clear it.
     */
    fun blockClickable(block: Boolean = true){
        blockClick = block
    }

}
