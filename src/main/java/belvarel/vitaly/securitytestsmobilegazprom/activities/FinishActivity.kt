/*
 * Shows the results screen for a finished test, read from a serialized TestClass passed under
 * TEST_EXTRA. onCreate loads the ads, sets up the toolbar and calls setResultActivity.
 * setResultActivity fills a coloured verdict banner and statistic rows, then wires the cards that
 * review questions, work on errors, start a new test of the same type or continue education. Each
 * of those cards launches TestActivity with a TestClass under the same extra and then finishes
 * this screen. All navigation listeners share the blockClick flag so that only the first tap acts.
 * The banner ad appears once it loads, and the interstitial is reloaded after every close so that
 * showAds can find one ready.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import kotlin.math.roundToInt
import kotlinx.android.synthetic.main.activity_finish.*
import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.TestClass
import belvarel.vitaly.securitytestsmobilegazprom.enums.HelpEnum
import belvarel.vitaly.securitytestsmobilegazprom.enums.TestType
import belvarel.vitaly.securitytestsmobilegazprom.services.createEducateTest
import belvarel.vitaly.securitytestsmobilegazprom.services.createErrorWorkTest
import belvarel.vitaly.securitytestsmobilegazprom.services.createFavoriteTest
import belvarel.vitaly.securitytestsmobilegazprom.services.createMarathonTest
import belvarel.vitaly.securitytestsmobilegazprom.services.createNewExamTest
import belvarel.vitaly.securitytestsmobilegazprom.services.createTicketTest
import belvarel.vitaly.securitytestsmobilegazprom.services.createThemeTest
import belvarel.vitaly.securitytestsmobilegazprom.services.getErrorTextByNumber
import belvarel.vitaly.securitytestsmobilegazprom.services.getSecondToTimeString
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefBoolean
import belvarel.vitaly.securitytestsmobilegazprom.services.getStatisticPercent
import belvarel.vitaly.securitytestsmobilegazprom.services.isAdsTime
import belvarel.vitaly.securitytestsmobilegazprom.services.round
import belvarel.vitaly.securitytestsmobilegazprom.services.setParams
import belvarel.vitaly.securitytestsmobilegazprom.services.setTextViewHTML
import belvarel.vitaly.securitytestsmobilegazprom.services.getCurrentStageByCategoryGuid
import belvarel.vitaly.securitytestsmobilegazprom.services.isEducateFinishByCategoryGuid

/**
 * Every panel and click handler reads testClass, and the handlers also change it (placesList,
 * questions, currentNum) before passing it on.
 */
class FinishActivity : AppCompatActivity() {

    /**
     * Created in onCreate. A fresh ad is requested at start and again after each close, so a later
     * showAds call can find one loaded.
     */
    private lateinit var mInterstitialAd: InterstitialAd
    /**
     * Set in onCreate from the launching intent. It must be set before setResultActivity or the
     * toolbar callback touch it.
     */
    private lateinit var testClass: TestClass

    /**
     * Shared guard for every navigation listener. The first accepted tap sets it, and onResume
     * clears it, as does newTestCard when no follow-up test can be built.
     */
    private var blockClick = false
    /**
     * The default is true, so a call with no arguments locks further taps.
     */
    private fun blockClickable(block: Boolean = true) {
        blockClick = block
    }


    companion object {
        /**
         * The same key is used to receive the test here and to hand a test to TestActivity.
         */
        const val TEST_EXTRA = "TEST_EXTRA"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_finish)

