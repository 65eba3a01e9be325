/*
 * Shows the themes picked for the current category, lets the user change the category or the theme
 * selection, and opens TestActivity with either a new theme test or a resumed saved one. onCreate
 * loads the category first, then the header text, the theme selection and the saved-test flag,
 * since each of these reads currentCategory. The selection lives in themeList and is saved to
 * shared preferences as "categoryGuid~themeGuid~…" each time setThemePanel redraws it. blockClick
 * is shared by the start button and the menu items to ignore repeat taps while a test launch or a
 * dialog is pending.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import android.annotation.SuppressLint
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
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_theme.*

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.CategoryClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.TestClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.ThemeClass
import belvarel.vitaly.securitytestsmobilegazprom.enums.HelpEnum
import belvarel.vitaly.securitytestsmobilegazprom.enums.TestType
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnCategoryClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.services.checkOldSaveTest
import belvarel.vitaly.securitytestsmobilegazprom.services.getAllThemesByCategoryId
import belvarel.vitaly.securitytestsmobilegazprom.services.getCurrentCategory
import belvarel.vitaly.securitytestsmobilegazprom.services.getFavoriteQuestionsGuid
import belvarel.vitaly.securitytestsmobilegazprom.services.getPercentSettings
import belvarel.vitaly.securitytestsmobilegazprom.services.getQuestionTextByNumber
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefBoolean
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefString
import belvarel.vitaly.securitytestsmobilegazprom.services.getCategoryNamesWithThemes
import belvarel.vitaly.securitytestsmobilegazprom.services.getThemeQuestionsByCategoryId
import belvarel.vitaly.securitytestsmobilegazprom.services.round
import belvarel.vitaly.securitytestsmobilegazprom.services.setSharedPrefString
import belvarel.vitaly.securitytestsmobilegazprom.services.setParams
import belvarel.vitaly.securitytestsmobilegazprom.services.setTextViewHTML
import belvarel.vitaly.securitytestsmobilegazprom.services.updateSaveCategory
import belvarel.vitaly.securitytestsmobilegazprom.widgets.CategoryFilterDialog

class ThemeActivity : AppCompatActivity() {
    private lateinit var currentCategory: CategoryClass
    /**
     * The themes currently selected for the test. setStartTheme replaces this with a new list
     * object, so code should reach it through the property each time rather than keep a reference
     * to it.
     */
    var themeList = mutableListOf<ThemeClass>()
    /**
     * Set only by checkSaveTest; decides whether tapping start first asks to resume the saved
     * test.
     */
    var saveTestExist = false
    /**
     * Re-reads the saved-test state when a local "updateThemeList" broadcast arrives. It is
     * registered in onCreate and unregistered in onDestroy.
     */
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            checkSaveTest()
        }
    }
    var dialog: AlertDialog? = null
    /**
     * Set to true before a test launch or a menu dialog. It is cleared in onResume, or by a
     * delayed runnable after the menu dialogs open.
     */
    var blockClick = false
    private fun blockClickable(block: Boolean = true) {
        blockClick = block
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_theme)
        //Full screen
        if (getSharedPrefBoolean(getString(R.string.FULL_SCREEN_PREF), applicationContext)) {
            this.supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            this.window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        // Must run before setInfoText and updateThemes: both read this lateinit property, which
        // throws if it has not been set.
        currentCategory = getCurrentCategory(applicationContext)
        setInfoText()
        updateThemes()
        checkSaveTest()
        this.setSupportActionBar(toolBarTheme)
        // Runs as a posted runnable after setSupportActionBar has installed the toolbar, so
        // supportActionBar is non-null when the !! is reached.
        toolBarTheme.post {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = "Темы"
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, IntentFilter("updateThemeList"))

        // With a saved test present, the user picks resume or a new test in a dialog; otherwise a
        // new test starts at once.
        startThemeLayout.setOnClickListener {
            if (blockClick)
                return@setOnClickListener

            if (saveTestExist) {
                val alertDialogBuilder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                alertDialogBuilder.setTitle("Возобновить сохраненный тест?")
                alertDialogBuilder.setPositiveButton("Да") { _, _ ->
                    if (blockClick)
                        return@setPositiveButton
                    viewPic.visibility = View.GONE
                    themeEmptyProgress.visibility = View.VISIBLE
                    // The saved test is stored as JSON. If the preference is now null, no test is
                    // launched and no block is set, but the progress view stays shown until
                    // onResume.
                    val jsonSaveTestString = applicationContext.getString(R.string.JSON_THEME_REMASTER_PREF).getSharedPrefString(applicationContext)
                    if (jsonSaveTestString != null) {
                        blockClickable()
                        val testClass = Gson().fromJson(jsonSaveTestString, TestClass::class.java)
                        val favoriteList = applicationContext.getFavoriteQuestionsGuid()

                        // Favorite flags are refreshed from the current favorites list, so changes
                        // made after the test was saved are reflected.
                        for (question in testClass.questions) {
                            question.isFavorite = question.guid in favoriteList
                        }
                        // Records the route by which TestActivity was opened for this test.
                        testClass.placesList.add("placeThemeContinueTest")
                        val intent = Intent(applicationContext, TestActivity::class.java)
                        intent.putExtra("TEST_EXTRA", testClass)
                        startActivity(intent)
                    }
                }
                alertDialogBuilder.setNegativeButton("Нет") { _, _ ->
                    startNewTest()
                }

                dialog = alertDialogBuilder.create()
                dialog?.show()
            } else {
                startNewTest()
            }
        }
    }

    /**
     * Builds a fresh THEME test from the current category and the ids of every theme in themeList.
     * The check on blockClick stops a second launch while the first is pending.
     */
    fun startNewTest() {
        if (blockClick)
            return

        // A category without themes leaves themeList empty (see getCategoryThemes), so no test can
        // start there.
        if (themeList.size == 0) {
            val toast = Toast.makeText(this, "Список тем пуст", Toast.LENGTH_SHORT)
            toast.show()
            return
        }

        blockClickable()
        viewPic.visibility = View.GONE
        themeEmptyProgress.visibility = View.VISIBLE

        val testClass = TestClass()
        testClass.testType = TestType.THEME
        testClass.categoryId = currentCategory.id
        testClass.categoryGuid = currentCategory.guid
        testClass.categoryText = currentCategory.shortName
        testClass.isThemeExist = currentCategory.isThemeExist

        // Questions are drawn only from the selected theme ids, e.g. ids [3, 5] out of a
        // category's six themes.
        testClass.questions = getThemeQuestionsByCategoryId(
                testClass.categoryId,
                themeList.map { it.id },
                testClass.isThemeExist,
                applicationContext)
        testClass.percentAccept = getPercentSettings(applicationContext)

        testClass.placesList.add("placeThemeStartNewTest")
        val intent = Intent(applicationContext, TestActivity::class.java)
        intent.putExtra("TEST_EXTRA", testClass)
        startActivity(intent)
    }

    /**
     * Calls checkOldSaveTest for the THEME type before reading the preference, so the icon and
     * flag match the preference as it stands after that call.
     */
    private fun checkSaveTest() {
        checkOldSaveTest(applicationContext, TestType.THEME)
        val jsonSaveTestString = applicationContext.getString(R.string.JSON_THEME_REMASTER_PREF).getSharedPrefString(applicationContext)
        if (jsonSaveTestString != null) {
            saveThemeImage.visibility = View.VISIBLE
            saveTestExist = true
        } else {
            saveThemeImage.visibility = View.GONE
            saveTestExist = false
        }
    }

    private fun setInfoText() {
        @Suppress("HardCodedStringLiteral")
        var infoText = "<b>${currentCategory.shortName}</b>"
        topThemeText.setTextViewHTML(infoText)
    }

    // A category without theme division (THEME_EXIST 0) has no themes to choose from.
    private fun getCategoryThemes(): MutableList<ThemeClass> =
        if (currentCategory.isThemeExist) applicationContext.getAllThemesByCategoryId(currentCategory.id) else mutableListOf()

    /**
     * Restores the saved selection only if it belongs to the current category. Example: pref
     * "A~t1~t3", current guid A, category themes t1,t2,t3 gives themeList [t1,t3] and
     * setThemePanel(3). With current guid B, or if no stored guid still matches, every theme is
     * selected.
     */
    private fun updateThemes() {
        // Stored as "categoryGuid~themeGuid~themeGuid..."
        val savedSelection = getString(R.string.THEME_ARRAY_PREF).getSharedPrefString(applicationContext)
        themeList.clear()
        val categoryThemes = getCategoryThemes()
        if (savedSelection != null) {
            val selectionParts = savedSelection.split("~").toMutableList()
            if (selectionParts.size != 0) {
                if (selectionParts[0] == currentCategory.guid) {
                    selectionParts.removeAt(0)
                    for (storedGuid in selectionParts) {
                        // Only guids that match exactly one theme of the category are kept, so
                        // guids of removed themes are dropped quietly.
                        if (categoryThemes.filter { it.guid == storedGuid }.size == 1)
                            themeList.add(categoryThemes.first { it.guid == storedGuid })
                    }
                    if (themeList.size != 0)
                        setThemePanel(categoryThemes.size)
                    else
                        setStartTheme()
                    return
                }
            }
        }
        setStartTheme()
    }

    /**
     * Selects every theme of the category. The clear acts on the old list object, which is then
     * replaced.
     */
    private fun setStartTheme() {
        themeList.clear()
        themeList = getCategoryThemes()
        setThemePanel(themeList.size)
    }

    @SuppressLint("SetTextI18n")
    fun setThemePanel(allThemeSize: Int) {
        finishThemePanel.removeAllViews()
        var allQuestion = 0
        for (theme in themeList) {
            allQuestion += theme.questionNum
        }

        // Sorting here also fixes the order in which the guids are saved below.
        themeList.sortBy { it.num }
        for (theme in themeList) {
            // Percent share of all selected questions: 30 of 120 questions gives 30 / (120 / 100)
            // = 25.0.
            val proportion = theme.questionNum.toDouble() / (allQuestion.toDouble() / 100)
            val textViewTheme = TextView(applicationContext)
            textViewTheme.setParams(applicationContext)
            textViewTheme.setTextViewHTML("• $theme, ${theme.questionNum} (${round(proportion, 2)})")
            finishThemePanel.addView(textViewTheme)
        }

        val textViewTheme = TextView(applicationContext)
        textViewTheme.setParams(applicationContext)

        // A category with no themes gets a list of the categories that have them, in place of a
        // question total.
        @Suppress("HardCodedStringLiteral")
        val summaryText = if (allThemeSize == 0) {
            "Разделение на темы есть для следующих категорий: ${applicationContext.getCategoryNamesWithThemes().joinToString(", ")}"
        } else {
            "Всего $allQuestion ${allQuestion.getQuestionTextByNumber()}"
        }
        textViewTheme.setTextViewHTML(summaryText)
        finishThemePanel.addView(textViewTheme)


        chooseThemeHead.text = if (allThemeSize == 0) {
            "Для выбранной категории нет разделения по темам"
        } else
            "Выбраны темы (${themeList.size} из $allThemeSize):"

        // An empty selection is saved as the category guid followed by a single "~". On the next
        // load no theme matches, so updateThemes selects them all.
        getString(R.string.THEME_ARRAY_PREF).setSharedPrefString("${currentCategory.guid}~${themeList.joinToString("~") { it.guid }}", applicationContext)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.theme_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Home closes the screen. The filter items open dialogs guarded by blockClick, and help
        // opens HelpActivity.
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.action_filter_category -> {
                if (blockClick) {
                    return true
                }

                blockClickable()
                // Choosing the category already shown does nothing. Otherwise the new category is
                // stored first, then re-read and shown. A failed store leaves the screen as it was
                // and shows a toast.
                val categoryFilterDialog = CategoryFilterDialog.newDialog()
                categoryFilterDialog.show(supportFragmentManager, "FILTER_CATEGORY_TAG")
                categoryFilterDialog.setOnChooseCategoryClickListeners(object : OnCategoryClickListeners {
                    override fun onClick(categoryClass: CategoryClass) {
                        if (currentCategory.guid == categoryClass.guid) {
                            return
                        }
                        if (applicationContext.updateSaveCategory(categoryClass.guid)) {
                            currentCategory = getCurrentCategory(applicationContext)
                            setInfoText()
                            updateThemes()
                        } else {
                            val toast = Toast.makeText(this@ThemeActivity, "Ошибка загрузки категории", Toast.LENGTH_SHORT)
                            toast.show()
                        }
                    }
                })

                // The block is lifted after BLOCK_DEFAULT_DELAY ms whether or not the dialog is
                // still open.
                Handler().postDelayed({
                    blockClickable(false)
                }, this.resources.getInteger(R.integer.BLOCK_DEFAULT_DELAY).toLong()) //Additional check for possibility of double click
                true
            }
            R.id.action_filter_theme -> {
                if (blockClick) return true
                blockClickable()
                val allThemesThisCategory = getCategoryThemes()
                val allThemesThisCategoryNames = allThemesThisCategory.map { it.name }.toTypedArray()
                // A theme is shown as checked when exactly one selected theme has its guid.
                val allThemesThisCategoryFlag = allThemesThisCategory.map { theme -> themeList.filter { it.guid == theme.guid }.size == 1 }
                val alertDialogBuilder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                alertDialogBuilder.setTitle(if (allThemesThisCategoryNames.isEmpty()) "Нет разделения по темам" else "Фильтр тем")

                if (allThemesThisCategoryNames.size > 0) {
                    // Each toggle changes themeList at once and calls setThemePanel, which redraws
                    // and saves the selection. The positive button therefore has nothing left to
                    // apply.
                    alertDialogBuilder.setMultiChoiceItems(allThemesThisCategoryNames, allThemesThisCategoryFlag.toBooleanArray()) { _, chosen, isChecked ->
                        if (isChecked) {
                            themeList.add(allThemesThisCategory[chosen])
                        } else {
                            // Matched by guid rather than by object, because themeList entries may
                            // come from an earlier getCategoryThemes call.
                            themeList.removeAll { it.guid == allThemesThisCategory[chosen].guid }
                        }
                        setThemePanel(allThemesThisCategory.size)
                    }
                }

                // Only closes the dialog; the selection was already saved by each toggle.
                alertDialogBuilder.setPositiveButton(if (allThemesThisCategoryNames.isEmpty()) "Закрыть" else "Установить") { _, _ ->
                    //Закрыть без действий
                }

                if (allThemesThisCategoryNames.size > 0) {
                    // Replaces the selection with every theme of the category and redraws and
                    // saves it.
                    alertDialogBuilder.setNeutralButton("Выбрать все") { _, _ ->
                        themeList.clear()
                        themeList.addAll(allThemesThisCategory)
                        setThemePanel(allThemesThisCategory.size)
                    }
                }

                dialog = alertDialogBuilder.create()
                dialog?.show()

                // Same delayed release as the category filter, so a quick second tap on the menu
                // item is ignored.
                Handler().postDelayed({
                    blockClickable(false)
                }, this.resources.getInteger(R.integer.BLOCK_DEFAULT_DELAY).toLong()) //Additional check for possibility of double click


                true
            }

            // Opens the help screen with the THEME topic.
            R.id.action_theme_help -> {
                val intent = Intent(applicationContext, HelpActivity::class.java)
                intent.putExtra("HELP_EXTRA", HelpEnum.THEME)
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate. An open dialog is dismissed so it does not
        // outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver)
        dialog?.dismiss()
    }

    /**
     * Runs when returning from TestActivity: it lifts the click block, closes the resume dialog
     * and swaps the progress view back for the picture.
     */
    override fun onResume() {
        super.onResume()
        blockClickable(false)
        dialog?.dismiss()
        themeEmptyProgress.visibility = View.GONE
        viewPic.visibility = View.VISIBLE
    }
}
