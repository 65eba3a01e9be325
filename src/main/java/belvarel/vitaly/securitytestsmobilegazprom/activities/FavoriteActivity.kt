/*
 * Shows the favorite questions of the currently saved category, lets the user remove them one by
 * one or all at once, switch category, change font size, open help and start or resume a favorites
 * test. onCreate sets up ads, the toolbar, two local broadcast receivers and the list, then calls
 * beginLoad, which rebuilds the FavoriteAdapter and its three click listeners from storage. The
 * blockClick flag is shared by every click path: an action sets it, and a delayed Handler task or
 * onResume clears it, so taps that arrive during that window are ignored. The last AlertDialog is
 * kept in one field so onResume and onDestroy can dismiss it.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ScrollView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.gson.Gson

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.adapters.FavoriteAdapter
import belvarel.vitaly.securitytestsmobilegazprom.classes.CategoryClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.LinkClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.QuestionClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.TestClass
import belvarel.vitaly.securitytestsmobilegazprom.enums.HelpEnum
import belvarel.vitaly.securitytestsmobilegazprom.enums.TestType
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnBooleanListeners
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnCategoryClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnFavoriteClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnQuestionClickListener
import belvarel.vitaly.securitytestsmobilegazprom.services.clearCategoryFavorite
import belvarel.vitaly.securitytestsmobilegazprom.services.getCurrentCategory
import belvarel.vitaly.securitytestsmobilegazprom.services.getFavoriteQuestionsByCategoryId
import belvarel.vitaly.securitytestsmobilegazprom.services.getFavoriteQuestionsGuid
import belvarel.vitaly.securitytestsmobilegazprom.services.getLinkById
import belvarel.vitaly.securitytestsmobilegazprom.services.setFavoriteQuestion
import belvarel.vitaly.securitytestsmobilegazprom.services.updateSaveCategory
import belvarel.vitaly.securitytestsmobilegazprom.services.getPercentSettings
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefBoolean
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefString
import belvarel.vitaly.securitytestsmobilegazprom.services.setSharedPrefInt
import belvarel.vitaly.securitytestsmobilegazprom.services.setTextViewHTML
import belvarel.vitaly.securitytestsmobilegazprom.widgets.CategoryFilterDialog
import belvarel.vitaly.securitytestsmobilegazprom.widgets.QuestionDialog

class FavoriteActivity : AppCompatActivity() {

    /**
     * Holds only the most recently created AlertDialog (link, clear, font or resume prompt), so
     * onResume and onDestroy can dismiss whichever one is still showing.
     */
    private var dialog: AlertDialog? = null
    /**
     * Stays null until the first load that finds favorites; after that, an empty reload keeps the
     * old, cleared adapter here, so menu checks on itemCount read 0 rather than failing on null.
     */
    private var questionAdapter: FavoriteAdapter? = null
    /**
     * Assigned in onCreate before the first beginLoad and reassigned after a category switch;
     * setInfoText, startNewTest and the filter check all read it.
     */
    private lateinit var currentCategory: CategoryClass
    /**
     * Debounce flag: while true, question, link, menu and test clicks return early. It is cleared
     * after BLOCK_DEFAULT_DELAY milliseconds or on onResume.
     */
    private var blockClick: Boolean = false

    /**
     * Any "updateFavoriteList" local broadcast reloads the whole list from storage through
     * beginLoad.
     */
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            beginLoad()
        }
    }

    /**
     * On "updateFont", the data is unchanged; setting the same adapter again makes the
     * RecyclerView rebind every row, so the rows pick up the new font preference.
     */
    private val updateFontReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            questionAdapter?.notifyDataSetChanged()
            findViewById<RecyclerView>(R.id.favoriteList).adapter = questionAdapter
        }
    }

    /**
     * Defaults to true, so a bare blockClickable() call starts blocking and blockClickable(false)
     * ends it.
     */
    private fun blockClickable(block: Boolean = true) {
        blockClick = block
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite)

        // The banner is made visible only from onAdLoaded, so nothing is shown for it until an ad
        // has actually loaded.
        findViewById<AdView>(R.id.adViewFavorite).adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                findViewById<AdView>(R.id.adViewFavorite).visibility = View.VISIBLE
            }
        }

        /** Регистрация рекламы */
        val adRequest = AdRequest.Builder().build()
        findViewById<AdView>(R.id.adViewFavorite).loadAd(adRequest)

        /** Обработка настроек. Установка полноэкранного режима */
        // The window flags are applied after setContentView here.
        if (getSharedPrefBoolean(getString(R.string.FULL_SCREEN_PREF), applicationContext)) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        // Reads the saved category before beginLoad runs, because both the query and the header
        // text depend on it.
        currentCategory = getCurrentCategory(applicationContext)

        /** Принимаем тулбар */
        setSupportActionBar(findViewById(R.id.toolBarFavorite))
        // The title and back arrow are set in a task posted to the toolbar, so they run after
        // setSupportActionBar has attached it and supportActionBar is not null.
        findViewById<Toolbar>(R.id.toolBarFavorite).post(object : Runnable {
            override fun run() {
                supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
                supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                supportActionBar!!.title = "Избранное"
            }
        })

        /** Принимаем рассылку */
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(updateReceiver, IntentFilter("updateFavoriteList"))

        // Both receivers are registered here and unregistered in onDestroy, so they stay active
        // for the activity's lifetime, including while it is in the background.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(updateFontReceiver, IntentFilter("updateFont"))

        /** Настраиваем работу RecyclerView */
        val favoriteList: RecyclerView = findViewById(R.id.favoriteList)
        // Tells the RecyclerView that adapter content changes do not change its own size, so it
        // can skip re-measuring itself.
        favoriteList.setHasFixedSize(true)

        favoriteList.layoutManager = LinearLayoutManager(applicationContext)

        beginLoad()
    }

    /**
     * Rebuilds the screen from storage: it clears the old adapter, loads favorites for the current
     * category, and then shows either the empty view or a new adapter with its listeners attached.
     * Every reload creates new listener objects, so no state is carried over from the previous
     * adapter except the blockClick flag.
     */
    private fun beginLoad() {

        /** Чистим адаптер */
        questionAdapter?.clear()

        // Favorites are filtered by the category id; isThemeExist is passed through as received
        // and changes the query in a way this code does not show.
        val list =
            getFavoriteQuestionsByCategoryId(
                currentCategory.id,
                applicationContext,
                currentCategory.isThemeExist
            )

        // With no favorites, the list is hidden and the header shows a count of 0; questionAdapter
        // is not replaced on this path.
        if (list.isEmpty()) {
            findViewById<RecyclerView>(R.id.favoriteList).visibility = View.GONE
            findViewById<ScrollView>(R.id.nothingFavorite).visibility = View.VISIBLE
            setInfoText(0)
        } else {


            // The empty view is hidden before the list is filled; the list itself becomes visible
            // only after the adapter has been attached further below.
            findViewById<ScrollView>(R.id.nothingFavorite).visibility = View.GONE

            /** Заполняем адаптер */
            questionAdapter = FavoriteAdapter(
                list,
                applicationContext,
                object : OnQuestionClickListener {

                    // A question tap opens QuestionDialog and blocks further taps for the default
                    // delay, so a double tap cannot open two dialogs.
                    override fun onClick(question: QuestionClass) {

                        if (blockClick) return

                        blockClickable()
                        /** Слушатель клика на вопросе */
                        val questionDialog =
                            QuestionDialog.newDialog(question)
                        questionDialog.show(supportFragmentManager, "FAVORITE_DIALOG_TAG")
                        // The dialog reports whether the question now has a note; the flag is
                        // written on the shared QuestionClass object and the whole list is
                        // refreshed so the note marker updates.
                        questionDialog.setOnNoteListeners(
                            object : OnBooleanListeners {
                                override fun onBooleanEvent(output: Boolean) {
                                    question.isNoteExist = output
                                    questionAdapter!!.notifyDataSetChanged()
                                }
                            }
                        )
                        Handler().postDelayed(object : Runnable {
                            override fun run() {
                                blockClickable(false)
                            }
                        }, resources.getInteger(R.integer.BLOCK_DEFAULT_DELAY).toLong())
                    }
                }
            )

            // Star taps on this screen only remove favorites: when isFavorite is false the handler
            // returns at once, so setFavoriteQuestion is called with false and the question guid.
            questionAdapter!!.setOnFavoriteClickListener(object : OnFavoriteClickListeners {
                override fun onClick(question: QuestionClass, isFavorite: Boolean) {
                    if (!isFavorite) return
                    /** Слушатель клика на звездочке */
                    if (setFavoriteQuestion(
                            !isFavorite,
                            applicationContext,
                            question.guid
                        )
                    ) {
                        if (isFavorite) {
                            Toast.makeText(
                                this@FavoriteActivity,
                                "Вопрос убран из избранного",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            Toast.makeText(
                                this@FavoriteActivity,
                                "Вопрос добавлен в избранное",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        // After a successful save, the item's flag is flipped and the adapter's
                        // swapFavorite is called with the guid; the header then shows the
                        // adapter's new count. For example, 5 items before and 4 after gives
                        // "вопросов в избранном: 4".
                        question.isFavorite = !isFavorite
                        questionAdapter!!.swapFavorite(question.guid)
                        setInfoText(questionAdapter!!.itemCount)
                        // When the last favorite is removed, the screen switches to the empty
                        // view, matching the state beginLoad would produce.
                        if (questionAdapter!!.itemCount == 0) {
                            findViewById<RecyclerView>(R.id.favoriteList).visibility = View.GONE
                            findViewById<ScrollView>(R.id.nothingFavorite).visibility = View.VISIBLE
                        }
                    } else {
                        // If storage reports failure, neither the item nor the list is touched;
                        // only the toast is shown.
                        Toast.makeText(
                            this@FavoriteActivity,
                            "Возникла ошибка при сохранении",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            })

            // Link taps respect blockClick but do not set it. A question whose linkId resolves to
            // no LinkClass does nothing.
            questionAdapter!!.setOnLinkClickListener(object : OnQuestionClickListener {
                override fun onClick(question: QuestionClass) {
                    if (blockClick) return
                    val linkClass: LinkClass? =
                        getLinkById(applicationContext, question.linkId)
                    if (linkClass != null) {
                        val builder = AlertDialog.Builder(
                            this@FavoriteActivity,
                            R.style.AppCompatAlertDialogStyle
                        )
                        builder.setTitle(linkClass.name)
                        builder.setMessage(linkClass.linkName)
                        // The neutral button opens linkClass.link with a generic VIEW intent; the
                        // positive button only closes the dialog.
                        builder.setNeutralButton(
                            "Документ"
                        ) { _, _ ->
                            startActivity(
                                Intent(
                                    "android.intent.action.VIEW",
                                    Uri.parse(linkClass.link)
                                )
                            )
                        }
                        builder.setPositiveButton("Ок") { _, _ -> }
                        dialog = builder.create()
                        dialog?.show()
                    }
                }
            })

            findViewById<RecyclerView>(R.id.favoriteList).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.favoriteList).adapter = questionAdapter
            // The header count comes from the adapter rather than from list, so it reflects
            // whatever the adapter holds after construction.
            setInfoText(questionAdapter!!.itemCount)
        }
    }

    /**
     * Builds an HTML header of the form "<b>name</b>, вопросов в избранном: <b>count</b>". A
     * category shortName longer than 80 characters is cut to its first 80 characters plus "...",
     * so a 95-character name shows 83 characters; a name of exactly 80 characters is shown whole.
     */
    private fun setInfoText(count: Int) {
        val textString: String =
            "<b>${if (currentCategory.shortName.length > 80) "${
                currentCategory.shortName.subSequence(
                    0,
                    80
                )
            }..." else currentCategory.shortName}</b>, вопросов в избранном: <b>$count</b>"
        setTextViewHTML(findViewById(R.id.topFavoriteText), textString)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.favorite_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Each branch that handles an item returns true; any other id falls through to the
        // superclass.
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.action_delete_favorite -> {
                if (blockClick) return true
                // Clearing is offered only when an adapter exists and has items; otherwise a "list
                // is empty" toast is shown and nothing is blocked.
                if (questionAdapter != null && questionAdapter!!.itemCount != 0) {
                    blockClickable()
                    val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    builder.setTitle(
                        "Очистить избранное категории?"
                    )
                    // All current guids are joined with the separator "','", so guids a, b and c
                    // become the single string a','b','c for clearCategoryFavorite.
                    builder.setPositiveButton("Да") { _, _ ->
                        if (clearCategoryFavorite(
                                applicationContext,
                                questionAdapter!!.guids.joinToString(separator = "','")
                            )
                        ) {
                            // On success the adapter is emptied first, so setInfoText below reads
                            // an itemCount of 0.
                            questionAdapter!!.clear()
                            findViewById<RecyclerView>(R.id.favoriteList).visibility = View.GONE
                            findViewById<ScrollView>(R.id.nothingFavorite).visibility = View.VISIBLE
                            setInfoText(questionAdapter!!.itemCount)
                            Toast.makeText(
                                this@FavoriteActivity,
                                "Избранное очищено",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            Toast.makeText(
                                this@FavoriteActivity,
                                "Ошибка очищения избранного",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                    builder.setNegativeButton("Нет", null)
                    dialog = builder.create()
                    dialog?.show()

                    // The unblock is scheduled right after the confirmation dialog opens, not
                    // after the user answers it.
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            blockClickable(false)
                        }
                    }, resources.getInteger(R.integer.BLOCK_DEFAULT_DELAY).toLong())
                } else {
                    Toast.makeText(this, "Список пуст", Toast.LENGTH_SHORT).show()
                }
                return true
            }
            R.id.action_filter_favorite -> {
                if (blockClick) return true
                blockClickable()
                val categoryFilterDialog = CategoryFilterDialog.newDialog()
                categoryFilterDialog.show(supportFragmentManager, "FAVORITE_CATEGORY_TAG")
                // The listener is attached after show(), and the unblock task runs whether or not
                // a category is picked.
                categoryFilterDialog.setOnChooseCategoryClickListeners(object :
                    OnCategoryClickListeners {
                    override fun onClick(category: CategoryClass) {
                        // Choosing the category already shown is ignored, so no reload happens.
                        if (currentCategory.guid == category.guid) return
                        // The new guid is saved first, and currentCategory is then re-read from
                        // storage, so the screen uses exactly what was persisted before beginLoad
                        // runs.
                        if (updateSaveCategory(applicationContext, category.guid)) {
                            currentCategory = getCurrentCategory(applicationContext)
                            beginLoad()
                        } else {
                            Toast.makeText(
                                this@FavoriteActivity,
                                "Ошибка загрузки категории",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                })
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        blockClickable(false)
                    }
                }, resources.getInteger(R.integer.BLOCK_DEFAULT_DELAY).toLong())
                return true
            }
            R.id.action_font_favorite -> {
                val items =
                    arrayOf(
                        getString(R.string.small_font),
                        getString(R.string.medium_font),
                        getString(R.string.large_font)
                    )

                val builder = AlertDialog.Builder(
                    this,
                    R.style.AppCompatAlertDialogStyle
                )
                builder.setTitle("Выберите размер")
                // The item positions 0, 1 and 2 are stored as font preference values 1, 2 and 3.
                // Each case then re-sets the adapter so the visible rows rebind, as the updateFont
                // receiver does.
                builder.setItems(items) { _, which ->
                    when (which) {
                        0 -> {
                            setSharedPrefInt(getString(R.string.FONT_PREF), 1, applicationContext)
                            questionAdapter?.notifyDataSetChanged()
                            findViewById<RecyclerView>(R.id.favoriteList).adapter = questionAdapter
                        }
                        1 -> {
                            setSharedPrefInt(getString(R.string.FONT_PREF), 2, applicationContext)
                            questionAdapter?.notifyDataSetChanged()
                            findViewById<RecyclerView>(R.id.favoriteList).adapter = questionAdapter
                        }
                        2 -> {
                            setSharedPrefInt(getString(R.string.FONT_PREF), 3, applicationContext)
                            questionAdapter?.notifyDataSetChanged()
                            findViewById<RecyclerView>(R.id.favoriteList).adapter = questionAdapter
                        }
                    }
                }
                dialog = builder.create()
                dialog?.show()
                return true
            }
            R.id.action_help_favorite -> {
                // Passes HelpEnum.FAVORITE so HelpActivity can show the help for this screen.
                startActivity(
                    Intent(
                        applicationContext,
                        HelpActivity::class.java
                    )
                        .putExtra(
                            "HELP_EXTRA",
                            HelpEnum.FAVORITE
                        )
                )
                return true
            }
            // A saved favorites test in preferences triggers a prompt to resume it: "Да" resumes
            // the saved test and "Нет" starts a new one. With nothing saved, a new test starts at
            // once.
            R.id.action_test_favorite -> {
                if (blockClick) return true
                val savedTestJson =
                    getSharedPrefString(
                        applicationContext.getString(R.string.JSON_FAVORITE_REMASTER_PREF),
                        applicationContext
                    )
                if (savedTestJson != null) {
                    val builder = AlertDialog.Builder(
                        this,
                        R.style.AppCompatAlertDialogStyle
                    )
                    builder.setTitle("Возобновить сохраненный тест?")
                    builder.setPositiveButton("Да") { _, _ ->
                        if (blockClick) return@setPositiveButton
                        // If Gson yields null, the Yes button does nothing, and the prompt has
                        // already closed.
                        val testClass: TestClass? = Gson().fromJson(
                            savedTestJson,
                            TestClass::class.java
                        )
                        if (testClass != null) {
                            blockClickable()
                            // The favorite flags in the saved test are refreshed from current
                            // storage, because questions may have been removed from favorites
                            // since the test was saved. For example, a saved question whose guid
                            // is no longer in the list gets isFavorite false.
                            val favoriteQuestionsGuid =
                                getFavoriteQuestionsGuid(applicationContext)
                            for (q in testClass.questions) {
                                q.isFavorite = favoriteQuestionsGuid.contains(q.guid)
                            }
                            // Appends a place marker to the test's placesList before handing it to
                            // TestActivity; a new test gets "placeFavoriteStartNewTest" instead.
                            testClass.placesList.add("placeFavoriteContinueSaveTest")
                            startActivity(
                                Intent(
                                    applicationContext,
                                    TestActivity::class.java
                                ).putExtra(
                                    "TEST_EXTRA",
                                    testClass
                                )
                            )
                        }
                    }
                    builder.setNegativeButton("Нет") { _, _ ->
                        startNewTest()
                    }
                    dialog = builder.create()
                    dialog?.show()
                } else {
                    startNewTest()
                }
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Needs a non-empty adapter; otherwise only a toast is shown. The test copies the category's
     * id, guid, short name and theme flag, takes at most 10 questions from getQuestions, and reads
     * the pass percentage from settings.
     */
    private fun startNewTest() {
        if (blockClick) return
        if (questionAdapter != null && questionAdapter!!.itemCount != 0) {
            blockClickable()
            val test = TestClass()
            test.testType = TestType.FAVORITE
            test.categoryId = currentCategory.id
            test.categoryGuid = currentCategory.guid
            test.categoryText = currentCategory.shortName
            test.isThemeExist = currentCategory.isThemeExist
            test.questions = getQuestions()
            test.percentAccept = getPercentSettings(applicationContext)
            test.placesList.add("placeFavoriteStartNewTest")
            startActivity(
                Intent(
                    applicationContext,
                    TestActivity::class.java
                ).putExtra(
                    "TEST_EXTRA",
                    test
                )
            )
        } else {
            Toast.makeText(
                this,
                "Список избранного пуст",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Must be called only when questionAdapter is non-null, as startNewTest ensures. With more
     * than 10 items it takes 10 at random from a shuffled copy; with 10 or fewer it uses the
     * adapter's question list in its current order. For example, 14 favorites give 10 random
     * questions, while 7 give all 7.
     */
    private fun getQuestions(): MutableList<QuestionClass> {
        var items: MutableList<QuestionClass> = if (questionAdapter!!.itemCount > 10) {
            questionAdapter!!.questions.shuffled().take(10).toMutableList()
        } else {
            questionAdapter!!.questions
        }
        /** Выставляем позиции */
        var count = 1
        // Positions are numbered from 1 in list order, so 7 questions get ids 1 to 7.
        for (q in items) {
            q.ids = count
            count++
        }
        return items
    }

    /**
     * Coming back from TestActivity, the document viewer or help clears any leftover block and
     * closes the last dialog, so no stale prompt remains on screen.
     */
    override fun onResume() {
        super.onResume()
        blockClickable(false)
        dialog?.dismiss()
    }

    /**
     * Unregisters both receivers so broadcasts no longer reach this instance, and dismisses the
     * last dialog to avoid leaking its window.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateFontReceiver)
        dialog?.dismiss()
    }
}
