/*
 * Drives the training screen for one category. It loads the current category and stage through
 * storage helpers, then shows progress, the theme breakdown and any resumable saved test, and
 * launches TestActivity with either a fresh TestClass or the saved one decoded from JSON.
 * updateEducate must run before checkSaveTest, because it sets currentStage, which the saved-test
 * check compares against; every refresh path (onCreate, the local broadcast, category change,
 * progress reset) calls them in that order. A shared blockClick flag debounces taps across the
 * card, the buttons and the menu, and is cleared in onResume or after a fixed delay. An
 * interstitial ad is preloaded and shown on leaving when isAdsTime allows.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.gson.Gson

import kotlin.math.roundToInt

import kotlinx.android.synthetic.main.activity_educate.*

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.CategoryClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.TestClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.ThemeClass
import belvarel.vitaly.securitytestsmobilegazprom.enums.HelpEnum
import belvarel.vitaly.securitytestsmobilegazprom.enums.TestType
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnCategoryClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.services.*
import belvarel.vitaly.securitytestsmobilegazprom.widgets.CategoryFilterDialog

class EducateActivity : AppCompatActivity() {

    /**
     * Created in onCreate and reloaded each time it is closed, so a fresh ad is ready for the next
     * exit from the screen.
     */
    private lateinit var mInterstitialAd: InterstitialAd

    /**
     * Set in onCreate before any refresh and replaced when another category is picked from the
     * menu; all lookups use its id or guid.
     */
    private lateinit var currentCategory: CategoryClass

    /**
     * Holds only the most recently created dialog, so onResume and onDestroy can dismiss it.
     */
    private var dialog: AlertDialog? = null

    /**
     * Debounce flag: while it is true, guarded taps return early, so rapid taps cannot launch a
     * second activity or dialog.
     */
    private var blockClick: Boolean = false

    /**
     * Set by checkSaveTest; decides whether tapping the stage card asks to resume a saved test or
     * starts a new one directly.
     */
    private var saveTestExist: Boolean = false

    /**
     * Starts at 1 and is overwritten by updateEducate from stored progress while training is
     * unfinished; it feeds the progress bar, the saved-test match and new tests.
     */
    private var currentStage = 1

    /**
     * Reloads the screen when the local "updateEducateList" action is broadcast, in the same order
     * as onCreate so the stage is current before the saved-test check.
     */
    private val updateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateEducate()
            checkSaveTest()
        }
    }

    /**
     * Called with no argument to lock taps and with false to unlock them.
     */
    private fun blockClickable(block: Boolean = true) {
        blockClick = block
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_educate)
        // The listener requests a new ad whenever the shown one is closed, keeping one loaded for
        // later exits.
        mInterstitialAd = InterstitialAd(this).apply {
            adUnitId = getString(R.string.educate_fullscreen)
            adListener = object : AdListener() {
                override fun onAdClosed() {
                    requestNewInterstitial()
                }
            }
        }
        requestNewInterstitial()
        // When the full-screen preference is on, the window is switched to full screen while an
        // action bar feature is still requested.
        if (getSharedPrefBoolean(getString(R.string.FULL_SCREEN_PREF), applicationContext)) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        // Must come before the info text and refresh calls, since all of them read
        // currentCategory.
        currentCategory = getCurrentCategory(applicationContext)
        setInfoText()
        updateEducate()
        checkSaveTest()
        setSupportActionBar(toolBarEducate)
        // Action bar setup is posted to the toolbar's queue so it runs after setSupportActionBar
        // has taken effect; the !! calls assume an action bar exists by then.
        toolBarEducate.post { ->
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = "Обучение"
        }
        // Registered here and unregistered in onDestroy, so broadcasts are handled only while the
        // activity exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            updateReceiver,
            IntentFilter("updateEducateList")
        )
        // Tints the progress drawable green with SRC_IN, keeping its shape and replacing its
        // color.
        educateProgress.progressDrawable.setColorFilter(
            ContextCompat.getColor(
                applicationContext,
                R.color.greenMainColor
            ), PorterDuff.Mode.SRC_IN
        )
    }

    private fun requestNewInterstitial() {
        val adRequest = AdRequest.Builder().build()
        mInterstitialAd.loadAd(adRequest)
    }

    /**
     * Shows the ad only when it is loaded and the shared isAdsTime check allows it; otherwise
     * leaving goes ahead with no ad.
     */
    private fun showAds() {
        if ((mInterstitialAd.isLoaded) && this::mInterstitialAd.isInitialized)
            if (isAdsTime(applicationContext)) mInterstitialAd.show()
    }

    /**
     * The ad is shown before the default back handling closes the screen.
     */
    override fun onBackPressed() {
        showAds()
        super.onBackPressed()
    }

    /**
     * A saved test counts as resumable only if the category is unfinished and the stored JSON
     * belongs to the current category and to currentStage. Example: a saved test for stage 2 while
     * currentStage is 3 hides the icon and clears saveTestExist.
     */
    private fun checkSaveTest() {
        // Runs first so the helper deals with any older saved-test data before the current
        // preference is read.
        checkOldSaveTest(applicationContext, TestType.EDUCATE)
        if (applicationContext.isEducateFinishByCategoryGuid(currentCategory.guid)) {
            saveEducateImage.visibility = View.GONE
            saveTestExist = false
        } else {
            val saveTest =
                getSharedPrefString(
                    applicationContext.getString(R.string.JSON_EDUCATE_REMASTER_PREF),
                    applicationContext
                )
            if (saveTest != null) {
                val saveTestClass = Gson().fromJson(saveTest, TestClass::class.java)
                if (saveTestClass.categoryGuid == currentCategory.guid && saveTestClass.currentStageNum == currentStage) {
                    saveEducateImage.visibility = View.VISIBLE
                    saveTestExist = true
                } else {
                    saveEducateImage.visibility = View.GONE
                    saveTestExist = false
                }
            } else {
                saveEducateImage.visibility = View.GONE
                saveTestExist = false
            }
        }
    }

    /**
     * Switches the screen between the finished state and the in-progress state, and rebinds the
     * stage card's click listener each time, replacing the previous one.
     */
    private fun updateEducate() {
        if (applicationContext.isEducateFinishByCategoryGuid(currentCategory.guid)) { //пройдено все обучение
            cupCard.visibility = View.VISIBLE
            currentStageText.text = "Начать заново"
            educateLine.visibility = View.GONE
            themeLinearEducate.visibility = View.GONE
            bestStageResult.visibility = View.GONE
            viewQuestion.visibility = View.GONE
            viewEducatePic.setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.svg_again
                )
            )
            progressEducateText.text = "100%"
            educateProgress.progress = 100
            // When training is finished, tapping the card restarts it: stored progress for the
            // category is deleted, the saved test is cleared only if it belongs to this category,
            // and the screen is redrawn from the new stored state.
            currentEducateLayout.setOnClickListener {
                if (blockClick) return@setOnClickListener else blockClickable()
                // Nothing else changes when deletion reports failure; only an error toast is
                // shown.
                if (applicationContext.deleteEducateByCategory(currentCategory.guid)) {
                    val saveTest =
                        getSharedPrefString(
                            applicationContext.getString(R.string.JSON_EDUCATE_REMASTER_PREF),
                            applicationContext
                        )
                    if (saveTest != null) {
                        val saveTestClass = Gson().fromJson(saveTest, TestClass::class.java)
                        if (saveTestClass.categoryGuid == currentCategory.guid) {
                            saveTestStateNull(TestType.EDUCATE, applicationContext)
                        }
                    }
                    updateEducate()
                    checkSaveTest()
                    Toast.makeText(
                        this@EducateActivity,
                        "Прогресс сброшен",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(
                        this@EducateActivity,
                        "Ошибка сброса прогресса обучения",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // The lock is released after BLOCK_DEFAULT_DELAY milliseconds whether the reset
                // succeeded or failed.
                Handler().postDelayed(
                    { blockClickable(false) },
                    resources.getInteger(R.integer.BLOCK_DEFAULT_DELAY).toLong()
                )
            }
        } else { //идет обучение
            cupCard.visibility = View.GONE
            educateLine.visibility = View.VISIBLE
            themeLinearEducate.visibility = View.VISIBLE
            bestStageResult.visibility = View.VISIBLE
            viewQuestion.visibility = View.VISIBLE
            viewEducatePic.setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.svg_educate
                )
            )
            // Read before everything below, because the theme panel, the best result, the progress
            // and the stage label all depend on it.
            currentStage =
                getCurrentStageByCategoryGuid(applicationContext, currentCategory.guid)
            setThemePanel(
                getAllEducateThemesByCategoryIdAndStage(
                    applicationContext,
                    currentCategory.id,
                    currentStage
                )
            )
            val stagePercent =
                getStagePercentByCategoryGuid(
                    applicationContext,
                    currentCategory.guid,
                    currentStage
                )
            // A negative percent means no recorded result for this stage and is shown as a word;
            // otherwise the number and a percent sign appear in bold.
            val bestResultText =
                "Лучший результат: <b>${if (stagePercent < 0) "нет" else "$stagePercent%"}</b>"
            bestStageResult.setTextViewHTML(bestResultText)
            val maxEducateStageNum =
                getMaxEducateStageByCategoryId(applicationContext, currentCategory.id)
            //Получение процента обучения
            if (currentStage < 2) {
                // On stage 1 no stage has been completed yet, so the bar and its text are set to
                // zero.
                progressEducateText.text = "0%"
                educateProgress.progress = 0
            } else {
                // Share of completed stages: (currentStage − 1) divided by one percent of the
                // stage count. Example: stage 3 of 5 gives 2 / 0.05 = 40.0, which becomes 40 on
                // the bar.
                val educateProgressPercent =
                    (currentStage.toDouble() - 1) / (maxEducateStageNum.toDouble() / 100)
                progressEducateText.text = getPercentText(educateProgressPercent)
                educateProgress.progress = educateProgressPercent.roundToInt()
            }
            currentStageText.setTextViewHTML("<b>$currentStage-й этап из $maxEducateStageNum</b>")
            currentEducateLayout.setOnClickListener {
                // With a saved test, a dialog offers to resume it (Yes) or to start a new test
                // (No); without one, a new test starts directly.
                if (saveTestExist) {
                    if (blockClick) return@setOnClickListener
                    val educateDialog = AlertDialog.Builder(
                        this@EducateActivity,
                        R.style.AppCompatAlertDialogStyle
                    )
                    educateDialog.setTitle("Возобновить сохраненный тест?")
                    // Yes re-reads the preference rather than relying on saveTestExist, and locks
                    // and launches only when the JSON is still present.
                    educateDialog.setPositiveButton("Да", { _, _ ->
                        if (blockClick) return@setPositiveButton
                        viewEducatePic.visibility = View.GONE
                        educateEmptyProgress.visibility = View.VISIBLE
                        val saveTest =
                            getSharedPrefString(
                                applicationContext.getString(R.string.JSON_EDUCATE_REMASTER_PREF),
                                applicationContext
                            )
                        if (saveTest != null) {
                            blockClickable()
                            val saveTestClass = Gson().fromJson(saveTest, TestClass::class.java)
                            // Favorite flags are recomputed from the current favorites, so
                            // questions starred or unstarred since saving show their present
                            // state.
                            val favoriteQuestions =
                                applicationContext.getFavoriteQuestionsGuid()
                            for (question in saveTestClass.questions) {
                                question.isFavorite = question.guid in favoriteQuestions
                            }
                            // Tags the resumed test with its launch place in placesList;
                            // startNewTest adds a different tag.
                            saveTestClass.placesList.add("placeEducateContinueTest")
                            this@EducateActivity.startActivity(
                                Intent(applicationContext, TestActivity::class.java).putExtra(
                                    "TEST_EXTRA",
                                    saveTestClass
                                )
                            )
                        }
                    })
                    // No starts a fresh test through startNewTest; the stored saved test is not
                    // touched here.
                    educateDialog.setNegativeButton("Нет", { _, _ ->
                        startNewTest()
                    })
                    dialog = educateDialog.create()
                    dialog?.show()
                } else {
                    startNewTest()
                }
            }

            // Opens the question list for the current stage; the lock stays set until onResume
            // clears it.
            viewQuestionCard.setOnClickListener {
                if (blockClick) return@setOnClickListener else blockClickable()
                this@EducateActivity.startActivity(
                    Intent(applicationContext, QuestionEducateActivity::class.java).putExtra(
                        "STAGE_EXTRA", currentStage
                    )
                )
            }
        }
    }

    /**
     * Builds a new TestClass for the current category and stage, fills its questions from that
     * stage's themes, and passes it to TestActivity. It shows a spinner in place of the picture
     * until onResume restores it.
     */
    private fun startNewTest() {
        if (blockClick) return
        blockClickable()
        viewEducatePic.visibility = View.GONE
        educateEmptyProgress.visibility = View.VISIBLE
        val testClass = TestClass()
        testClass.testType = TestType.EDUCATE
        testClass.currentStageNum = currentStage
        testClass.categoryId = currentCategory.id
        testClass.categoryGuid = currentCategory.guid
        testClass.categoryText = currentCategory.shortName
        testClass.isThemeExist = currentCategory.isThemeExist
        // Questions are chosen from the themes of this category and stage, and from whether the
        // category has themes at all.
        testClass.questions = getEducateQuestionsByCategoryId(
            currentCategory.id,
            testClass.currentStageNum,
            getAllEducateThemesByCategoryIdAndStage(
                applicationContext,
                currentCategory.id,
                testClass.currentStageNum
            ),
            currentCategory.isThemeExist,
            applicationContext
        )
        // The pass threshold comes from the stored difficulty settings.
        testClass.percentAccept = applicationContext.getEducatePercentSettings()
        testClass.placesList.add("placeEducateStartNewTest")
        startActivity(
            Intent(applicationContext, TestActivity::class.java).putExtra(
                "TEST_EXTRA",
                testClass
            )
        )
    }

    /**
     * Rebuilds the theme list: one line per theme with its question count and its share of the
     * total, then a total line. Example: themes with 15 and 45 questions give a total of 60 and
     * shares 15 / 0.6 = 25.0 and 75.0, rounded to two places.
     */
    private fun setThemePanel(themeList: MutableList<ThemeClass>) {
        // Cleared first because the panel is rebuilt on every refresh and would otherwise pile up
        // lines.
        themeLinearEducate.removeAllViews()
        var sumQuestions = 0
        themeList.forEach { theme ->
            sumQuestions += theme.questionNum
        }
        // Sorts the passed list in place by theme num, so the lines appear in theme order.
        if (themeList.size > 1) themeList.sortBy { it.num }
        themeList.forEach { theme ->
            val percent = theme.questionNum.toDouble() / (sumQuestions.toDouble() / 100)
            TextView(applicationContext).apply {
                setParams(applicationContext)
                setTextViewHTML("• $theme, ${theme.questionNum} (${percent.round(2)})")
                themeLinearEducate.addView(this)
            }
        }
        // The summary line takes the word form for the count from getQuestionTextByNumber.
        TextView(applicationContext).apply {
            setParams(applicationContext)
            setTextViewHTML("Всего $sumQuestions ${getQuestionTextByNumber(sumQuestions)}")
            themeLinearEducate.addView(this)
        }
    }

    /**
     * Maps the stored difficulty level to a label: 1 is high, 2 medium, 3 low; any other value
     * shows medium.
     */
    private fun setInfoText() {
        //Сложность
        val complexity = when (getSharedPrefInt(
            getString(R.string.EDUCATE_LEVEL), applicationContext
        )) {
            1 -> "высокая"
            2 -> "средняя"
            3 -> "низкая"
            else -> "средняя"
        }
        val infoText =
            "<b>${currentCategory.shortName}</b>, сложность <b>$complexity</b>"
        topEducateText.setTextViewHTML(infoText)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.educate_menu, menu)
        return true
    }

    /**
     * Handles toolbar actions; each handled item returns true, and unknown ones go to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Up navigation acts like back: an ad may be shown, then the screen finishes.
                showAds()
                finish()
            }
            R.id.action_educate_category -> {
                if (blockClick) return true
                blockClickable()
                // The listener is attached after show. Picking the current category does nothing;
                // otherwise the choice is stored, and the screen reloads in the usual order only
                // when storing succeeds.
                val categoryFilterDialog = CategoryFilterDialog.newDialog()
                categoryFilterDialog.show(supportFragmentManager, "FILTER_CATEGORY_TAG")
                categoryFilterDialog.setOnChooseCategoryClickListeners(object :
                    OnCategoryClickListeners {
                    override fun onClick(categoryObj: CategoryClass) {
                        if (currentCategory.guid == categoryObj.guid) return
                        if (applicationContext.updateSaveCategory(categoryObj.guid)) {
                            currentCategory = getCurrentCategory(applicationContext)
                            setInfoText()
                            updateEducate()
                            checkSaveTest()
                        } else {
                            Toast.makeText(
                                this@EducateActivity,
                                "Ошибка загрузки категории",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                })
                // The lock is released after the delay even while the category dialog is still
                // open.
                Handler().postDelayed(
                    { blockClickable(false) },
                    resources.getInteger(R.integer.BLOCK_DEFAULT_DELAY).toLong()
                )
            }
            R.id.action_educate_level -> {
                val arrayItems =
                    arrayOf("Высокая, ошибки не допускаются", "Средняя, допускается 10% ошибок", "Низкая, допускается 20% ошибок")
                val studyLevelDialog =
                    AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                studyLevelDialog.setTitle("Выберите сложность")
                // List index 0, 1 or 2 is stored as level 1, 2 or 3, matching the mapping in
                // setInfoText; only the header text is refreshed here.
                studyLevelDialog.setItems(arrayItems) { _, which ->
                    when (which) {
                        0 -> {
                            setSharedPrefInt(applicationContext.getString(R.string.EDUCATE_LEVEL), 1, applicationContext)
                            setInfoText()
                        }
                        1 -> {
                            setSharedPrefInt(applicationContext.getString(R.string.EDUCATE_LEVEL), 2, applicationContext)
                            setInfoText()
                        }
                        2 -> {
                            setSharedPrefInt(applicationContext.getString(R.string.EDUCATE_LEVEL), 3, applicationContext)
                            setInfoText()
                        }
                    }
                }
                dialog = studyLevelDialog.create()
                dialog?.show()
            }
            R.id.action_educate_clear -> {
                if (blockClick) return true
                val clearEducateDialog =
                    AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                clearEducateDialog.setTitle("Сбросить прогресс обучения?")
                // The same reset flow as tapping the finished card, run only after the user
                // confirms.
                clearEducateDialog.setPositiveButton("Да", { _, _ ->
                    if (applicationContext.deleteEducateByCategory(currentCategory.guid)) {
                        val saveTest =
                            getSharedPrefString(
                                applicationContext.getString(R.string.JSON_EDUCATE_REMASTER_PREF),
                                applicationContext
                            )
                        if (saveTest != null) {
                            val saveTestClass = Gson().fromJson(saveTest, TestClass::class.java)
                            if (saveTestClass.categoryGuid == currentCategory.guid) {
                                saveTestStateNull(TestType.EDUCATE, applicationContext)
                            }
                        }
                        updateEducate()
                        checkSaveTest()
                        Toast.makeText(
                            this@EducateActivity,
                            "Прогресс сброшен",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(
                            this@EducateActivity,
                            "Ошибка сброса прогресса обучения",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                })
                clearEducateDialog.setNegativeButton("Нет", null)
                dialog = clearEducateDialog.create()
                dialog?.show()
            }
            // Opens the stage screen and locks taps until onResume clears the lock.
            R.id.action_educate_stage -> {
                if (blockClick) return true
                blockClickable()
                this@EducateActivity.startActivity(
                    Intent(
                        applicationContext,
                        StageActivity::class.java
                    )
                )
            }
            // Opens help with the training topic passed as an extra.
            R.id.action_educate_help -> {
                this@EducateActivity.startActivity(
                    Intent(applicationContext, HelpActivity::class.java).putExtra(
                        "HELP_EXTRA",
                        HelpEnum.EDUCATE
                    )
                )
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Unregisters the receiver added in onCreate and dismisses the tracked dialog.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver)
        dialog?.dismiss()
    }

    /**
     * On return from another screen, this clears the lock, closes the tracked dialog, and swaps
     * the spinner back to the picture hidden by startNewTest or by resuming.
     */
    override fun onResume() {
        super.onResume()
        blockClickable(false)
        dialog?.dismiss()
        viewEducatePic.visibility = View.VISIBLE
        educateEmptyProgress.visibility = View.GONE
    }
}
