/*
 * Shows the user's stored wrong answers and lets them be re-taken as a test. On create, and on
 * each local "updateErrorList" broadcast, checkErrorList reads the error set from shared
 * preferences and loads the matching questions on a background thread. It drops errors whose
 * stored answer is now correct or no longer resolves, fills the adapter on the UI thread, and then
 * writes the pruned set back. startTest and the resume dialog hand a TestClass to TestActivity,
 * and the blockClick flag stops a second tap from launching twice until onResume or a timed reset
 * clears it. A banner and an interstitial ad load alongside, and the interstitial may show when
 * the screen is left.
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
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_error.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.adapters.ErrorAdapter
import belvarel.vitaly.securitytestsmobilegazprom.classes.ErrorJsonSet
import belvarel.vitaly.securitytestsmobilegazprom.classes.ErrorQuestionClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.QuestionClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.TestClass
import belvarel.vitaly.securitytestsmobilegazprom.enums.HelpEnum
import belvarel.vitaly.securitytestsmobilegazprom.enums.QuestionDialogEnum
import belvarel.vitaly.securitytestsmobilegazprom.enums.TestType
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnBooleanListeners
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnFavoriteClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnQuestionClickListener
import belvarel.vitaly.securitytestsmobilegazprom.services.getErrorTextByNumber
import belvarel.vitaly.securitytestsmobilegazprom.services.getFavoriteQuestionsGuid
import belvarel.vitaly.securitytestsmobilegazprom.services.getLastTextByNumber
import belvarel.vitaly.securitytestsmobilegazprom.services.getLinkById
import belvarel.vitaly.securitytestsmobilegazprom.services.getPercentSettings
import belvarel.vitaly.securitytestsmobilegazprom.services.getQuestionsByGuid
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefBoolean
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefString
import belvarel.vitaly.securitytestsmobilegazprom.services.isAdsTime
import belvarel.vitaly.securitytestsmobilegazprom.services.setFavoriteQuestion
import belvarel.vitaly.securitytestsmobilegazprom.services.setSharedPrefInt
import belvarel.vitaly.securitytestsmobilegazprom.services.setSharedPrefString
import belvarel.vitaly.securitytestsmobilegazprom.widgets.QuestionDialog
import java.util.NoSuchElementException

class ErrorActivity : AppCompatActivity() {

    private lateinit var mInterstitialAd: InterstitialAd
    /**
     * Holds the questions for a new error test, filled only on the UI thread by checkErrorList. It
     * holds the same question objects that the adapter shows, so changes made through one list are
     * seen in the other.
     */
    private var originalQuestionList: MutableList<QuestionClass> = mutableListOf()
    private var questionAdapter: ErrorAdapter? = null
    /**
     * Set by checkSaveTest. It decides whether a tap on the start card first asks about resuming a
     * saved test.
     */
    private var isSaveTestExist = false

    /**
     * The last dialog shown here, kept so onResume and onDestroy can dismiss it. A newer dialog
     * overwrites the reference to an older one.
     */
    private var dialog: AlertDialog? = null

    /**
     * Set before a test screen or question dialog opens, so a repeated tap is ignored. onResume
     * clears it, and so does a delayed post after a question dialog opens.
     */
    private var blockClick = false
    private fun blockClickable(block: Boolean = true) {
        blockClick = block
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_error)

        // The banner stays in its layout state until an ad arrives, and is made visible only on a
        // successful load.
        adViewMyError.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                adViewMyError.visibility = View.VISIBLE
            }
        }
        val adRequest = AdRequest.Builder().build()
        adViewMyError.loadAd(adRequest)

        this.mInterstitialAd = InterstitialAd(this)
        this.mInterstitialAd.adUnitId = getString(R.string.my_error_fullscreen)

        // A closed interstitial cannot be shown again, so each close starts loading a fresh one
        // for the next exit.
        this.mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                requestNewInterstitial()
            }

        }
        requestNewInterstitial()

        // Fullscreen flags are applied only when the fullscreen preference is true; otherwise the
        // window keeps its default flags.
        if (getSharedPrefBoolean(getString(R.string.FULL_SCREEN_PREF), applicationContext)) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        setSupportActionBar(toolBarError)
        // Action bar styling is posted to the toolbar's queue, so it runs after
        // setSupportActionBar has taken effect.
        toolBarError.post {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = "Мои ошибки"
        }

        // Both receivers stay registered until onDestroy unregisters them, so list and font
        // updates also arrive while another screen is on top.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(updateReceiver, IntentFilter("updateErrorList"))

        LocalBroadcastManager.getInstance(this)
            .registerReceiver(updateFontReceiver, IntentFilter("updateFont"))

        // Both checks read shared preferences. checkErrorList returns at once and finishes its
        // work asynchronously, so the list and header appear later.
        errorList.setHasFixedSize(true)
        errorList.layoutManager = LinearLayoutManager(applicationContext)

        checkSaveTest()
        checkErrorList()

        startErrorCard.setOnClickListener {
            // With no saved test the tap goes straight to startTest; otherwise the user chooses
            // between resuming and starting fresh.
            if (isSaveTestExist) {
                if (blockClick) return@setOnClickListener

                val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                builder.setTitle("Возобновить сохраненный тест?")
                builder.setPositiveButton("Да") { _, _ ->
                    if (blockClick) return@setPositiveButton

                    val savedTestJson = getSharedPrefString(
                        getString(R.string.JSON_ERROR_REMASTER_PREF),
                        applicationContext
                    )
                    // A missing saved string does nothing here, and the dialog simply closes;
                    // clicks are blocked only once a test is actually launched.
                    if (savedTestJson != null) {
                        blockClickable()
                        // Favorite marks are refreshed from the current favorites store, because
                        // the saved JSON holds the flags as they were when the test was saved.
                        val restoreTest = Gson().fromJson(savedTestJson, TestClass::class.java)
                        val favorites = getFavoriteQuestionsGuid(applicationContext)
                        for (q in restoreTest.questions) {
                            q.isFavorite = favorites.contains(q.guid)
                        }
                        // The place tags tell the test screen how it was entered: resumed here, or
                        // started fresh in startTest.
                        restoreTest.placesList.add("placeErrorContinueTest")
                        startActivity(
                            Intent(applicationContext, TestActivity::class.java)
                                .putExtra("TEST_EXTRA", restoreTest)
                        )
                    }
                }
                // Choosing not to resume starts a new error test. The saved test is neither read
                // nor cleared here.
                builder.setNegativeButton("Нет") { _, _ ->
                    startTest()
                }

                dialog = builder.create()
                dialog?.show()

            } else {
                startTest()
            }
        }
    }

    private fun requestNewInterstitial() {
        val adRequest = AdRequest.Builder().build()
        mInterstitialAd.loadAd(adRequest)
    }

    private fun showAds() {
        // The interstitial is shown only when an ad has finished loading and isAdsTime allows it;
        // otherwise leaving the screen shows nothing.
        if (mInterstitialAd.isLoaded && this::mInterstitialAd.isInitialized) {
            if (applicationContext.isAdsTime()) {
                mInterstitialAd.show()
            }
        }
    }

    override fun onBackPressed() {
        showAds()
        super.onBackPressed()
    }

    private fun startTest() {
        // The empty check reads the adapter, which exists only after a load has reached the UI
        // thread. Until then, and with zero errors, the user gets the empty-list toast.
        if (blockClick) return

        if (questionAdapter != null && questionAdapter!!.itemCount != 0) {
            blockClickable()
            val test = TestClass().apply {
                this.testType = TestType.ERROR
                // The question list passes through getQuestions, so the test always starts
                // numbered from 1 with no answers chosen.
                this.questions = getQuestions()
                this.percentAccept = applicationContext.getPercentSettings()
                this.placesList.add("placeErrorStartNewTest")
            }
            startActivity(
                Intent(applicationContext, TestActivity::class.java)
                    .putExtra("TEST_EXTRA", test)
            )
        } else {
            val toast = Toast.makeText(this, "Список ошибок пуст", Toast.LENGTH_SHORT)
            toast.show()
        }
    }

    /**
     * Numbers the questions 1, 2, 3 in list order, copies each number into ids, and clears every
     * chosen answer. It changes the shared objects in place and returns the same list, so the rows
     * on screen lose their chosen-answer marks and take the new numbers too.
     */
    private fun getQuestions(): MutableList<QuestionClass> {
        var i = 1
        originalQuestionList.forEach { q ->
            q.num = i++
            q.ids = q.num

            q.answers.forEach { a ->
                a.isUserChoose = false
            }
        }

        return originalQuestionList
    }

    private fun checkErrorList() {
        startLoadInterface()

        // Both lists are emptied before the reload, so a cleared or pruned set never leaves old
        // rows behind.
        originalQuestionList.clear()
        questionAdapter?.clear()
        val errorSetJson = getSharedPrefString(getString(R.string.JSON_ERROR_SET), applicationContext)

        // A missing preference is treated as an empty error set, which leads to the empty-state
        // branch below.
        val errorSet = if (errorSetJson == null) {
            ErrorJsonSet()
        } else {
            Gson().fromJson(errorSetJson, ErrorJsonSet::class.java)
        }

        // With no stored errors, no background work starts and the adapter is left as it was.
        if (errorSet.list.size == 0) {
            errorProgressBar.visibility = View.GONE
            lastErrorText.text = "Последние ошибки:"
            errorList.visibility = View.GONE
            nothingError.visibility = View.VISIBLE
            lastErrorText.visibility = View.VISIBLE
        } else {

            doAsync {
                // The guids are joined with "','" between them: guids a and b give a','b. That
                // string is passed as is to getQuestionsByGuid.
                val guids = errorSet.list.joinToString("','") {
                        q -> q.guid
                }

                val allErrorQuestion = applicationContext.getQuestionsByGuid(guids)

                // Collects errors to remove from storage: those answered correctly, those whose
                // answer id no longer matches exactly one answer, and those whose guid matched no
                // loaded question.
                var deleteError = mutableListOf<ErrorQuestionClass>()
                loop@ for (error in errorSet.list) {
                    for (question in allErrorQuestion) {
                        // Each stored error must match a loaded question by guid. If no question
                        // matches, the error is stale and is dropped after this loop.
                        if (question.guid == error.guid) {  //Находим вопрос

                            // Exactly one answer must carry the stored answer id; zero or several
                            // matches make the error unusable, and it is dropped.
                            val collectionUser = question.answers.filter { a ->
                                a.id == error.userAnswerId
                            }
                            if (collectionUser.size == 1) { //Проверяем, есть ли ответ пользователя
                                for (a in question.answers) {
                                    if (a.id == error.userAnswerId) { //Нашли ответ пользователя
                                        // A stored answer that is now marked true means the error
                                        // no longer stands, so both the error and its question
                                        // leave the list.
                                        if (a.isTrue) {         //Ошибка исправлена, удаляем
                                            deleteError.add(error)
                                            allErrorQuestion.remove(question)
                                            continue@loop
                                        } else { //Так же теперь выбираем ответ пользователя
                                            // Marks the user's earlier wrong choice so the row can
                                            // show it. ids records the error's position in the
                                            // stored list, for the sort below.
                                            a.isUserChoose = true
                                            question.ids = errorSet.list.indexOf(error)
                                            continue@loop
                                        }
                                    }
                                }
                                throw NoSuchElementException("Collection contains no element matching the predicate.")
                            } else {
                                // The question is removed right after the match and continue@loop
                                // leaves the inner loop at once, so the loop does not keep
                                // iterating the list it just changed.
                                deleteError.add(error)
                                allErrorQuestion.remove(question)
                                continue@loop
                            }
                        }
                    }
                    // Reached only when no loaded question has this guid, so the stale error is
                    // queued for deletion.
                    deleteError.add(error)
                }

                // Sorting by stored position, then numbering down from count, gives the earliest
                // stored error the highest number. With three questions at positions 0, 1 and 2,
                // num becomes 3, 2 and 1.
                if (allErrorQuestion.size > 1) {
                    allErrorQuestion.sortBy { q -> q.ids }
                }
                val count = allErrorQuestion.size
                var i = count
                allErrorQuestion.forEach { q ->
                    q.num = i--
                }
                uiThread {
                    // Filled on the UI thread, replacing what an earlier load put there, so two
                    // overlapping loads give no duplicates. startTest reads it once an adapter
                    // exists.
                    originalQuestionList.clear()
                    originalQuestionList.addAll(allErrorQuestion)
                    // The header words come from getLastTextByNumber and getErrorTextByNumber for
                    // the count; for 5 errors the text is their words around "5", ending with a
                    // colon.
                    lastErrorText.text = getLastTextByNumber(count) + " " + count + " " + getErrorTextByNumber(count) + ":"
                    lastErrorText.visibility = View.VISIBLE
                    nothingError.visibility = View.GONE
                    errorProgressBar.visibility = View.GONE

                    // A new adapter is built on each load, replacing any earlier one and the
                    // listeners attached to it.
                    questionAdapter = ErrorAdapter(allErrorQuestion,
                        applicationContext,
                        object : OnQuestionClickListener {
                            override fun onClick(question: QuestionClass) {
                                if (blockClick) return
                                blockClickable()

                                // The note listener updates the row's note flag when the dialog
                                // reports a change, and refreshes the list.
                                val dialog = QuestionDialog.newDialog(question, QuestionDialogEnum.ERROR)
                                dialog.show(supportFragmentManager, "QUESTION_ERROR_DIALOG_TAG")
                                dialog.setOnNoteListeners(object : OnBooleanListeners {
                                    override fun onBooleanEvent(output: Boolean) {
                                        question.isNoteExist = output
                                        questionAdapter!!.notifyDataSetChanged()
                                    }
                                })
                                // Clicks are unblocked after BLOCK_DEFAULT_DELAY milliseconds
                                // whether or not the dialog is still open.
                                Handler().postDelayed({
                                    blockClickable(false)
                                }, resources.getInteger(R.integer.BLOCK_DEFAULT_DELAY).toLong())
                            }
                        })
                    questionAdapter!!.setOnFavoriteClickListener(object: OnFavoriteClickListeners {
                        override fun onClick(actionQuestion: QuestionClass, isFavorite: Boolean) {
                            // The new state is the opposite of the row's current isFavorite. The
                            // row flag and toast change only when setFavoriteQuestion reports
                            // success; otherwise the user sees a save-error toast.
                            if (setFavoriteQuestion(!isFavorite, applicationContext, actionQuestion.guid)) {
                                if (isFavorite) {
                                    val toast = Toast.makeText(this@ErrorActivity, "Вопрос убран из избранного", Toast.LENGTH_SHORT)
                                    toast.show()
                                } else {
                                    val toast = Toast.makeText(this@ErrorActivity, "Вопрос добавлен в избранное", Toast.LENGTH_SHORT)
                                    toast.show()
                                }
                                actionQuestion.isFavorite = !isFavorite
                                questionAdapter!!.notifyDataSetChanged()
                            } else {
                                val toast = Toast.makeText(this@ErrorActivity, "Возникла ошибка при сохранении", Toast.LENGTH_SHORT)
                                toast.show()
                            }
                        }
                    })
                    questionAdapter!!.setOnLinkClickListener(object : OnQuestionClickListener {
                        override fun onClick(actionQuestion: QuestionClass) {
                            if (blockClick) return

                            // A question whose linkId has no link object gets no dialog, and the
                            // tap does nothing.
                            val linkObject = applicationContext.getLinkById(actionQuestion.linkId)
                            if (linkObject != null) {
                                val builder = AlertDialog.Builder(this@ErrorActivity, R.style.AppCompatAlertDialogStyle)
                                builder.setTitle(linkObject.name)
                                builder.setMessage(linkObject.linkName)
                                // The neutral button hands the link URI to whatever app handles
                                // ACTION_VIEW; the positive button only closes the dialog.
                                builder.setNeutralButton("Документ") { _, _ ->
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(linkObject.link)))
                                }
                                builder.setPositiveButton("Ок") { _, _ ->

                                }
                                dialog = builder.create()
                                dialog?.show()
                            }
                        }
                    })

                    errorList.adapter = questionAdapter
                    errorList.visibility = View.VISIBLE

                    //Удаление списка ошибок
                    if (deleteError.size > 0) {
                        // The pruned set is saved after the list is shown. It is re-read from
                        // preferences rather than reusing errorSet, so entries written since the
                        // load began are kept, and only the queued guids are removed.
                        doAsync {
                            val savedErrorSetJson = getSharedPrefString(
                                getString(R.string.JSON_ERROR_SET),
                                applicationContext
                            )
                            val savedErrorSet = if (savedErrorSetJson == null) {
                                ErrorJsonSet()
                            } else {
                                Gson().fromJson(savedErrorSetJson, ErrorJsonSet::class.java)
                            }
                            if (savedErrorSet.list.size > 0) {
                                for (q in deleteError) {
                                    // An entry is removed only if its guid is still present, so an
                                    // error already removed elsewhere is skipped.
                                    if (savedErrorSet.guidExist(q.guid)) {
                                        savedErrorSet.list.remove(savedErrorSet.getItem(q.guid))
                                    }
                                }
                                val updatedJson = Gson().toJson(savedErrorSet)

                                if (applicationContext != null) {
                                    applicationContext.let {
                                        setSharedPrefString(
                                            getString(R.string.JSON_ERROR_SET),
                                            updatedJson,
                                            it
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun startLoadInterface() {
        // The loading state hides the header, empty message and list until checkErrorList shows
        // its result.
        errorProgressBar.visibility = View.VISIBLE
        lastErrorText.visibility = View.GONE
        nothingError.visibility = View.GONE
        errorList.visibility = View.GONE
    }

    private fun checkSaveTest() {
        val savedTestJson = getSharedPrefString(
            getApplicationContext().getString(R.string.JSON_ERROR_REMASTER_PREF), applicationContext
        )
        // Any stored string under the resume key counts as a saved test; its contents are not
        // parsed here.
        if (savedTestJson != null) {
            isSaveTestExist = true
            saveErrorImage.visibility = View.VISIBLE
        } else {
            isSaveTestExist = false
            saveErrorImage.visibility = View.GONE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.error_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                showAds()
                finish()
                true
            }

            R.id.action_clear_error -> {
                // Without an adapter or rows there is nothing to clear, so only a toast is shown.
                if (questionAdapter == null || questionAdapter!!.itemCount == 0) {
                    val toast = Toast.makeText(this, "Список ошибок пуст", Toast.LENGTH_SHORT)
                    toast.show()
                } else {
                    val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    builder.setTitle("Очистить список ошибок?")
                    // Writing null as the error set makes the following checkErrorList read it as
                    // empty and show the empty state.
                    builder.setPositiveButton("Да") { _, _ ->

                        setSharedPrefString(
                            getString(R.string.JSON_ERROR_SET),
                            null,
                            applicationContext
                        )
                        checkErrorList()

                        val toast = Toast.makeText(this, "Список ошибок очищен", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                    builder.setNegativeButton("Нет", null)
                    dialog = builder.create()
                    dialog?.show()
                }
                true
            }

            R.id.action_error_font -> {
                val fontSizes = arrayOf(
                    getString(R.string.small_font),
                    getString(R.string.medium_font),
                    getString(R.string.large_font)
                )

                val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                builder.setTitle("Выберите размер")
                // The three list entries map to stored font sizes 1, 2 and 3 in the order small,
                // medium, large.
                builder.setItems(fontSizes) { _, which ->
                    val size = when (which) {
                        0 -> 1
                        1 -> 2
                        2 -> 3
                        else -> 0
                    }
                    if (which == 0 || which == 1 || which == 2) {
                        setSharedPrefInt(getString(R.string.FONT_PREF), size, applicationContext)
                        questionAdapter?.notifyDataSetChanged()
                        // Setting the adapter again makes the list rebuild its rows, so they pick
                        // up the new font preference.
                        errorList.adapter = questionAdapter
                    }
                }
                dialog = builder.create()
                dialog?.show()
                true
            }

            R.id.action_error_help -> {
                startActivity(
                    Intent(applicationContext, HelpActivity::class.java)
                        .putExtra("HELP_EXTRA", HelpEnum.ERROR)
                )
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Any local "updateErrorList" broadcast re-reads both the saved-test flag and the error list.
     */
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            checkSaveTest()
            checkErrorList()
        }

    }
    /**
     * Reacts to a local "updateFont" broadcast the same way the font menu does.
     */
    private val updateFontReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            questionAdapter?.notifyDataSetChanged()
            errorList.adapter = questionAdapter
        }
    }

    override fun onResume() {
        super.onResume()
        // Coming back to this screen, for example from TestActivity, re-enables clicks and closes
        // the dialog that launched the test.
        blockClickable(false)
        dialog?.dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the receivers added in onCreate, so no broadcasts reach this activity after
        // it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateFontReceiver)
        dialog?.dismiss()
    }
}
