/*
 * Provides a search screen over the app's questions and answers. Typed or spoken text and a
 * spinner mode go to getSearchResult on a background thread, and the results are shown in a
 * RecyclerView through SearchAdapter. While a search runs, setMenuOff disables the spinner and
 * hides the font item, and setMenuOn restores them once results arrive. Tapping a result opens a
 * QuestionDialog, and its info control shows the question's categories; a shared blockClick flag,
 * cleared after a delay, stops rapid taps from opening several dialogs. The query and mode are
 * saved with the instance state so a recreated screen runs the search again.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.speech.RecognizerIntent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import kotlinx.android.synthetic.main.activity_search.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.adapters.SearchAdapter
import belvarel.vitaly.securitytestsmobilegazprom.classes.SearchClass
import belvarel.vitaly.securitytestsmobilegazprom.enums.HelpEnum
import belvarel.vitaly.securitytestsmobilegazprom.enums.QuestionDialogEnum
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnSearchClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.services.getCategoriesStringByQuestionId
import belvarel.vitaly.securitytestsmobilegazprom.services.getQuestionByGuid
import belvarel.vitaly.securitytestsmobilegazprom.services.getQuestionGuidByAnswerId
import belvarel.vitaly.securitytestsmobilegazprom.services.getQuestionIdByAnswerId
import belvarel.vitaly.securitytestsmobilegazprom.services.getSearchResult
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefBoolean
import belvarel.vitaly.securitytestsmobilegazprom.services.isAdsTime
import belvarel.vitaly.securitytestsmobilegazprom.services.setSharedPrefInt
import belvarel.vitaly.securitytestsmobilegazprom.widgets.QuestionDialog
import java.util.Locale

class SearchActivity : AppCompatActivity() {

    /**
     * Set each time a search returns results and reset to null by the clear button; an empty
     * result leaves the previous adapter here while the list shows none.
     */
    internal var searchAdapter: SearchAdapter? = null
    /**
     * Remembers that the menu should be disabled, because a search can start before
     * onCreateOptionsMenu has created contentMenu; onCreateOptionsMenu reapplies setMenuOff when
     * this is true.
     */
    private var menuOff = false
    /**
     * Null until onCreateOptionsMenu runs, which is why setMenuOn and setMenuOff use safe calls on
     * it.
     */
    private var contentMenu: Menu? = null

    /**
     * The selected index (0, 1 or 2) of these labels is stored in spinnerPosition and passed to
     * getSearchResult as the search mode.
     */
    private val dataSpinner = arrayOf("Общий поиск", "Поиск в вопросах", "Поиск в ответах")
    /**
     * Starts at 0 and is overwritten from the saved bundle in onCreate, so a restored search keeps
     * its mode.
     */
    internal var spinnerPosition = 0
    /**
     * Set by a result or info click before it opens a dialog and cleared after BLOCK_DEFAULT_DELAY
     * milliseconds or in onResume; while true, further clicks return at once.
     */
    internal var blockClick = false
    /**
     * The default argument makes blockClickable() block and blockClickable(false) unblock.
     */
    internal fun blockClickable(block: Boolean = true) {
        blockClick = block
    }

    /**
     * Holds the last AlertDialog shown, either the categories or the font picker, so onResume and
     * onDestroy can dismiss it; QuestionDialog is not kept here.
     */
    internal var dialog: AlertDialog? = null

    /**
     * Registered for the local "updateFont" action in onCreate and unregistered in onDestroy, so
     * only this live screen reacts to font changes sent from elsewhere in the app.
     */
    private val updateFontReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The adapter is notified and then assigned again so the list lays out its rows anew
            // with the current font setting; with no adapter, this clears the list.
            searchAdapter?.notifyDataSetChanged()
            searchList.adapter = searchAdapter
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        // admob
        adViewSearch.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                adViewSearch.visibility = View.VISIBLE
            }
        }
        adViewSearch.loadAd(AdRequest.Builder().build())

        // FullScreen ads
        mInterstitialAd = InterstitialAd(this)
        // Each ad listener below must be set up before the first load so that closing an ad
        // triggers a reload.
        mInterstitialAd.adUnitId = getString(R.string.search_fullscreen)
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                // Loads the next ad right after one closes, so a later showAds call can find a
                // loaded ad.
                requestNewInterstitial()
            }
        }
        requestNewInterstitial()

        // FullScreen preference
        // This must run before the views are built further down, because window features have to
        // be requested before the content is shown.
        if (getSharedPrefBoolean(getString(R.string.FULL_SCREEN_PREF), applicationContext)) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        setSupportActionBar(toolBarSearch)
        // Posted to run after setSupportActionBar has installed the toolbar, so supportActionBar
        // is expected to be non-null here.
        toolBarSearch.post {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = ""
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(updateFontReceiver, IntentFilter("updateFont"))

        val adapter = ArrayAdapter(this, R.layout.spinner_text, dataSpinner)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        spinnerSearch.adapter = adapter
        spinnerSearch.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Hides the keyboard first. Only a real change of mode with non-blank text reruns the
            // search; example: mode 0 with "fire" typed, the user picks index 2, spinnerPosition
            // becomes 2 and beginSearch runs, while picking 2 again just offers the keyboard.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(editSearch.windowToken, 0)

                if (spinnerPosition != position) {
                    spinnerPosition = position
                    if (editSearch != null && editSearch.text != null && !editSearch.text.toString().isBlank())
                        beginSearch()
                    else {
                        val keyboardManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        keyboardManager.showSoftInput(editSearch, InputMethodManager.SHOW_IMPLICIT)
                    }
                } else {
                    val keyboardManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    keyboardManager.showSoftInput(editSearch, InputMethodManager.SHOW_IMPLICIT)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        // Tells the RecyclerView that content changes do not alter its own size, letting it skip
        // some layout passes.
        searchList.setHasFixedSize(true)
        searchList.layoutManager = LinearLayoutManager(applicationContext)

        // Returns the screen to its empty state: text, adapter and the query caption are cleared
        // and nothingSearch is shown.
        closeViewBtn.setOnClickListener {
            editSearch.text.clear()
            searchList.visibility = View.GONE
            searchProgressBar.visibility = View.GONE
            nothingSearch.visibility = View.VISIBLE
            searchAdapter = null
            searchSmallText.visibility = View.GONE
            searchSmallText.text = ""

            val keyboardManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            keyboardManager.showSoftInput(editSearch, InputMethodManager.SHOW_IMPLICIT)
        }

        // Starts the system speech recognizer, whose result arrives in onActivityResult under
        // SPEECH_REQUEST_CODE; if no app handles the intent, startActivityForResult throws and a
        // toast is shown instead.
        fun speechRecognize() {
            try {
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                startActivityForResult(intent, SPEECH_REQUEST_CODE)
            } catch (e: Exception) {
                val toast = Toast.makeText(this@SearchActivity, getString(R.string.speech_text), Toast.LENGTH_SHORT)
                toast.show()
            }
        }

        voiceViewBtn.setOnClickListener {
            speechRecognize()
        }

        searchViewBtn.setOnClickListener {
            beginSearch()
        }

        // Blank text returns before the action is checked; only the IME search action starts a
        // search, and false is returned every time so the default editor handling still runs.
        editSearch.setOnEditorActionListener { _: TextView, actionId: Int, _ ->
            if (editSearch.text.toString().isBlank())
                return@setOnEditorActionListener false

            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                beginSearch()
            }
            return@setOnEditorActionListener false
        }

        var isSearchEnabled = false
        var searchText: String? = null

        // Values written by onSaveInstanceState; without a bundle the screen opens empty.
        if (savedInstanceState != null) {
            searchText = savedInstanceState.getString(getString(R.string.SEARCH_TEXT))
            isSearchEnabled = savedInstanceState.getBoolean(getString(R.string.SEARCH_ENABLE), false)
            spinnerPosition = savedInstanceState.getInt(getString(R.string.SEARCH_POSITION), 0)
        }
        // SEARCH_ENABLE is only written for non-blank text, so a restored search always has a
        // query to put back and rerun.
        if (isSearchEnabled) {
            if (searchText != null) {
                editSearch.setText(searchText)
                beginSearch()
            }
        }
    }

    // FullScreen ads
    private lateinit var mInterstitialAd: InterstitialAd

    private fun requestNewInterstitial() {
        val adRequest = AdRequest.Builder().build()
        mInterstitialAd.loadAd(adRequest)
    }

    /**
     * Shows the interstitial only when an ad has loaded and isAdsTime allows it; otherwise leaving
     * the screen shows nothing.
     */
    private fun showAds() {
        if (mInterstitialAd.isLoaded && this::mInterstitialAd.isInitialized && isAdsTime(applicationContext))
            mInterstitialAd.show()
    }

    override fun onBackPressed() {
        showAds()
        super.onBackPressed()
    }

    /**
     * Does nothing for blank text. It locks the menu and spinner, hides the keyboard, shows the
     * progress bar and normalizes the query, e.g. "  Fire Safety " becomes "fire safety". The
     * query then runs in doAsync, and the uiThread block swaps in the results and unlocks the
     * menu.
     */
    fun beginSearch() {
        if (editSearch.text != null && !editSearch.text.toString().isBlank()) {
            setMenuOff()

            val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(editSearch.windowToken, 0)

            searchList.visibility = View.GONE
            searchProgressBar.visibility = View.VISIBLE
            nothingSearch.visibility = View.GONE
            val searchText = editSearch.text.toString().trim().toLowerCase(Locale.ROOT)

            doAsync {
                // Runs off the main thread; spinnerPosition cannot change meanwhile because
                // setMenuOff has disabled the spinner.
                val searchResult = getSearchResult(applicationContext, searchText, spinnerPosition)
                uiThread {
                    // An empty result detaches the list adapter and shows the nothing-found view.
                    if (searchResult.isEmpty()) {
                        searchList.adapter = null
                        searchList.visibility = View.GONE
                        searchProgressBar.visibility = View.GONE
                        nothingSearch.visibility = View.VISIBLE
                    } else {
                        // A non-blank guid marks a question item; otherwise the item is an answer
                        // and its question guid is looked up by the answer id. The normalized
                        // query is passed to QuestionDialog along with the question.
                        val onClickListeners = object : OnSearchClickListeners {
                            override fun onClick(searchClass: SearchClass) {
                                if (blockClick)
                                    return
                                else
                                    blockClickable()

                                val questionGuid = if (!searchClass.guid.isBlank())
                                    searchClass.guid
                                else
                                    getQuestionGuidByAnswerId(applicationContext, searchClass.id)

                                val question = getQuestionByGuid(applicationContext, questionGuid)
                                QuestionDialog.newDialog(question, QuestionDialogEnum.NOTE, searchText)
                                        .show(supportFragmentManager, "SEARCH_QUESTION_DIALOG_TAG")

                                // Re-enables clicks after BLOCK_DEFAULT_DELAY milliseconds, so a
                                // quick second tap during that time is ignored.
                                Handler().postDelayed({ blockClickable(false) }, resources.getInteger(R.integer.BLOCK_DEFAULT_DELAY).toLong())
                            }
                        }

                        searchAdapter = SearchAdapter(searchResult, searchText, applicationContext, onClickListeners)
                        // Shows the categories that use the tapped item's question in a simple
                        // dialog, guarded by the same blockClick flag as result clicks.
                        searchAdapter!!.setOnInfoClickListener(object : OnSearchClickListeners {
                            override fun onClick(searchClass: SearchClass) {
                                if (blockClick)
                                    return
                                else
                                    blockClickable()

                                // For a question item its own id is used; for an answer item the
                                // question id is looked up from the answer id.
                                val questionId = if (!searchClass.guid.isBlank())
                                    searchClass.id
                                else
                                    getQuestionIdByAnswerId(applicationContext, searchClass.id)

                                val categoriesText = getCategoriesStringByQuestionId(applicationContext,  questionId);

                                val builder = AlertDialog.Builder(this@SearchActivity, R.style.AppCompatAlertDialogStyle)

                                builder.setTitle("Используется в категориях:")
                                builder.setMessage(categoriesText)

                                builder.setPositiveButton("Закрыть", null)

                                // Kept in the dialog field so onResume and onDestroy can dismiss
                                // it.
                                dialog = builder.create()
                                dialog?.show()

                                Handler().postDelayed({ blockClickable(false) }, resources.getInteger(R.integer.BLOCK_DEFAULT_DELAY).toLong())
                            }

                        })
                        searchList.adapter = searchAdapter
                        searchProgressBar.visibility = View.GONE
                        nothingSearch.visibility = View.GONE
                        searchList.visibility = View.VISIBLE
                    }

                    // Shows the text as typed, not the trimmed lowercase query, and appears for
                    // both empty and non-empty results.
                    searchSmallText.text = "«" + editSearch.text + "»"
                    searchSmallText.visibility = View.VISIBLE

                    // Runs on both outcomes, so the spinner and font item are unlocked once any
                    // search finishes.
                    setMenuOn()

                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The interstitial may be shown before the activity finishes, the same as on back
            // press.
            android.R.id.home -> {
                showAds()
                this.finish()
                true
            }
            R.id.action_help_search -> {
                startActivity(Intent(applicationContext, HelpActivity::class.java).putExtra("HELP_EXTRA", HelpEnum.SEARCH))
                true
            }
            R.id.action_search_font -> {

                val options = arrayOf<CharSequence>(getString(R.string.small_font), getString(R.string.medium_font), getString(R.string.large_font))

                val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                builder.setTitle("Выберите размер")
                // Picker index 0, 1 or 2 is saved as FONT_PREF 1, 2 or 3, e.g. the medium choice
                // (which = 1) stores 2; the adapter is then refreshed so rows use the new size.
                builder.setItems(options) { _, which ->
                    when (which) {
                        0 -> {
                            setSharedPrefInt(getString(R.string.FONT_PREF), 1, applicationContext)
                            searchAdapter?.notifyDataSetChanged()
                            searchList.adapter = searchAdapter
                        }
                        1 -> {
                            setSharedPrefInt(getString(R.string.FONT_PREF), 2, applicationContext)
                            searchAdapter?.notifyDataSetChanged()
                            searchList.adapter = searchAdapter
                        }
                        2 -> {
                            setSharedPrefInt(getString(R.string.FONT_PREF), 3, applicationContext)
                            searchAdapter?.notifyDataSetChanged()
                            searchList.adapter = searchAdapter
                        }
                    }
                }
                dialog = builder.create()
                dialog?.show()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Saves only when there is non-blank text; the text is stored trimmed but not lowercased,
     * since beginSearch normalizes it again when the search is restored.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        if (editSearch.text != null && !editSearch.text.toString().isBlank()) {
            savedInstanceState.putBoolean(getString(R.string.SEARCH_ENABLE), true)
            savedInstanceState.putInt(getString(R.string.SEARCH_POSITION), spinnerPosition)
            savedInstanceState.putString(getString(R.string.SEARCH_TEXT), editSearch.text.toString().trim())
        }

    }

    /**
     * Called when search results arrive; it clears menuOff and shows the font item again.
     */
    internal fun setMenuOn() {
        menuOff = false
        contentMenu?.findItem(R.id.action_search_font)?.isVisible = true
        spinnerSearch.isEnabled = true
    }

    /**
     * Setting menuOff also covers a menu that does not exist yet, since onCreateOptionsMenu checks
     * the flag.
     */
    private fun setMenuOff() {
        menuOff = true
        contentMenu?.findItem(R.id.action_search_font)?.isVisible = false
        spinnerSearch.isEnabled = false
    }

    /**
     * Stores the menu for setMenuOn and setMenuOff and reapplies the disabled state if a search is
     * already running.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        contentMenu = menu
        if (menuOff)
            setMenuOff()
        return true
    }

    /**
     * Takes the first recognition result and searches for it. A null result list gives "", which
     * beginSearch ignores as blank; null data or an empty list throws inside the try and shows the
     * speech_error toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == SPEECH_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    val results = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                    val spokenText = if (results == null) "" else results[0]
                    if (spokenText != null) {
                        editSearch.setText(spokenText)
                        beginSearch()
                    }
                } catch (e: Exception) {
                    val toast = Toast.makeText(this, getString(R.string.speech_error), Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Unblocks clicks and dismisses any stored dialog, so the screen resumes with no leftover
     * category or font dialog.
     */
    override fun onResume() {
        super.onResume()
        blockClickable(false)
        dialog?.dismiss()
    }

    /**
     * Dismisses the stored dialog, unregisters the font receiver registered in onCreate and hides
     * the keyboard.
     */
    override fun onDestroy() {
        super.onDestroy()

        dialog?.dismiss()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateFontReceiver)

        val keyboardManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        keyboardManager.hideSoftInputFromWindow(editSearch!!.windowToken, 0)
    }

    companion object {
        /**
         * Ties the speech request started in speechRecognize to its result in onActivityResult.
         */
        const val SPEECH_REQUEST_CODE = 101
    }
}
