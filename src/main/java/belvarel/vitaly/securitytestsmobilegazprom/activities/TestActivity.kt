/*
 * Runs one quiz session from a TestClass passed in the intent, from the first question through to
 * the result screen. loadTest builds one numbered tab per question and links it both ways to a
 * ViewPager of TestFragment pages. A Handler loop adds one second per tick until the time is lost.
 * stopTest ends the session when the test is complete, the time is lost or the user cancels: it
 * writes statistics and the stored error list to shared preferences and then opens FinishActivity.
 * The testClass field is the shared state: tabs, the timer, answer callbacks and menu actions all
 * change it, and onPause saves it as JSON while the test is active. If the question list is empty
 * or the saved position is out of range, the quiz views are replaced by a panel that offers to
 * mail a report.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TableLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat.getColor
import androidx.core.content.res.ResourcesCompat.getDrawable
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson

import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.util.Locale

import kotlin.math.roundToInt

import kotlinx.android.synthetic.main.activity_test.*

import org.jetbrains.anko.doAsync

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.ErrorJsonSet
import belvarel.vitaly.securitytestsmobilegazprom.classes.ErrorQuestionClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.StatisticClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.TestClass
import belvarel.vitaly.securitytestsmobilegazprom.enums.HelpEnum
import belvarel.vitaly.securitytestsmobilegazprom.enums.TestType
import belvarel.vitaly.securitytestsmobilegazprom.fragments.TestFragment
import belvarel.vitaly.securitytestsmobilegazprom.services.*
import belvarel.vitaly.securitytestsmobilegazprom.widgets.QuestionDialog

class TestActivity : AppCompatActivity() {
    companion object {
        /**
         * Intent key under which the serialized TestClass is read here and passed on, both to
         * FinishActivity and to a regenerated TestActivity.
         */
        const val TEST_EXTRA = "TEST_EXTRA"
        /**
         * Period of the timer loop in milliseconds; each tick calls upSecond once, so the shown
         * time only stays true while this stays at 1000.
         */
        const val REFRESH_RATE = 1000L
        /**
         * Pause before an automatic advance after an answer, so the tab colour of the answer can
         * be seen before the pager moves.
         */
        const val UPDATE_QUESTION_DELAY = 700L
        /**
         * Request code of the error-panel report; onRequestPermissionsResult maps it back to
         * sendErrorMail.
         */
        const val REQUEST_WRITE_PERMISSION = 101
        /**
         * Request code of the report started from the menu; onRequestPermissionsResult maps it
         * back to sendMenuMail.
         */
        const val REQUEST_WRITE_MAIL_PERMISSION = 102
        /**
         * The floating button stays disabled this long after a tap, so a double tap cannot skip
         * two questions or call stopTest twice.
         */
        const val FLOAT_BUTTON_DELAY = 300L
    }

    /**
     * Menu captured in onCreateOptionsMenu; while it is null, setMenu does nothing.
     */
    private var contentMenu: Menu? = null
    /**
     * Last dialog shown, kept so that onDestroy can dismiss it.
     */
    private var dialog: AlertDialog? = null
    /**
     * Set once the user has chosen to leave through the back dialog, so a pending automatic step
     * in updateQuestion does not call stopTest afterwards.
     */
    private var isBlockFinishActivity = false
    /**
     * Copied from the test at start; setIteratorText uses it to choose the error label in the
     * header.
     */
    private var isErrorExist = false
    /**
     * Value of ERROR_SHOW_PREF read once in onCreate; it picks the header label and the result
     * text of a finished test.
     */
    private var isJustErrorShow = false
    /**
     * Lets updateTimer skip ticks without removing the runnable; set in onPause and when time runs
     * out, and cleared by setTimer.
     */
    private var isTimerStop = false
    private lateinit var mInterstitialAd: InterstitialAd
    private lateinit var testClass: TestClass
    /**
     * Self-reposting tick, kept so it can be removed before another one is posted.
     */
    private var timer: Runnable? = null
    /**
     * Created together with the activity on the main thread, so the timer runnables run on the UI
     * thread.
     */
    private var handler = Handler()
    /**
     * Cleared when the user declines to save on back, so onPause then skips saveTestState.
     */
    private var enableSaveTest = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.test_fullscreen)
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                requestNewInterstitial()
            }
        }
        requestNewInterstitial()
        if (getString(R.string.FULL_SCREEN_PREF).getSharedPrefBoolean(this.applicationContext)) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        // The cast throws if the extra is missing or of another type, so every launch must supply
        // a TestClass under TEST_EXTRA.
        testClass = intent.getSerializableExtra(TEST_EXTRA) as TestClass
        isJustErrorShow = getString(R.string.ERROR_SHOW_PREF).getSharedPrefBoolean(this.applicationContext)
        isErrorExist = testClass.isErrorExist
        this.setSupportActionBar(toolBarTest)
        // Runs after setSupportActionBar above, which the !! calls rely on. An empty category text
        // gets a fixed title; EDUCATE and TICKET show their stage number as subtitle, and other
        // types show the enum tag.
        toolBarTest.post {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = if (testClass.categoryText == "") "Без категории" else testClass.categoryText
            if (testClass.testType == TestType.EDUCATE)
                supportActionBar!!.subtitle = "${testClass.currentStageNum}-й этап обучения"
            else
                if (testClass.testType == TestType.TICKET)
                    supportActionBar!!.subtitle = "Билет ${testClass.currentStageNum}"
                else
                    supportActionBar!!.subtitle = testClass.testType.enumTag
        }
        // Checked before loadTest, because loadTest and the pager index questions by
        // currentListNum.
        if (isTestCrash()) {
            closeInterface()
            return
        }
        loadTest()
    }

    /**
     * True when there is nothing to show or the saved position is past the end; for example, with
     * 20 questions a currentListNum of 20 counts as a crash. onCreate, back, saving, the menu and
     * the timer all check it first.
     */
    private fun isTestCrash(): Boolean {
        if (testClass.questions.isEmpty() || testClass.currentListNum >= testClass.questions.size)
            return true
        return false
    }

    /**
     * Hides every quiz view and shows the bug panel. Its send card goes through requestPermission
     * to sendErrorMail, which then closes the screen; its back card only closes it.
     */
    private fun closeInterface() {
        testTab.visibility = View.GONE
        topTestPanel.visibility = View.GONE
        testLine.visibility = View.GONE
        testPager.visibility = View.GONE
        testFloatButton.hide()
        bugScroll.visibility = View.VISIBLE
        sendErrorCard.setOnClickListener {
            requestPermission()
        }
        backErrorCard.setOnClickListener {
            finish()
        }
    }

    /**
     * Called at start and again after each close, so a loaded ad is ready for the next showAds.
     */
    private fun requestNewInterstitial() {
        val adRequest = AdRequest.Builder().build()
        mInterstitialAd.loadAd(adRequest)
    }

    /**
     * Shows the interstitial only if one has loaded and isAdsTime allows it; otherwise it does
     * nothing.
     */
    private fun showAds() {
        if (mInterstitialAd.isLoaded && this::mInterstitialAd.isInitialized) {
            if (isAdsTime(applicationContext))
                mInterstitialAd.show()
        }
    }

    /**
     * Tab positions and pager pages both come from questionsCount, so tab i always stands for page
     * i and questions[i]. Every tab starts in the disabled colours; setTabPanel then recolours the
     * ones already answered in a restored test.
     */
    private fun loadTest() {
        @Suppress("DEPRECATION")
        testTab.removeAllTabs()
        for (item in 1..testClass.questionsCount) {
            @Suppress("DEPRECATION")
            val customTabView = LayoutInflater.from(this).inflate(R.layout.test_tab, null, false)
            customTabView.findViewById<View>(R.id.tabTextView).run {
                (this as TextView).text = item.toString()
                customTabView.setBackgroundColor(getColor(resources, R.color.disableTestColor, null))
                this.setTextColor(getColor(resources, R.color.blackTestTextColor, null))
                this.layoutParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT)
            }
            @Suppress("DEPRECATION")
            testTab.addTab(testTab.newTab().setCustomView(customTabView))
        }
        // The page count comes from questionsCount while getItem indexes questions, so the two
        // must agree.
        testPager.adapter = QuestionPagerAdapter(supportFragmentManager, testClass.questionsCount)
        // The two listeners keep the pager and the tabs in step both ways: a swipe selects the
        // tab, and a tab tap moves the pager.
        testPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(testTab))
        testTab.addOnTabSelectedListener(onTabSelectedListener(testPager))
        // Restores the page where a saved test stopped.
        testPager.currentItem = testClass.currentListNum
        // A complete test ends here through stopTest; otherwise the pager jumps to
        // nextQuestionPosition. The button is enabled again after FLOAT_BUTTON_DELAY.
        testFloatButton.setOnClickListener { view ->
            view.isEnabled = false
            if (testClass.isTestComplete)
                stopTest()
            else {
                testPager.currentItem = testClass.nextQuestionPosition
            }
            Handler().postDelayed({
                view.isEnabled = true
            }, FLOAT_BUTTON_DELAY)
        }
        // TIMER_HIDE_PREF hides the time only while the test runs; a finished test always shows
        // it.
        if (getString(R.string.TIMER_HIDE_PREF).getSharedPrefBoolean(applicationContext) && isActiveTest()) {
            timeTestText.visibility = View.GONE
        } else {
            timeTestText.visibility = View.VISIBLE
        }
        // Result line of a finished test, chosen in this order: a cancelled test, then EXAM pass
        // or fail, then justErrorResult when only errors are shown, then a percent pass with zero
        // errors, a percent pass with errors, and a fail. A note for lost time and the error count
        // follow. For example, a passed percent test with 2 errors gives the good label followed
        // by ", 2 " and the word from getErrorTextByNumber(2).
        if (!isActiveTest()) {
            finishTestText.visibility = View.VISIBLE
            val countError = testClass.errorCount
            val testResultString = (if (testClass.isTestCancel)
                "ПРЕРВАНО"
            else {
                when (testClass.testType) {
                    TestType.EXAM -> {
                        if (testClass.isAcceptExamTest)
                            "СДАНО"
                        else
                            "НЕ СДАНО"
                    }
                    else -> {
                        if (isJustErrorShow) {
                            testClass.justErrorResult
                        } else
                            if (testClass.isAcceptPercentTest)
                                if (countError == 0)
                                    "ОТЛИЧНО"
                                else
                                    "ХОРОШО"
                            else
                                "ПЛОХО"
                    }
                }
            }) + "${if (testClass.isTimeLost) ", время вышло" else ""}${if (countError == 0) ", ошибок нет" else ", $countError ${getErrorTextByNumber(countError)}"}"

            finishTestText.text = testResultString
        } else {
            finishTestText.visibility = View.GONE
        }
        // These refresh the header, the tab colours and the floating button for the state just
        // loaded.
        setIteratorText()
        setTabPanel()
        setFloatButton()
    }

    private fun requestPermission() {
        // The storage permission is asked only where it still grants access (Android 6 to 9); later
        // versions give no access through it, so there the mail goes at once.
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.M..Build.VERSION_CODES.P) {
            // The answer arrives in onRequestPermissionsResult under REQUEST_WRITE_PERMISSION.
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_WRITE_PERMISSION)
        } else {
            sendErrorMail()
        }
    }

    /**
     * Each request code resumes its own mail path, and only when the permission was granted; after
     * a denial nothing happens and the screen stays as it was.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An interrupted request comes back with empty results
        if (grantResults.isEmpty())
            return
        if (requestCode == REQUEST_WRITE_PERMISSION && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            sendErrorMail()
        if (requestCode == REQUEST_WRITE_MAIL_PERMISSION && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            sendMenuMail()
    }

    /**
     * Same version check as requestPermission, but under REQUEST_WRITE_MAIL_PERMISSION, so a grant
     * leads to sendMenuMail.
     */
    private fun requestMailPermission() {
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.M..Build.VERSION_CODES.P) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_WRITE_MAIL_PERMISSION)
        } else {
            sendMenuMail()
        }
    }

    /**
     * Sends the test dump as a single attachment, passing the uri through even when
     * generateTestMail returned null. isQuestionEmpty keeps currentQuestion out of the subject,
     * since in the crash state there may be no current question.
     */
    private fun sendErrorMail() {
        sendMail(false, generateTestMail(), null, true)
        finish()
    }

    /**
     * Yes sends the screenshot and the dump together, each added only if it was written; No sends
     * the dump alone; Cancel does nothing.
     */
    private fun sendMenuMail() {
        val alertDialogBuilder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
        alertDialogBuilder.setTitle("Добавить скриншот текущего экрана?")
        alertDialogBuilder.setPositiveButton("Да") { _, _ ->
            val array = ArrayList<Uri>()
            val testScreenshot = generateScreenshotMail()
            if (testScreenshot != null)
                array.add(testScreenshot)
            val testFile = generateTestMail()
            if (testFile != null)
                array.add(testFile)
            sendMail(true, null, array)
        }
        alertDialogBuilder.setNegativeButton("Нет") { _, _ ->
            sendMail(false, generateTestMail(), null)
        }
        alertDialogBuilder.setNeutralButton("Отмена") { _, _ -> }
        dialog = alertDialogBuilder.create()
        dialog?.show()
    }

    /**
     * Builds the header from currentNum and questionsCount; for example 3 and 20 give "Вопрос 3 из
     * 20". The error label is used only when reviewing a finished test in error-only mode and the
     * test has errors.
     */
    private fun setIteratorText() {
        val stringBuilder = StringBuilder()
        val isErrorReview = isJustErrorShow && !isActiveTest()
        if (isErrorReview && isErrorExist)
            stringBuilder.append("Ошибка")
        else
            stringBuilder.append("Вопрос")
        stringBuilder.append(" ")
        stringBuilder.append(testClass.currentNum)
        stringBuilder.append(" из ")
        stringBuilder.append(testClass.questionsCount)
        testIterationText.text = stringBuilder.toString()
        // The theme line is hidden when the name is null or the literal placeholder "THEME".
        if (testClass.currentQuestion.themeTestName == null || testClass.currentQuestion.themeTestName == "THEME") {
            themeTestText.visibility = View.GONE
        } else {
            themeTestText.text = testClass.currentQuestion.themeTestName
            themeTestText.visibility = View.VISIBLE
        }
    }

    /**
     * Uses listPosition as the tab index, so each question's listPosition must equal its index in
     * questions.
     */
    private fun setTabPanel() {
        testClass.questions.filter { it.isQuestionComplete }.forEach { setChooseTab(it.listPosition) }
    }

    /**
     * For an answered question in a running non-ERROR test with RESULT_SHOW_PREF off, a neutral
     * colour hides whether it was right; otherwise it gets the true or false colour. An unanswered
     * question goes back to the disabled look. questions[position] throws on a bad index, while a
     * missing tab or view is skipped through the safe calls.
     */
    private fun setChooseTab(position: Int) {
        testClass.questions[position].run {
            val tab = testTab.getTabAt(position)
            val tabView = tab?.customView
            val tabText: TextView? = tabView?.findViewById(R.id.tabTextView)
            if (isQuestionComplete) {
                if (!getString(R.string.RESULT_SHOW_PREF).getSharedPrefBoolean(applicationContext) &&
                    !isErrorTestType() && isActiveTest()
                ) {
                    tabView?.setBackgroundColor(getColor(resources, R.color.chooseTestColor, null))
                } else {
                    if (this.isQuestionTrueUserAnswer) {
                        tabView?.setBackgroundColor(getColor(resources, R.color.trueTestColor, null))
                    } else {
                        tabView?.setBackgroundColor(getColor(resources, R.color.falseTestColor, null))
                    }
                }
                tabText?.setTextColor(getColor(resources, R.color.colorWhite, null))
            } else {
                tabView?.setBackgroundColor(getColor(resources, R.color.disableTestColor, null))
                tabText?.setTextColor(getColor(resources, R.color.blackTestTextColor, null))
            }
        }
    }

    /**
     * Leaves exactly the matching answer marked as chosen and clears the others; an answerId that
     * matches no answer clears them all. first throws if no question has questionId.
     */
    fun setUserAnswer(questionId: Int, answerId: Int) {
        testClass.questions.first { it.id == questionId }.run {
            this.answers.forEach { it.isUserChoose = it.id == answerId }
        }
    }

    /**
     * Recolours the answered tab first. With AUTOPATH_PREF on, the delayed block acts only if the
     * user is still on the answered page when it runs, so paging away within UPDATE_QUESTION_DELAY
     * cancels the automatic finish or advance. When the answered page is not the current one, only
     * the button is refreshed.
     */
    fun updateQuestion(position: Int) {
        setChooseTab(position)
        if (getString(R.string.AUTOPATH_PREF).getSharedPrefBoolean(applicationContext)) {
            if (position != testClass.currentListNum) {
                setFloatButton()
            }
            Handler().postDelayed({
                if (position == testClass.currentListNum) {
                    if (testClass.isTestComplete) {
                        if (!isBlockFinishActivity)
                            stopTest()
                    } else {
                        testPager.currentItem = testClass.nextQuestionPosition
                    }
                }
            }, UPDATE_QUESTION_DELAY)
        } else
            setFloatButton()
    }

    /**
     * Decides the button state: hidden for a finished test, a finish icon once every question is
     * answered, a next icon once the current question is answered, and hidden otherwise.
     */
    private fun setFloatButton() {
        if (!isActiveTest()) {
            floatDraw(false)
        } else {
            if (testClass.isTestComplete) {
                floatDraw(true, true)
            } else if (testClass.isCurrentQuestionComplete) {
                floatDraw(true)
            } else {
                floatDraw(false)
            }
        }
    }

    /**
     * The icon is set before the visibility, so it is already in place when the button appears.
     */
    private fun floatDraw(isShow: Boolean, isFinish: Boolean = false) {
        if (isFinish)
            testFloatButton.setImageDrawable(getDrawable(resources, R.drawable.svg_finish, null))
        else
            testFloatButton.setImageDrawable(getDrawable(resources, R.drawable.svg_next, null))
        if (isShow) {
            testFloatButton.hide()
            testFloatButton.show()
        } else {
            testFloatButton.hide()
        }
    }

    /**
     * When ERROR_SHOW_PREF is on, originalQuestions replaces the current list before the hand-off;
     * if originalQuestions is null, the list is passed on as it is.
     */
    private fun showResultActivity() {
        if (getString(R.string.ERROR_SHOW_PREF).getSharedPrefBoolean(applicationContext)) {
            testClass.originalQuestions?.let {
                testClass.questions.clear()
                testClass.questions.addAll(it)
            }
        }
        startActivity(Intent(applicationContext, FinishActivity::class.java).putExtra(TEST_EXTRA, testClass))
        finish()
    }

    /**
     * The isActiveTest guard makes this run at most once per session, since isTestActive is
     * cleared at once. The steps are: statistics (skipped on cancel), the error-list update in the
     * background, clearing the saved state, broadcasts, opening FinishActivity, an ad for ERROR
     * tests, then finish.
     */
    private fun stopTest(isCancel: Boolean = false) {
        if (!isActiveTest())
            return

        testClass.isTestActive = false
        if (!isCancel)
            when (testClass.testType) {
                TestType.EXAM -> {
                    // Adds one attempt, and one pass if the exam was passed, to the stored totals,
                    // or to 0 and 0 when none are stored; for example 4 attempts with 3 passes
                    // plus a pass gives 5 and 4. headDif is the old percent minus the new one, so
                    // it is negative when the rate went up.
                    val statisticHead = getCategoryStatisticHead(applicationContext, testClass.categoryGuid) ?: StatisticClass(0, 0)
                    val newStatistic = statisticHead + StatisticClass(1, if (testClass.isAcceptExamTest) 1 else 0)
                    if (!saveCategoryStatistic(applicationContext, newStatistic, testClass.categoryGuid))
                        Toast.makeText(this, "Ошибка сохранения общей статистики", Toast.LENGTH_SHORT).show()
                    val headDif = statisticHead.getStatisticPercent()
                        .minus(newStatistic.getStatisticPercent())
                    testClass.testExamStatistic = newStatistic

                    // dbThemeStatisticPercent is the combined percent of all stored themes before
                    // this exam is counted.
                    val statistics = getCategoryThemesStatistic(applicationContext, testClass.categoryGuid)
                    val dbThemeStatisticPercent = StatisticClass(
                        statistics.asSequence().map { it.second }.sumBy { it.count },
                        statistics.asSequence().map { it.second }.sumBy { it.accept }
                    ).getStatisticPercent()
                    val statisticsList = ArrayList<Pair<String, StatisticClass>>()
                    // Keyed by the theme guid, the THEME_GUID the statistics screen matches
                    val themeSet = testClass.questions.asSequence().map { it.themeGuid }.toSet()
                    // Each theme adds this exam's question count and correct count to its stored
                    // totals; for example, a theme with 3 questions here, 2 of them right, and
                    // stored 10 and 7 becomes 13 and 9.
                    themeSet.forEach { theme ->
                        val count = testClass.questions.asSequence().filter { it.themeGuid == theme }.count() +
                                statistics.asSequence().filter { it.first == theme }.map { it.second }.sumBy { it.count }
                        val acceptCount = testClass.questions.asSequence().filter { it.themeGuid == theme && it.isQuestionTrueUserAnswer }.count() +
                                statistics.asSequence().filter { it.first == theme }.map { it.second }.sumBy { it.accept }
                        statisticsList.add(theme to StatisticClass(count, acceptCount))
                    }
                    // Themes stored earlier but absent from this test keep their old statistic
                    statistics.filter { stat -> !statisticsList.map { it.first }.contains(stat.first) }
                        .forEach { statisticsList.add(it) }
                    // Totals over the merged list; questionDif is again the old percent minus the
                    // new one, and both results go into testClass for FinishActivity.
                    val newThemeStatistic = StatisticClass(
                        statisticsList.asSequence().map { it.second }.sumBy { it.count },
                        statisticsList.asSequence().map { it.second }.sumBy { it.accept }
                    )
                    val newThemeStatisticPercent = newThemeStatistic.getStatisticPercent()
                    if (!saveCategoryThemeStatistic(applicationContext, statisticsList, testClass.categoryGuid))
                        Toast.makeText(this, "Ошибка сохранения статистики верных ответов", Toast.LENGTH_SHORT).show()
                    val questionDif = dbThemeStatisticPercent.minus(newThemeStatisticPercent)
                    testClass.errorExamStatistic = newThemeStatistic
                    testClass.changesExamPair = headDif to questionDif
                }
                // The best stage percent is saved only when it improves, rounded; for example a
                // stored 80 and a percentTrue of 85.4 saves 85. A stage moves forward only when
                // the test passes, the education is not yet finished and this test was the stored
                // current stage. At the category's last stage the education is marked finished;
                // otherwise the next stage is stored, and the matching flag tells FinishActivity
                // which case happened.
                TestType.EDUCATE -> {
                    val isEducateFinish = isEducateFinishByCategoryGuid(applicationContext, testClass.categoryGuid)
                    val stageNum = getCurrentStageByCategoryGuid(applicationContext, testClass.categoryGuid)
                    val stageProgressPercent = getStagePercentByCategoryGuid(applicationContext, testClass.categoryGuid, testClass.currentStageNum)
                    if (stageProgressPercent < testClass.percentTrue)
                        savePercentEducateStage(applicationContext, testClass.categoryGuid, testClass.currentStageNum, testClass.percentTrue.roundToInt())
                    if (testClass.isAcceptPercentTest && !isEducateFinish) {
                        val maxStageInCategory = getMaxEducateStageByCategoryId(applicationContext, testClass.categoryId)
                        if (testClass.currentStageNum == stageNum) {
                            if (testClass.currentStageNum == maxStageInCategory) {
                                saveFinishEducate(applicationContext, testClass.categoryGuid)
                                testClass.currentTestEndEducate = true
                            } else {
                                saveCurrentEducateStage(applicationContext, testClass.categoryGuid, testClass.currentStageNum + 1)
                                testClass.currentTestProgressEducate = true
                            }
                        }
                    }
                }
                // Tickets keep only the best percent per stage and have no stage progress.
                TestType.TICKET -> {
                    val stageProgressPercent = getStagePercentByCategoryGuid(applicationContext, testClass.categoryGuid, testClass.currentStageNum)
                    if (stageProgressPercent < testClass.percentTrue)
                        savePercentEducateStage(applicationContext, testClass.categoryGuid, testClass.currentStageNum, testClass.percentTrue.roundToInt())
                }
            }
        else
            testClass.isTestCancel = true

        // The stored error set is kept in the background. An ERROR test removes every question it
        // answered correctly. Other tests put each wrong answer at the front with the chosen
        // answer id, after removing any older entry for the same guid, so each guid appears once
        // and the newest come first.
        if (isErrorTestType()) {
            doAsync {
                val errorSetString = applicationContext.getString(R.string.JSON_ERROR_SET).getSharedPrefString(applicationContext)
                val errorSetClass = if (errorSetString == null) ErrorJsonSet() else Gson().fromJson(errorSetString, ErrorJsonSet::class.java)
                // An empty set has nothing to remove, so it is not written back.
                if (errorSetClass.list.size > 0) {
                    testClass.questions.filter { it.isQuestionTrueUserAnswer }.forEach {
                        if (errorSetClass.guidExist(it.guid))
                            errorSetClass.list.remove(errorSetClass.getItem(it.guid))
                    }
                    val jsonString = Gson().toJson(errorSetClass)
                    if (applicationContext != null)
                        applicationContext.getString(R.string.JSON_ERROR_SET).setSharedPrefString(jsonString, applicationContext)
                }
                // For ERROR tests the broadcast is sent only after the save, so listeners see the
                // shortened list; other types broadcast later on the main path.
                updateBroadcast()
            }
        } else {
            doAsync {
                if (testClass.errorCount > 0) {
                    val errorSetString = applicationContext.getString(R.string.JSON_ERROR_SET).getSharedPrefString(applicationContext)
                    val errorSetClass = if (errorSetString == null) ErrorJsonSet() else Gson().fromJson(errorSetString, ErrorJsonSet::class.java)
                    testClass.questions.filter { it.isQuestionFalseUserAnswer }.forEach {
                        if (errorSetClass.guidExist(it.guid))
                            errorSetClass.list.remove(errorSetClass.getItem(it.guid))
                        // Stores the id of the chosen answer; first throws if no answer of that
                        // question is marked as chosen.
                        errorSetClass.list.add(0, ErrorQuestionClass(it.guid, it.answers.first { question -> question.isUserChoose }.id))
                    }
                    // Entries are added at index 0, so the trim from the end drops the oldest.
                    resizeErrorSet(errorSetClass)
                    val jsonString = Gson().toJson(errorSetClass)
                    if (applicationContext != null)
                        applicationContext.getString(R.string.JSON_ERROR_SET).setSharedPrefString(jsonString, applicationContext)
                }
            }
        }

        // Clears the saved in-progress state of this type, so a finished test is not offered for
        // resuming.
        testClass.testType.saveTestStateNull(applicationContext)

        if (!isErrorTestType())
            updateBroadcast()

        startActivity(Intent(applicationContext, FinishActivity::class.java).putExtra(TEST_EXTRA, testClass))

        if (isErrorTestType())
            showAds()
        finish()
    }

    /**
     * The limit comes from ERROR_SET_COUNT_PREF, with a stored -1 taken as 50. For example, with a
     * limit of 50 and 53 entries, three entries are removed from the end; a list within the limit
     * is left alone.
     */
    private fun resizeErrorSet(errorJsonSet: ErrorJsonSet) {
        var countError = getString(R.string.ERROR_SET_COUNT_PREF).getSharedPrefInt(applicationContext)
        if (countError == -1)
            countError = 50
        if (countError < errorJsonSet.list.size)
            do {
                errorJsonSet.list.removeAt(errorJsonSet.list.size - 1)
            } while (countError < errorJsonSet.list.size)
    }

    /**
     * Notifies the screen of this test's type and, when the test was started from another type,
     * that one as well.
     */
    private fun updateBroadcast() {
        if (testClass.originTestType != TestType.NONE && testClass.originTestType != testClass.testType) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(testClass.originTestType.enumBroadcast))
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(testClass.testType.enumBroadcast))
    }

    fun isActiveTest(): Boolean {
        return testClass.isTestActive
    }

    fun isErrorTestType(): Boolean {
        return testClass.testType == TestType.ERROR
    }

    fun getTestGuid(): String {
        return testClass.guid
    }

    /**
     * Shows the current time at once unless it is hidden during a running test. The old tick is
     * removed first, so repeated onResume calls never run two loops; a finished test gets no new
     * loop.
     */
    private fun setTimer() {
        if (!getString(R.string.TIMER_HIDE_PREF).getSharedPrefBoolean(applicationContext) || !isActiveTest())
            timeTestText.text = testClass.getTimerString()
        timer?.let { handler.removeCallbacks(it) }
        if (!isActiveTest())
            return
        // The runnable posts itself again after each tick, which keeps the loop going until it is
        // removed in onPause or a later setTimer.
        timer = Runnable {
            updateTimer()
            handler.postDelayed(timer, REFRESH_RATE)
        }
        handler.post(timer)
        isTimerStop = false
    }

    /**
     * Counts a second only while the test runs and is not paused. On lost time, isTimerStop is set
     * before stopTest, so no later tick counts another second or calls stopTest again.
     */
    private fun updateTimer() {
        if (isActiveTest() && !isTimerStop) {
            testClass.upSecond()
            if (!getString(R.string.TIMER_HIDE_PREF).getSharedPrefBoolean(applicationContext))
                timeTestText.text = testClass.getTimerString()
            if (testClass.isTimeLost) {
                isTimerStop = true
                stopTest()
            }
        }
    }

    /**
     * Moves the pager to the tab and stores a 1-based number, so position 4 becomes currentNum 5;
     * the button is refreshed only in a running test.
     */
    private fun onTabSelectedListener(pager: ViewPager): TabLayout.OnTabSelectedListener {
        return object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                pager.currentItem = tab.position
                testClass.currentNum = pager.currentItem + 1
                setMenu()
                setIteratorText()
                if (isActiveTest())
                    setFloatButton()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        }
    }

    /**
     * The favourite item shows the current question's state; the finish and card items are visible
     * only after the test, and the cancel item only during it.
     */
    private fun setMenu() {
        contentMenu?.findItem(R.id.action_favorite_test)
            ?.apply {
                if (testClass.currentQuestion.isFavorite) {
                    this.icon = ContextCompat.getDrawable(applicationContext, R.drawable.svg_favorite_enable)
                    this.title = "Убрать из избранного"
                } else {
                    this.icon = ContextCompat.getDrawable(applicationContext, R.drawable.svg_favorite_disable)
                    this.title = "Добавить в избранное"
                }
            }
        contentMenu?.findItem(R.id.action_finish_test)
            ?.apply {
                this.isVisible = !isActiveTest()
            }
        contentMenu?.findItem(R.id.action_cancel_test)
            ?.apply {
                this.isVisible = isActiveTest()
            }
        contentMenu?.findItem(R.id.action_card_test)
            ?.apply {
                this.isVisible = !isActiveTest()
            }
    }

    /**
     * For a finished test in error-only mode, the full list is restored first, so the new test is
     * built from all questions. Each type adds its own place marker before its creator runs. Types
     * without a creator, or a creator returning null, leave the user on this screen.
     */
    private fun generateNewTest() {
        if (!isActiveTest()) {
            if (getString(R.string.ERROR_SHOW_PREF).getSharedPrefBoolean(applicationContext)) {
                testClass.originalQuestions?.let {
                    testClass.questions.clear()
                    testClass.questions.addAll(it)
                }
            }
        }
        val newTest = when (testClass.testType) {
            TestType.EXAM -> {
                testClass.placesList.add("placeExamAgainTest")
                createNewExamTest(testClass, applicationContext)
            }
            TestType.EDUCATE -> {
                testClass.placesList.add("placeEducateAgainTest")
                createEducateTest(testClass, applicationContext)
            }
            TestType.THEME -> {
                testClass.placesList.add("placeThemeAgainTest")
                createThemeTest(testClass, applicationContext)
            }
            TestType.FAVORITE -> {
                testClass.placesList.add("placeFavoriteAgainTest")
                createFavoriteTest(testClass, applicationContext)
            }
            TestType.ERROR -> {
                testClass.placesList.add("placeErrorAgainTest")
                createErrorWorkTest(testClass, applicationContext, true)
            }
            TestType.MARATHON -> {
                testClass.placesList.add("placeMarathonAgainTest")
                createMarathonTest(testClass, applicationContext)
            }
            TestType.TICKET -> {
                testClass.placesList.add("placeTicketAgainTest")
                createTicketTest(testClass, applicationContext)
            }
            else -> {
                null
            }
        }
        if (newTest != null) {
            startActivity(Intent(applicationContext, TestActivity::class.java).putExtra(TEST_EXTRA, newTest))
            Toast.makeText(this, "Тест сформирован заново", Toast.LENGTH_SHORT).show()
            showAds()
            finish()
        }
    }

    /**
     * Draws the window's root view through its drawing cache into a JPEG at quality 100,
     * overwriting the same file on each call. The returned uri uses the packageName + ".provider"
     * authority. Only IOException is caught, and it gives null.
     */
    private fun generateScreenshotMail(): Uri? {
        return try {
            val directory = File(Environment.getExternalStorageDirectory(), "STM/EmailAttachments")
            if (!directory.exists())
                directory.mkdirs()
            val file = File(directory, "email_send_screenshot.jpg")
            val viewRoot = window.decorView.rootView
            viewRoot.isDrawingCacheEnabled = true
            val bitmap = Bitmap.createBitmap(viewRoot.drawingCache)
            viewRoot.isDrawingCacheEnabled = false
            val fos = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
            fos.close()
            FileProvider.getUriForFile(applicationContext, applicationContext.packageName + ".provider", file)
        } catch (e: IOException) {
            Log.e("TISOHRANA", e.toString())
            null
        }
    }

    /**
     * Writes three lines to one file that is overwritten on each call: the testClass JSON, the
     * settings as name and value pairs in JSON, and logList as JSON when it is not empty. An
     * IOException gives null.
     */
    private fun generateTestMail(): Uri? {
        return try {
            val testJson = Gson().toJson(testClass)

            val directory = File(Environment.getExternalStorageDirectory(), "STM/EmailAttachments")
            if (!directory.exists())
                directory.mkdirs()

            val file = File(directory, "email_send_attachment.txt")
            val writer = FileWriter(file)
            writer.append(testJson)
            writer.appendln()
            val settingsList = ArrayList<Pair<String, String>>()
            settingsList.add("OLD_CATEGORY_PREF" to getString(R.string.OLD_CATEGORY_PREF).getSharedPrefBooleanInvertDefault(this.applicationContext).toString())
            settingsList.add("SHUFFLE_PREF" to getString(R.string.SHUFFLE_PREF).getSharedPrefBoolean(this.applicationContext).toString())
            settingsList.add("AUTOPATH_PREF" to getString(R.string.AUTOPATH_PREF).getSharedPrefBoolean(this.applicationContext).toString())
            settingsList.add("RESULT_SHOW_PREF" to getString(R.string.RESULT_SHOW_PREF).getSharedPrefBoolean(this.applicationContext).toString())
            settingsList.add("CHOOSE_BLOCK_PREF" to getString(R.string.CHOOSE_BLOCK_PREF).getSharedPrefBoolean(this.applicationContext).toString())
            settingsList.add("ERROR_SHOW_PREF" to getString(R.string.ERROR_SHOW_PREF).getSharedPrefBoolean(this.applicationContext).toString())
            settingsList.add("CHANGE_QUESTION_PREF" to getString(R.string.CHANGE_QUESTION_PREF).getSharedPrefBoolean(this.applicationContext).toString())
            settingsList.add("HIDE_ACCEPT_PREF" to getString(R.string.HIDE_ACCEPT_PREF).getSharedPrefBoolean(this.applicationContext).toString())
            settingsList.add("TIMER_MINUTE_PREF" to getString(R.string.TIMER_MINUTE_PREF).getSharedPrefInt(this.applicationContext).toString())
            settingsList.add("PERCENT_ACCEPT_PREF" to getString(R.string.PERCENT_ACCEPT_PREF).getSharedPrefInt(this.applicationContext).toString())
            settingsList.add("ERROR_SET_COUNT_PREF" to getString(R.string.ERROR_SET_COUNT_PREF).getSharedPrefInt(this.applicationContext).toString())
            settingsList.add("FULL_SCREEN_PREF" to getString(R.string.FULL_SCREEN_PREF).getSharedPrefBoolean(this.applicationContext).toString())
            settingsList.add("ANIMATE_TEST_PREF" to getString(R.string.ANIMATE_TEST_PREF).getSharedPrefBooleanInvertDefault(this.applicationContext).toString())
            settingsList.add("COLOR_LIGHT_PREF" to getString(R.string.COLOR_LIGHT_PREF).getSharedPrefBoolean(this.applicationContext).toString())
            settingsList.add("TIMER_HIDE_PREF" to getString(R.string.TIMER_HIDE_PREF).getSharedPrefBoolean(this.applicationContext).toString())
            settingsList.add("EXAM_STATISTIC_PREF" to getString(R.string.EXAM_STATISTIC_PREF).getSharedPrefBooleanInvertDefault(this.applicationContext).toString())
            settingsList.add("FONT_PREF" to getString(R.string.FONT_PREF).getSharedPrefInt(this.applicationContext).toString())
            settingsList.add("TICKET_SIZE_PREF" to getString(R.string.TICKET_SIZE_PREF).getSharedPrefInt(this.applicationContext).toString())
            val settingsJson = Gson().toJson(settingsList)
            writer.append(settingsJson)
            writer.appendln()
            if (!logList.isNullOrEmpty())
                writer.append(Gson().toJson(logList))
            writer.flush()
            writer.close()

            FileProvider.getUriForFile(applicationContext, applicationContext.packageName + ".provider", file)
        } catch (e: IOException) {
            Log.e("TISOHRANA", e.toString())
            null
        }
    }

    /**
     * Multiple mode puts the uri list under EXTRA_STREAM with ACTION_SEND_MULTIPLE; single mode
     * uses ACTION_SEND with one uri. The read grant lets the chosen mail app open FileProvider
     * uris, and the subject carries the current question guid unless isQuestionEmpty.
     */
    private fun sendMail(isMultiple: Boolean, uri: Uri?, uris: ArrayList<Uri>?, isQuestionEmpty: Boolean = false) {
        val intent = Intent(if (isMultiple) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND)
        intent.type = "message/rfc822"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@feedback.example"))
        val subjectText = String.format(
            Locale.getDefault(), if (isQuestionEmpty)
                "Ошибка, ${getString(R.string.app_name)} 2.2, отчёт об ошибке"
            else
                "Ошибка, ${getString(R.string.app_name)} 2.2, вопрос ${testClass.currentQuestion.guid}"

        )
        intent.putExtra(Intent.EXTRA_SUBJECT, subjectText)
        intent.putExtra(Intent.EXTRA_TEXT, "")
        if (isMultiple) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, uri)
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        this.startActivity(Intent.createChooser(intent, "Отправить email..."))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The toolbar arrow goes through onBackPressed, so the save dialog applies to it
                // as well.
                onBackPressed()
                true
            }
            R.id.action_again_test -> {
                generateNewTest()
                true
            }
            R.id.action_cancel_test -> {
                stopTest(true)
                true
            }
            R.id.action_error_test -> {
                requestMailPermission()
                true
            }
            R.id.action_font_test -> {
                val fontItems = arrayOf(
                    getString(R.string.small_font),
                    getString(R.string.medium_font),
                    getString(R.string.large_font)
                )
                val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                alertDialogBuilder.setTitle("Выберите размер")
                // List positions 0, 1 and 2 are stored as font sizes 1, 2 and 3, and the broadcast
                // tells the pages to read the new size.
                alertDialogBuilder.setItems(fontItems) { _, which ->
                    when (which) {
                        0 -> {
                            getString(R.string.FONT_PREF).setSharedPrefInt(1, applicationContext)
                            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("updateFragmentFont"))
                        }
                        1 -> {
                            getString(R.string.FONT_PREF).setSharedPrefInt(2, applicationContext)
                            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("updateFragmentFont"))
                        }
                        2 -> {
                            getString(R.string.FONT_PREF).setSharedPrefInt(3, applicationContext)
                            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("updateFragmentFont"))
                        }
                    }
                }
                dialog = alertDialogBuilder.create()
                dialog?.show()
                true
            }
            R.id.action_card_test -> {
                // A categoryId of 0 looks the question up by guid alone; otherwise by guid within
                // the category.
                QuestionDialog.newDialog(
                    if (testClass.categoryId == 0) getQuestionByGuid(applicationContext, testClass.currentQuestion.guid)
                    else getQuestionByGuidAndCategoryId(applicationContext, testClass.currentQuestion.guid, testClass.categoryId)
                ).show(supportFragmentManager, "TEST_DIALOG_TAG")
                true
            }
            R.id.action_favorite_test -> {
                testClass.currentQuestion.let { currentQuestion ->
                    val newFavoriteState = !currentQuestion.isFavorite
                    // The flag and the menu change only after setFavoriteQuestion reports success,
                    // so the view never shows a state that was not stored.
                    if (setFavoriteQuestion(newFavoriteState, applicationContext, currentQuestion.guid)) {
                        currentQuestion.isFavorite = !currentQuestion.isFavorite
                        setMenu()
                        if (currentQuestion.isFavorite)
                            Toast.makeText(this, "Вопрос добавлен в избранное", Toast.LENGTH_SHORT).show()
                        else
                            Toast.makeText(this, "Вопрос убран из избранного", Toast.LENGTH_SHORT).show()
                    }
                }
                true
            }
            R.id.action_finish_test -> {
                showResultActivity()
                true
            }
            R.id.action_help_test -> {
                startActivity(Intent(applicationContext, HelpActivity::class.java).putExtra("HELP_EXTRA", HelpEnum.TEST))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * While the test runs, Yes leaves with enableSaveTest still on, so onPause saves the progress;
     * No clears the stored state and turns saving off first; the neutral button keeps the test
     * going. A finished test broadcasts and goes back at once.
     */
    override fun onBackPressed() {
        if (isTestCrash()) {
            finish()
            return
        }
        if (testClass.isTestActive) {
            val alertDialogBuilder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
            alertDialogBuilder.setTitle("Сохранить прогресс данного теста?")
            alertDialogBuilder.setPositiveButton("Да") { _, _ ->
                isBlockFinishActivity = true
                showAds()
                finish()
            }
            alertDialogBuilder.setNegativeButton("Нет") { _, _ ->
                isBlockFinishActivity = true
                enableSaveTest = false
                testClass.testType.saveTestStateNull(applicationContext)
                updateBroadcast()
                showAds()
                finish()
            }
            alertDialogBuilder.setNeutralButton("Продолжить") { _, _ -> }
            dialog = alertDialogBuilder.create()
            dialog?.show() ?: super.onBackPressed()
        } else {
            updateBroadcast()
            showAds()
            super.onBackPressed()
        }
    }

    /**
     * Stops the tick before saving, so the saved time no longer changes; saving is skipped after
     * the user declined it on back.
     */
    override fun onPause() {
        super.onPause()
        isTimerStop = true
        timer?.let { handler.removeCallbacks(it) }
        if (enableSaveTest && isActiveTest())
            saveTestState()
    }

    /**
     * Serializes the test in the background under the key of its type's enumJson. The broadcast is
     * in finally, so listening screens refresh even when the save fails.
     */
    private fun saveTestState() {
        if (isTestCrash()) {
            return
        }
        doAsync {
            try {
                val jsonString = Gson().toJson(testClass)
                val testType = testClass.testType
                if (applicationContext != null)
                    applicationContext.getString(testType.enumJson).setSharedPrefString(jsonString, applicationContext)
            } catch (e: Exception) {
                Log.e("TISOHRANA", "Ошибка сохранения состояния теста")
            } finally {
                updateBroadcast()
            }
        }
    }

    /**
     * In the crash state no items are inflated and contentMenu stays null, so setMenu does
     * nothing.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (isTestCrash())
            return true
        menuInflater.inflate(R.menu.test_menu, menu)
        contentMenu = menu
        setMenu()
        return true
    }

    override fun onResume() {
        super.onResume()
        // The shared reference is set on each resume and cleared on destroy, unless a newer screen
        // holds it, so it points only to a live activity.
        testActivityReference = this
        if (!isTestCrash())
            // Restarts the tick loop that onPause removed.
            setTimer()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (testActivityReference === this) testActivityReference = null
        // Dismisses the last dialog, so none outlives the activity.
        dialog?.dismiss()
    }

    /**
     * Builds each page on demand from questions by position; with
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches the resumed state.
     */
    private inner class QuestionPagerAdapter(fm: FragmentManager, private val pageCount: Int) :
        FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getItem(position: Int): Fragment {
            return TestFragment.newFragment(testClass.questions[position])
        }

        override fun getCount(): Int {
            return pageCount
        }
    }
}