        // The banner is made visible only after an ad has actually loaded.
        adViewFinish.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                adViewFinish.visibility = View.VISIBLE
            }
        }
        adViewFinish.loadAd(AdRequest.Builder().build())

        //full screen
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.finish_fullscreen)
        // Requesting a new ad on close keeps the next showAds call from finding nothing loaded.
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                requestNewInterstitial()
            }
        }
        requestNewInterstitial()

        // The full-screen preference from shared preferences decides whether the window hides the
        // status bar.
        if (getSharedPrefBoolean(getString(R.string.FULL_SCREEN_PREF), applicationContext)) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        // The cast requires the launcher to have put a TestClass under TEST_EXTRA. A missing extra
        // makes this line throw.
        testClass = intent.getSerializableExtra(TEST_EXTRA) as TestClass

        setSupportActionBar(toolBarFinish)
        // An empty categoryText falls back to a fixed title. The subtitle gives the stage number
        // for EDUCATE, the ticket number for TICKET and enumTag for every other type.
        toolBarFinish.post {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = if (testClass.categoryText == "") "Без категории" else testClass.categoryText
            if (testClass.testType == TestType.EDUCATE) supportActionBar!!.subtitle = "${testClass.currentStageNum}-й этап обучения"
            else if (testClass.testType == TestType.TICKET) supportActionBar!!.subtitle = "Билет ${testClass.currentStageNum}"
            else supportActionBar!!.subtitle = testClass.testType.enumTag
        }

        // All result views and card listeners are configured in this one call.
        setResultActivity()
    }

    private fun requestNewInterstitial() {
        val adRequest: AdRequest = AdRequest.Builder().build()
        mInterstitialAd.loadAd(adRequest)
    }

    /**
     * The ad is shown only when one has loaded and isAdsTime also allows it. Otherwise nothing
     * happens and navigation goes on without an ad.
     */
    private fun showAds() {
        if (mInterstitialAd.isLoaded && this::mInterstitialAd.isInitialized) {
            if (isAdsTime(applicationContext)) {
                mInterstitialAd.show()
            }
        }
    }


    /**
     * Builds the error summary, picks the banner by cancel state and test type, fills the
     * statistic panels and then attaches the card listeners.
     */
    private fun setResultActivity() {

        val errorCount = testClass.errorCount

        // Small and large percentages are kept from rounding into misleading values. For example,
        // 1 error at 0.4% shows "<1" instead of "0", and 99.6% shows "99" unless every question
        // was wrong. Otherwise the value is rounded, so 33.3 gives "33".
        val resultError = if (testClass.percentError < 1 && errorCount > 0) "<1" else {
            if (testClass.percentError > 99 && testClass.percentError < 100 && testClass.errorCount != testClass.questionsCount) "99"
            else testClass.percentError.roundToInt().toString()
        }

        //Ошибки только
        val isJustErrorShow = getSharedPrefBoolean(getString(R.string.ERROR_SHOW_PREF), applicationContext)

        // The count is followed by the word form chosen by getErrorTextByNumber. If time ran out,
        // that text replaces everything, and the percentage is appended only when errors exist.
        // For example, 3 errors at 30% give the count, the word and "(30%)".
        var resultErrorText = ""
        if (errorCount == 0) resultErrorText = "Ошибок нет"
        else resultErrorText = "$errorCount ${getErrorTextByNumber(errorCount)}"

        if (testClass.isTimeLost) resultErrorText = "Время вышло"
        else resultErrorText += if (testClass.errorCount > 0) " ($resultError%)" else ""

        this.resultErrorText.text = resultErrorText
        // With no errors, the error-work card is hidden and the review card offers all questions.
        // Otherwise it offers the errors.
        if (errorCount == 0) {
            errorWorkCardBack.visibility = View.GONE
            viewQuestionText.text = "Просмотр вопросов"
        } else {
            errorWorkCardBack.visibility = View.VISIBLE
            viewQuestionText.text = "Просмотр ошибок"
        }

        // A cancelled test overrides every type-specific verdict and shows only the general
        // statistics.
        if (testClass.isTestCancel) {
            resultPanel.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.finishCancelColor, null))
            resultText.text = "ПРЕРВАНО"
            setStatisticPanel()
        } else {
            // EXAM is judged by allowed error count (isAcceptExamTest) and adds the exam history
            // rows. EDUCATE and every other type are judged by isAcceptPercentTest, and EDUCATE
            // also gets the stage panel.
            when (testClass.testType) {
                TestType.EXAM -> {
                    setAcceptErrorPanel(testClass.isAcceptExamTest)
                    setStatisticPanel()
                    setExamStatisticPanel()
                }
                TestType.EDUCATE -> {
                    setAcceptPercentPanel(testClass.isAcceptPercentTest, errorCount)
                    setStatisticPanel()
                    setEducatePanel()
                }
                else -> {
                    setAcceptPercentPanel(testClass.isAcceptPercentTest, errorCount)
                    setStatisticPanel()
                }
            }
        }


        viewQuestionCard.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                if (blockClick) return
                blockClickable()

                // The label is derived from isAcceptPercentTest for every test type, exam
                // included, using the same wording as setAcceptPercentPanel.
                if (testClass.isAcceptPercentTest) {
                    testClass.justErrorResult = if (errorCount == 0) "ОТЛИЧНО" else "ХОРОШО"
                } else {
                    testClass.justErrorResult = "ПЛОХО"
                }

                //Если просмотр только ошибки
                if (isJustErrorShow && errorCount > 0) {
                    testClass.originalQuestions = arrayListOf()
                    testClass.originalQuestions?.addAll(testClass.questions)

                    testClass.questions = testClass.questions.filter {
                        it.isQuestionFalseUserAnswer
                    }.toMutableList()

                    var pos = 1
                    testClass.questions.forEach {
                        it.ids = pos++
                    }
                }

                // Review always starts from the first question of the (possibly filtered) list.
                testClass.currentNum = 1
                startActivity(
                    Intent(applicationContext, TestActivity::class.java)
                        .putExtra(TEST_EXTRA, testClass)
                )
                // Finishing here removes the results screen from the back stack, so Back from the
                // test does not return to it.
                finish()
            }
        })
        errorWorkCard.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                if (blockClick) return
                blockClickable()

                // The builder is called with false here, while the repeat path for ERROR tests
                // calls it with true.
                val testErrorWork = createErrorWorkTest(testClass, applicationContext, false)
                testClass.placesList.add("placeErrorFinishTest")
                startActivity(
                    Intent(applicationContext, TestActivity::class.java)
                        .putExtra(TEST_EXTRA, testErrorWork)
                )
                finish()
            }
        })

        newTestCard.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                if (blockClick) return
                blockClickable()

                // tc stays null if a builder returns null or no branch matches. The tap lock is
                // then released so the user can try again.
                var tc: TestClass? = null

                when (testClass.testType) {
                    TestType.ERROR -> {
                        tc = createErrorWorkTest(testClass, applicationContext, true)
                        testClass.placesList.add("placeErrorAgainFinishTest")
                    }

                    TestType.FAVORITE -> {
                        tc = createFavoriteTest(testClass, applicationContext)
                        testClass.placesList.add("placeFavoriteFinishTest")
                    }

                    TestType.MARATHON -> {
                        tc = createMarathonTest(testClass, applicationContext)
                        testClass.placesList.add("placeMarathonFinishTest")
                    }

                    TestType.THEME -> {
                        tc = createThemeTest(testClass, applicationContext)
                        testClass.placesList.add("placeThemeFinishTest")
                    }

                    TestType.EDUCATE -> {
                        tc = createEducateTest(testClass, applicationContext)
                        testClass.placesList.add("placeEducateFinishTest")
                    }

                    TestType.TICKET -> {
                        tc = createTicketTest(testClass, applicationContext)
                        testClass.placesList.add("placeTicketFinishTest")
                    }

                    TestType.EXAM -> {
                        tc = createNewExamTest(testClass, applicationContext)
                        testClass.placesList.add("placeExamFinishTest")
                    }

                }

                if (tc != null) {
                    startActivity(
                        Intent(applicationContext, TestActivity::class.java)
                            .putExtra(TEST_EXTRA, tc)
                    )
                    // The interstitial, if available, is shown after the next test has been
                    // started.
                    showAds()
                    finish()
                } else blockClickable(false)
            }
        })

    }

    /**
     * For a category not yet finished, a passed test with currentTestProgressEducate shows the
     * next-stage card and a passed-stage message. A failed test hides both, and a pass without
     * progress leaves their visibility as it was. For a finished category, the next card is hidden
     * and a congratulation appears when currentTestEndEducate is set.
     */
    private fun setEducatePanel() {

        if (!isEducateFinishByCategoryGuid(applicationContext, testClass.categoryGuid)) {
            if (testClass.isAcceptPercentTest) {
                if (testClass.currentTestProgressEducate) {
                    nextLevelEducate.visibility = View.VISIBLE
                    nextCard.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {

                            if (blockClick) return
                            blockClickable()

                            // The stage is read from stored progress at tap time rather than from
                            // testClass.currentStageNum.
                            val stage = getCurrentStageByCategoryGuid(applicationContext, testClass.categoryGuid)
                            val testEducate = createEducateTest(testClass, applicationContext, stage)
                            testClass.placesList.add("placeEducateContinueFinishTest")
                            startActivity(
                                Intent(applicationContext, TestActivity::class.java)
                                    .putExtra(TEST_EXTRA, testEducate)
                            )
                            showAds()
                            finish()
                        }
                    })
                    educateAcceptText.visibility = View.VISIBLE
                    educateAcceptText.text = "${testClass.currentStageNum}-й этап обучения пройден"
                }
            } else {
                nextLevelEducate.visibility = View.GONE
                educateAcceptText.visibility = View.GONE
            }
        } else {
            nextLevelEducate.visibility = View.GONE
            if (testClass.currentTestEndEducate) {
                educateAcceptText.visibility = View.VISIBLE
                educateAcceptText.text = "Обучение пройдено, поздравляем!"
            }
        }
    }

    /**
     * Green banner on pass, with wording that depends on whether any error was made. Red banner on
     * fail.
     */
    private fun setAcceptPercentPanel(isAccept: Boolean, errorCount: Int) {
        if (isAccept) {
            resultPanel.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.finishGreenColor, null))
            resultText.text = if (errorCount == 0) "ОТЛИЧНО" else "ХОРОШО"
        } else {
            resultPanel.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.finishRedColor, null))
            resultText.text = "ПЛОХО"
        }
    }

    /**
     * The exam verdict depends only on the passed flag, not on the error count.
     */
    private fun setAcceptErrorPanel(isAccept: Boolean) {
        if (isAccept) {
            resultPanel.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.finishGreenColor, null))
            resultText.text = "СДАНО"
        } else {
            resultPanel.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.finishRedColor, null))
            resultText.text = "НЕ СДАНО"
        }
    }

    /**
     * Adds two rows, tests passed and correct answers, using the first and second values of
     * changesExamPair respectively. For a value of -2.5 the row gets an up arrow and a green
     * "+2.5". For 1.2 it gets a down arrow and a red "-1.2". For 0 there is neither an arrow nor a
     * suffix.
     */
    private fun setExamStatisticPanel() {
        finishExamText.visibility = View.VISIBLE
        finishExamCard.visibility = View.VISIBLE

        // a negative change is shown as an improvement
        val signedChangesAccept = testClass.changesExamPair.first
        val changesAcceptPlus = signedChangesAccept < 0
        var changesAccept = signedChangesAccept.toDouble()
        if (signedChangesAccept < 0) changesAccept *= -1

        val tvAccept = TextView(applicationContext)
        if (changesAccept != 0.0) {
            tvAccept.setCompoundDrawablesWithIntrinsicBounds(
                null, null,
                ResourcesCompat.getDrawable(resources, if (changesAcceptPlus) R.drawable.svg_up else R.drawable.svg_down, null),
                null
            )
            // compoundDrawablePadding is measured in pixels, so this is a fixed 4 px regardless of
            // screen density.
            tvAccept.compoundDrawablePadding = 4
        }
        tvAccept.setParams(applicationContext, true)
        val acceptChangeColor = if (changesAcceptPlus) "#81c784" else "#e57373"
        tvAccept.setTextViewHTML("Успешных тестов: <b>${testClass.testExamStatistic.accept} из ${testClass.testExamStatistic.count} (${round(testClass.testExamStatistic.getStatisticPercent(), 2)})</b>" +
                "${if (changesAccept == 0.0) "" else " <font color='$acceptChangeColor'>${if (changesAcceptPlus) "+" else "-"}${round(changesAccept, 2)}</font>"}")
        finishExamStatisticPanel.addView(tvAccept)

        val signedChangesError = testClass.changesExamPair.second
        val changesErrorPlus = signedChangesError < 0
        var changesError = signedChangesError.toDouble()
        if (signedChangesError < 0) changesError *= -1

        val tvError = TextView(applicationContext)
        if (changesError != 0.0) {
            tvError.setCompoundDrawablesWithIntrinsicBounds(
                null, null,
                ResourcesCompat.getDrawable(resources, if (changesErrorPlus) R.drawable.svg_up else R.drawable.svg_down, null),
                null
            )
            tvError.compoundDrawablePadding = 4
        }
        tvError.setParams(applicationContext, true)
        val errorChangeColor = if (changesErrorPlus) "#81c784" else "#e57373"
        tvError.setTextViewHTML("Верных ответов: <b>${testClass.errorExamStatistic.accept} из ${testClass.errorExamStatistic.count} (${round(testClass.errorExamStatistic.getStatisticPercent(), 2)})</b>" +
                "${if (changesError == 0.0) "" else " <font color='$errorChangeColor'>${if (changesErrorPlus) "+" else "-"}${round(changesError, 2)}</font>"}")
        finishExamStatisticPanel.addView(tvError)

    }

    /**
     * Each call appends new rows to finishStatisticPanel, so every branch of setResultActivity
     * calls it exactly once to avoid duplicate rows.
     */
    private fun setStatisticPanel() {
        val tvTime = TextView(applicationContext)
        tvTime.setParams(applicationContext)
        tvTime.setTextViewHTML("Время теста: <b>${testClass.getTimerString(true)}</b>")
        finishStatisticPanel.addView(tvTime)

        val tvQuestions = TextView(applicationContext)
        tvQuestions.setParams(applicationContext)
        tvQuestions.setTextViewHTML("Всего вопросов: <b>${testClass.questionsCount}</b>")
        finishStatisticPanel.addView(tvQuestions)

        val tvTrue = TextView(applicationContext)
        tvTrue.setParams(applicationContext)
        tvTrue.setTextViewHTML("Верных ответов: <b>${testClass.trueCount} (${round(testClass.percentTrue, 2)})</b>")
        finishStatisticPanel.addView(tvTrue)

        val tvFalse = TextView(applicationContext)
        tvFalse.setParams(applicationContext)
        tvFalse.setTextViewHTML("Ошибок: <b>${testClass.errorCount} (${round(testClass.percentError, 2)})</b>")
        finishStatisticPanel.addView(tvFalse)

        // The unanswered row appears only when some questions were left without an answer.
        if (testClass.emptyCount > 0) {
            val tvEmpty = TextView(applicationContext)
            tvEmpty.setParams(applicationContext)
            tvEmpty.setTextViewHTML("Вопросов без ответа: <b>${testClass.emptyCount} (${round(testClass.percentEmpty, 2)})</b>")
            finishStatisticPanel.addView(tvEmpty)
        }

        // The guard avoids dividing by zero. For example, 95 seconds over 10 completed questions
        // gives 9.5, which rounds to 10 before formatting. Averages under one second show a fixed
        // "less than" text.
        if (testClass.questionsCompleteCount > 0) {
            val tvAverage = TextView(applicationContext)
            tvAverage.setParams(applicationContext)
            val average = (testClass.second.toDouble() / testClass.questionsCompleteCount)
            tvAverage.setTextViewHTML("Среднее время на ответ: <b>${if (average < 1) "меньше 1 cек." else "≈${average.roundToInt().getSecondToTimeString()}"}</b>")
            finishStatisticPanel.addView(tvAverage)
        }

        val tvAccept = TextView(applicationContext)
        tvAccept.setParams(applicationContext)
        // Describes the pass rule. EXAM shows its allowed error count, ERROR tests allow none, and
        // other types show percentAccept truncated to a whole percent, so 10.0 becomes "10%".
        val resultError = when (testClass.testType) {
            TestType.EXAM -> {
                if (testClass.errorAccept == 0) "Ошибки не допускаются" else "Допускается <b>${testClass.errorAccept}</b> ${testClass.errorAccept.getErrorTextByNumber()}"
            }
            TestType.ERROR -> "Ошибки не допускаются"
            else -> {
                if (testClass.percentAccept == 0.0) "Ошибки не допускаются" else "Допускается <b>${testClass.percentAccept.toInt()}%</b> ошибок"
            }
        }
        tvAccept.setTextViewHTML(resultError)
        finishStatisticPanel.addView(tvAccept)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.finish_menu, menu)
        return true
    }

    /**
     * Help opens HelpActivity with HelpEnum.FINISH under "HELP_EXTRA". The toolbar's home arrow
     * goes through onBackPressed, so it shows an ad just like the Back key.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_help_finish -> {
                startActivity(
                    Intent(applicationContext, HelpActivity::class.java)
                        .putExtra("HELP_EXTRA", HelpEnum.FINISH)
                )
            }
            android.R.id.home -> {
                onBackPressed()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * An interstitial may be shown as the results screen closes.
     */
    override fun onBackPressed() {
        showAds()
        finish()
        super.onBackPressed()
    }

    /**
     * Unlocks taps when the screen comes back to the foreground, for example after returning from
     * HelpActivity.
     */
    override fun onResume() {
        super.onResume()
        blockClickable(false)
    }
}
