/*
 * Shows the notes saved for the current category in a RecyclerView, with a search bar that filters
 * as text is typed or dictated, and menu actions to delete all notes, switch category, pick a font
 * size, open help and reveal the search bar. onCreate loads the current category, builds the
 * adapter through beginLoad and wires the listeners. Note add, update and delete callbacks all
 * call updateAdapter, which reloads notes for currentCategory and reapplies any search text. A
 * shared blockClick flag is set on a tap and cleared by a delayed Handler post or in onResume, so
 * repeated taps cannot open several dialogs. Search visibility and text survive recreation through
 * the saved-state bundle, and menuOff hides the search menu item once the menu exists. A banner
 * and an interstitial ad load at start, and the interstitial may be shown on back or up
 * navigation.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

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
import android.widget.ScrollView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

import kotlinx.android.synthetic.main.activity_notes.*

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.adapters.NotesAdapter
import belvarel.vitaly.securitytestsmobilegazprom.classes.CategoryClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.FloatingActionButtonBehavior
import belvarel.vitaly.securitytestsmobilegazprom.classes.NoteClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.QuestionClass
import belvarel.vitaly.securitytestsmobilegazprom.enums.HelpEnum
import belvarel.vitaly.securitytestsmobilegazprom.enums.NoteTypeEnum
import belvarel.vitaly.securitytestsmobilegazprom.enums.QuestionDialogEnum
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnBooleanListeners
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnCategoryClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnEmptyListener
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnNotesClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnQuestionClickListener
import belvarel.vitaly.securitytestsmobilegazprom.services.deleteNote
import belvarel.vitaly.securitytestsmobilegazprom.services.deleteNotesByCategory
import belvarel.vitaly.securitytestsmobilegazprom.services.getAllNotes
import belvarel.vitaly.securitytestsmobilegazprom.services.getCurrentCategory
import belvarel.vitaly.securitytestsmobilegazprom.services.getLinkById
import belvarel.vitaly.securitytestsmobilegazprom.services.getQuestionByGuidAndCategoryId
import belvarel.vitaly.securitytestsmobilegazprom.services.updateSaveCategory
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefBoolean
import belvarel.vitaly.securitytestsmobilegazprom.services.isAdsTime
import belvarel.vitaly.securitytestsmobilegazprom.services.setSharedPrefInt
import belvarel.vitaly.securitytestsmobilegazprom.services.setTextViewHTML
import belvarel.vitaly.securitytestsmobilegazprom.widgets.CategoryFilterDialog
import belvarel.vitaly.securitytestsmobilegazprom.widgets.NoteDialog
import belvarel.vitaly.securitytestsmobilegazprom.widgets.QuestionDialog

class NotesActivity : AppCompatActivity() {
    private lateinit var adapter: NotesAdapter
    /**
     * True while a tap is being handled. Handlers that open dialogs return early while it is set.
     * It is cleared after BLOCK_DEFAULT_DELAY milliseconds or in onResume.
     */
    private var blockClick = false
    /**
     * Request code that onActivityResult matches to pick out the speech recognizer's result from
     * other results.
     */
    private val speechRequestCode = 101
    /**
     * Handles the local "updateFont" broadcast by redrawing every row. The isInitialized check
     * keeps a broadcast that arrives before beginLoad has built the adapter from touching the
     * lateinit field.
     */
    private val updateFontReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (::adapter.isInitialized) {
                adapter.notifyDataSetChanged()
                // Setting the same adapter again makes RecyclerView rebuild its row views instead
                // of only rebinding them.
                notesList.adapter = adapter
            }
        }
    }
    /**
     * The last AlertDialog opened here, kept so that onResume and onDestroy can dismiss it. Each
     * new dialog overwrites the reference.
     */
    private var dialog: AlertDialog? = null
    /**
     * Set in onCreate and after a successful category change. Its id picks which notes are loaded,
     * and its shortName fills the header.
     */
    private lateinit var currentCategory: CategoryClass
    /**
     * Records that the search menu item must be hidden. State is restored in onCreate, which can
     * run before onCreateOptionsMenu, so contentMenu may still be null at that point.
     */
    private var menuOff = false
    /**
     * Null until onCreateOptionsMenu runs. setSearchMenuOn and setSearchMenuOff dereference it
     * with !!.
     */
    private var contentMenu: Menu? = null
    private lateinit var mInterstitialAd: InterstitialAd

    /**
     * The default of true lets call sites lock with no argument; they pass false to unlock.
     */
    internal fun blockClickable(block: Boolean = true) {
        blockClick = block
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notes)

        // The banner is made visible only once an ad has loaded.
        adViewMyNote.adListener = object: AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                adViewMyNote.visibility = View.VISIBLE
            }
        }
        val adRequest = AdRequest.Builder().build()
        adViewMyNote.loadAd(adRequest)

        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.my_note_fullscreen)
        // Reloading when the ad closes lets the next showAds call find an ad ready.
        mInterstitialAd.adListener = object: AdListener() {
            override fun onAdClosed() {
                requestNewInterstitial()
            }
        }
        requestNewInterstitial()

        // When the full-screen preference is set, the window gets FLAG_FULLSCREEN, which hides the
        // status bar.
        if (getSharedPrefBoolean(getString(R.string.FULL_SCREEN_PREF), applicationContext)) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        // Must run before setInfoText and beginLoad, because both read the lateinit
        // currentCategory.
        currentCategory = getCurrentCategory(applicationContext)

        setInfoText()

        setSupportActionBar(toolBarNotes)
        // Posted to the toolbar's message queue, so it runs on a later main-thread pass after
        // setSupportActionBar.
        toolBarNotes.post {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = "Мои заметки"
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(updateFontReceiver, IntentFilter("updateFont"))
        notesList.setHasFixedSize(true)
        notesList.layoutManager = LinearLayoutManager(applicationContext)
        // The adapter must exist before the text watcher is added. onTextChanged uses it without a
        // check, and restoring the search text further down fires that watcher.
        beginLoad()
        searchTextNotes.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(editable: Editable) {

            }
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // Filters on the trimmed text at every change. For example, "  fire " filters on
                // "fire". The list or empty panel is then chosen from the filtered count.
                adapter.filterData(charSequence.trim().toString())
                checkInterface(adapter.itemCount, notesList, nothingNotes)
            }
        })
        voiceButtonNotes.setOnClickListener {
            // If no app can handle speech recognition, starting it throws, and a toast is shown
            // instead.
            try {
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                startActivityForResult(intent, speechRequestCode)
            } catch (ex: Exception) {
                val toast = Toast.makeText(this, getString(R.string.speech_text), Toast.LENGTH_SHORT)
                toast.show()
            }
        }
        clearButtonNotes.setOnClickListener {
            // A tap on the clear button with non-blank text only empties the field. A tap on a
            // blank field, including one holding only spaces, also closes the search bar, hides
            // the keyboard and shows the search menu item again.
            if(searchTextNotes.text.toString().isNotBlank()){
                searchTextNotes.text.clear()
            } else {
                searchLayoutNotes.visibility = View.GONE
                searchTextNotes.text.clear()
                val imm: InputMethodManager =
                    getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(searchTextNotes.windowToken, 0)
                setSearchMenuOn()
            }
        }
        // Attaches the custom CoordinatorLayout behavior to the add button before any list content
        // is shown.
        setBehavior()
        addFloatButton.setOnClickListener {
            // Locks clicks so a quick double tap opens only one add dialog.
            if (blockClick) return@setOnClickListener
            blockClickable()
            val openDialog = NoteDialog.newDialog(null)
            openDialog.show(supportFragmentManager, "ADD_NOTE_DIALOG_TAG")
            // After a note is added in the dialog, the list reloads and keeps any active search
            // filter.
            openDialog.setOnNoteAddListeners(object: OnEmptyListener {
                override fun onEmptyEvent() {
                    updateAdapter()
                }
            })
            // Unlocks after the fixed delay, whether or not the dialog is still open.
            Handler().postDelayed({
                blockClickable(false)
            }, resources.getInteger(R.integer.BLOCK_DEFAULT_DELAY).toLong())
        }
        // Restores search only when both the enabled flag and the text were saved. contentMenu is
        // normally still null here, so menuOff makes onCreateOptionsMenu hide the item later.
        // Setting the text fires the watcher, which filters the list.
        if (savedInstanceState != null) {
            val text = savedInstanceState.getString(getString(R.string.SEARCH_TEXT))
            val isEnable = savedInstanceState.getBoolean(getString(R.string.SEARCH_ENABLE), false)
            if (isEnable && text != null) {
                menuOff = true
                if (contentMenu != null) {
                    setSearchMenuOff()
                }
                searchTextNotes.setText(text)
                searchLayoutNotes.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Builds a fresh request on each call: at start and whenever the interstitial closes.
     */
    private fun requestNewInterstitial() {
        val adRequest = AdRequest.Builder().build()
        mInterstitialAd.loadAd(adRequest)
    }

    /**
     * Shows the interstitial only when one has loaded and isAdsTime returns true.
     */
    private fun showAds() {
        if (mInterstitialAd.isLoaded && mInterstitialAd != null) {
            if (isAdsTime(applicationContext)) {
                mInterstitialAd.show()
            }
        }
    }

    /**
     * The ad is requested before the activity finishes through the normal back handling.
     */
    override fun onBackPressed() {
        showAds()
        super.onBackPressed()
    }

    /**
     * Builds a new adapter from the notes of currentCategory, attaches the item, delete and link
     * listeners, and binds it to the list. It is called from onCreate and after a category change.
     * Each call replaces the adapter, so any filter held by the old one is lost.
     */
    private fun beginLoad() {
        val onNoteClick = object: OnNotesClickListeners {
            override fun onItemClick(item: NoteClass) {
                if (blockClick) return
                blockClickable()
                // QUESTION notes open NoteDialog with the note itself. HEAD rows look up their
                // question by guid and category id and open QuestionDialog in NOTE mode. In both
                // cases every dialog callback reloads the list.
                when (item.type) {
                    NoteTypeEnum.QUESTION -> {
                        val openDialog = NoteDialog.newDialog(item)
                        openDialog.show(supportFragmentManager, "NOTE_DIALOG_TAG")
                        openDialog.setOnNoteAddListeners(object: OnEmptyListener {
                            override fun onEmptyEvent() {
                                updateAdapter()
                            }
                        })
                        openDialog.setOnNoteUpdateListeners(object: OnEmptyListener {
                            override fun onEmptyEvent() {
                                updateAdapter()
                            }
                        })
                    }
                    NoteTypeEnum.HEAD -> {
                        val currentQuestion = getQuestionByGuidAndCategoryId(applicationContext, item.guid, currentCategory.id)
                        val openDialog = QuestionDialog.newDialog(currentQuestion, QuestionDialogEnum.NOTE)
                        openDialog.show(supportFragmentManager, "QUESTION_NOTE_DIALOG_TAG")
                        openDialog.setOnNoteListeners(object: OnBooleanListeners {
                            // The boolean output is ignored; any event reloads the list.
                            override fun onBooleanEvent(output: Boolean) {
                                updateAdapter()
                            }
                        })
                        openDialog.setOnAddNoteListeners(object: OnEmptyListener {
                            override fun onEmptyEvent() {
                                updateAdapter()
                            }
                        })
                    }
                }
                Handler().postDelayed({
                    blockClickable(false)
                }, resources.getInteger(R.integer.BLOCK_DEFAULT_DELAY).toLong())
            }
        }
        // Notes are fetched once here; later changes arrive through updateAdapter.
        adapter = NotesAdapter(onNoteClick, applicationContext, getAllNotes(applicationContext, currentCategory.id))
        adapter.setOnDeleteClickListener(object: OnNotesClickListeners {
            override fun onItemClick(item: NoteClass) {
                if (blockClick) return
                blockClickable()
                // Asks for confirmation before deleting. The list reloads only when deleteNote
                // reports success, and a toast reports either outcome.
                val builder = AlertDialog.Builder(this@NotesActivity, R.style.AppCompatAlertDialogStyle)
                builder.setTitle("Удалить заметку?")
                builder.setPositiveButton("Да") {
                        _, _ ->
                    if (deleteNote(applicationContext, item.id)) {
                        updateAdapter()
                        val toast = Toast.makeText(
                                this@NotesActivity,
                                "Заметка удалена",
                                Toast.LENGTH_SHORT
                        )
                        toast.show()
                    } else {
                        val toast = Toast.makeText(
                                this@NotesActivity,
                                "Ошибка при удалении заметки!",
                                Toast.LENGTH_SHORT
                        )
                        toast.show()
                    }
                }
                builder.setNegativeButton("Нет", null)
                dialog = builder.create()
                dialog?.show()

                Handler().postDelayed({
                    blockClickable(false)
                }, resources.getInteger(R.integer.BLOCK_DEFAULT_DELAY).toLong())
            }
        })
        // Link taps check blockClick but do not set it. When getLinkById returns null, nothing
        // happens. Otherwise a dialog shows the link's names, and its neutral button opens
        // link.link with ACTION_VIEW.
        adapter.setOnLinkClickListener(object: OnQuestionClickListener {
            override fun onClick(questionClass: QuestionClass) {
                if (blockClick) return
                val link = getLinkById(applicationContext, questionClass.linkId)
                link?.let {
                    val builder = AlertDialog.Builder(this@NotesActivity, R.style.AppCompatAlertDialogStyle)
                    builder.setTitle(link.name)
                    builder.setMessage(link.linkName)
                    builder.setNeutralButton("Документ") { _, _ ->
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.link)))
                    }
                    builder.setPositiveButton("Ок") { _, _ -> }
                    dialog = builder.create()
                    dialog?.show()
                }
            }
        })
        notesList.adapter = adapter
        // Sets the initial choice between the list and the empty panel.
        checkInterface(notesList.adapter!!.itemCount, notesList, nothingNotes)
    }

    /**
     * A blank search swaps in the full note list. Otherwise swapFilter gets the fresh list and the
     * trimmed query, so an active filter survives the reload.
     */
    internal fun updateAdapter() {
        if (searchTextNotes.text.toString().isBlank()) {
            adapter.swap(getAllNotes(applicationContext,  currentCategory.id))
        } else {
            adapter.swapFilter(
                getAllNotes(applicationContext,  currentCategory.id),
                    searchTextNotes.text.toString().trim())
        }
        checkInterface(adapter.itemCount, notesList, nothingNotes)
    }

    /**
     * Shows either the RecyclerView or the empty-state ScrollView according to itemCount. It also
     * brings back the add button if that button is INVISIBLE.
     */
    private fun checkInterface(itemCount: Int, recycler: RecyclerView, nothingPanel: ScrollView) {
        if (itemCount > 1) {
            recycler.visibility = View.VISIBLE
            nothingPanel.visibility = View.GONE
        }
        else {
            recycler.visibility = View.GONE
            nothingPanel.visibility = View.VISIBLE
        }
        if (addFloatButton.visibility == View.INVISIBLE) {
            addFloatButton.show()
        }
    }

    private fun setBehavior() {
        // The cast requires the add button's parent to be a CoordinatorLayout; otherwise it throws
        // ClassCastException.
        val p = addFloatButton.layoutParams as CoordinatorLayout.LayoutParams
        p.behavior = FloatingActionButtonBehavior(applicationContext, null)
        addFloatButton.requestLayout()
    }

    private fun setInfoText () {
        // Shows the category's shortName in bold through setTextViewHTML.
        topNotesText.setTextViewHTML("<b>${currentCategory.shortName}</b>")
    }

    /**
     * Requires contentMenu to be set; calling this before onCreateOptionsMenu throws on the !!.
     */
    private fun setSearchMenuOn() {
        contentMenu!!.findItem(R.id.action_search_notes).isVisible = true
    }

    /**
     * Same precondition as setSearchMenuOn: contentMenu must already be non-null.
     */
    private fun setSearchMenuOff() {
        contentMenu!!.findItem(R.id.action_search_notes).isVisible = false
    }

    /**
     * Keeps the inflated menu and applies a pending menuOff that was set during state restore.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.notes_menu, menu)
        contentMenu = menu
        if (menuOff) {
            setSearchMenuOff()
        }
        return true
    }

    /**
     * Saves search state only while the search bar is visible, so a closed bar is not restored on
     * recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (searchLayoutNotes.visibility == View.VISIBLE) {
            outState.putBoolean(getString(R.string.SEARCH_ENABLE), true)
            outState.putString(getString(R.string.SEARCH_TEXT), searchTextNotes.text.toString().trim())
        }
    }

    /**
     * Clears the click lock and dismisses any remaining dialog, for example one left open before
     * the help screen or a document viewer was opened.
     */
    override fun onResume() {
        super.onResume()
        blockClickable(false)
        dialog?.dismiss()
    }

    /**
     * Unregisters the receiver that onCreate registered, dismisses the stored dialog and hides the
     * keyboard.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateFontReceiver)
        dialog?.dismiss()
        val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchTextNotes.windowToken, 0)
    }

    /**
     * Only a successful result for speechRequestCode is handled. The chosen text goes into the
     * search field, and the watcher then filters the list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == speechRequestCode && resultCode == RESULT_OK) {
            try {
                val results = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                // A null result list gives "", which clears the search. An empty list makes
                // results[0] throw, and the catch shows the error toast.
                val spokenText: String? = if (results == null) "" else results[0]
                if (spokenText != null)
                    searchTextNotes.setText(spokenText)
            } catch (ex: Exception) {
                val toast = Toast.makeText(this, getString(R.string.speech_error), Toast.LENGTH_SHORT)
                toast.show()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                showAds()
                finish()
                return true
            }
            R.id.action_delete_notes -> {
                // getOriginalItemCount is used rather than itemCount, so an active search filter
                // does not decide whether there is anything to delete.
                if (adapter.getOriginalItemCount() == 0) {
                    val toast = Toast.makeText(
                            this@NotesActivity,
                            "Заметок нет",
                            Toast.LENGTH_SHORT
                    )
                    toast.show()
                } else {
                    val builder = AlertDialog.Builder(this@NotesActivity, R.style.AppCompatAlertDialogStyle)
                    builder.setTitle("Удалить все заметки?")
                    builder.setPositiveButton("Да") { _, _ ->
                        if (deleteNotesByCategory(applicationContext, adapter.getNoteGuids().joinToString("','"))) {
                            updateAdapter()
                            val toast = Toast.makeText(
                                    this@NotesActivity,
                                    "Заметки удалены",
                                    Toast.LENGTH_SHORT
                            )
                            toast.show()
                        } else {
                            val toast = Toast.makeText(
                                    this@NotesActivity,
                                    "Ошибка при удалении заметок!",
                                    Toast.LENGTH_SHORT
                            )
                            toast.show()
                        }
                    }
                    builder.setNegativeButton("Нет", null)
                    dialog = builder.create()
                    dialog?.show()
                }
                return true
            }
            // Opens the category picker. Picking the current category does nothing. A saved change
            // reloads the category, the header and a new adapter, then reapplies the search,
            // because beginLoad leaves the adapter unfiltered.
            R.id.action_filter_notes -> {
                if (blockClick) return true
                blockClickable()

                val openDialog = CategoryFilterDialog.newDialog()
                openDialog.show(supportFragmentManager, "FILTER_CATEGORY_TAG")
                openDialog.setOnChooseCategoryClickListeners(object: OnCategoryClickListeners {
                    override fun onClick(categoryClass: CategoryClass) {
                        if (currentCategory.guid == categoryClass.guid) return
                        if (updateSaveCategory(applicationContext, categoryClass.guid)) {
                            currentCategory = getCurrentCategory(applicationContext)
                            setInfoText()
                            beginLoad()
                            if (searchTextNotes.text.toString().isNotBlank()) {
                                adapter.filterData(searchTextNotes.text.toString().trim())
                                checkInterface(notesList.adapter!!.itemCount, notesList, nothingNotes)
                            }
                            if (addFloatButton.visibility == View.INVISIBLE) {
                                addFloatButton.show()
                            }
                        } else {
                            val toast = Toast.makeText(
                                this@NotesActivity,
                                "Ошибка загрузки категории",
                                Toast.LENGTH_SHORT
                            )
                            toast.show()
                        }
                    }
                })
                Handler().postDelayed({
                    blockClickable(false)
                }, resources.getInteger(R.integer.BLOCK_DEFAULT_DELAY).toLong())
                return true
            }
            R.id.action_font_notes -> {
                // Choice indexes 0, 1 and 2 are stored in FONT_PREF as 1, 2 and 3. For example,
                // picking the third item stores 3. The adapter is then rebound so the rows pick up
                // the new size.
                val items = arrayOf(getString(R.string.small_font), getString(R.string.medium_font), getString(R.string.large_font))
                val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                builder.setTitle("Выберите размер")
                builder.setItems(items) { _, which ->
                    when (which) {
                        0 -> {
                            setSharedPrefInt(
                                getString(R.string.FONT_PREF),
                                1, applicationContext
                            )
                            adapter.notifyDataSetChanged()
                            notesList.adapter = adapter
                        }
                        1 -> {
                            setSharedPrefInt(
                                getString(R.string.FONT_PREF),
                                2, applicationContext
                            )
                            adapter.notifyDataSetChanged()
                            notesList.adapter = adapter
                        }
                        2 -> {
                            setSharedPrefInt(
                                getString(R.string.FONT_PREF),
                                3, applicationContext
                            )
                            adapter.notifyDataSetChanged()
                            notesList.adapter = adapter
                        }
                    }
                }
                dialog = builder.create()
                dialog?.show()
                return true
            }
            R.id.action_help_notes -> {
                // Opens the help screen with HelpEnum.NOTE, so it shows the section for this
                // screen.
                startActivity(Intent(applicationContext, HelpActivity::class.java)
                        .putExtra("HELP_EXTRA", HelpEnum.NOTE))
                return true
            }
            // Hides the search menu item and shows the search bar. The keyboard opens only if the
            // field actually gains focus.
            R.id.action_search_notes -> {
                setSearchMenuOff()
                searchLayoutNotes.visibility = View.VISIBLE
                if (searchTextNotes.requestFocus()) {
                    val imm: InputMethodManager =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(searchTextNotes, InputMethodManager.SHOW_IMPLICIT)
                }
                return true
            }
            else -> {
                // Any other item, such as one handled by the support library, goes to the default
                // handling.
                return super.onOptionsItemSelected(item)
            }
        }
    }
}
