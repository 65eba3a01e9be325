/*
 * Runs a marathon over the current category. A new test draws its questions through
 * getMarathonQuestionsByCategoryId; a saved test is restored from JSON_MARATHON_REMASTER_PREF.
 * currentCategory and maxCount must be loaded before anything asks for the count, because
 * getMarathonCount clamps the stored value against maxCount; setInfoText refreshes both and the
 * info line. The options menu changes the count (NumberChooseDialog, stored in
 * MARATHON_COUNT_PREF) or the category (CategoryFilterDialog, stored by updateSaveCategory), and
 * each change is followed by setInfoText. checkSaveTest keeps saveTestExist in step with the
 * stored JSON, both at start and on each "updateMarathonList" broadcast.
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

import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_marathon.*

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.CategoryClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.TestClass
import belvarel.vitaly.securitytestsmobilegazprom.enums.HelpEnum
import belvarel.vitaly.securitytestsmobilegazprom.enums.NumberType
import belvarel.vitaly.securitytestsmobilegazprom.enums.TestType
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnCategoryClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnIntListener
import belvarel.vitaly.securitytestsmobilegazprom.services.checkOldSaveTest
import belvarel.vitaly.securitytestsmobilegazprom.services.getCurrentCategory
import belvarel.vitaly.securitytestsmobilegazprom.services.getFavoriteQuestionsGuid
import belvarel.vitaly.securitytestsmobilegazprom.services.getMarathonQuestionsByCategoryId
import belvarel.vitaly.securitytestsmobilegazprom.services.getMaxQuestionCountByCategoryId
import belvarel.vitaly.securitytestsmobilegazprom.services.getPercentSettings
import belvarel.vitaly.securitytestsmobilegazprom.services.getQuestionTextByNumber
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefBoolean
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefInt
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefString
import belvarel.vitaly.securitytestsmobilegazprom.services.setSharedPrefInt
import belvarel.vitaly.securitytestsmobilegazprom.services.setTextViewHTML
import belvarel.vitaly.securitytestsmobilegazprom.services.updateSaveCategory
import belvarel.vitaly.securitytestsmobilegazprom.widgets.CategoryFilterDialog
import belvarel.vitaly.securitytestsmobilegazprom.widgets.NumberChooseDialog

/**
 * Марафон: случайные вопросы текущей категории одним тестом, их количество задается в
 * MARATHON_COUNT_PREF (-1 - все вопросы категории).
 */
class MarathonActivity : AppCompatActivity() {
    /**
     * Set in onCreate before any use, and reassigned only after updateSaveCategory succeeds.
     */
    private lateinit var currentCategory: CategoryClass
    /**
     * Number of questions in currentCategory, set by setInfoText. It stays -1 until then, and in
     * that state getMarathonCount returns -1 for any stored count of -1 or more.
     */
    var maxCount = -1
    /**
     * Chooses between the resume prompt and a direct start when the start area is tapped.
     */
    var saveTestExist = false
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Sent on "updateMarathonList" when a marathon is saved or finished in TestActivity
            checkSaveTest()
        }
    }
    /**
     * Kept so that onResume and onDestroy can close the resume prompt.
     */
    var dialog: AlertDialog? = null
    /**
     * Set before a launch and while the category dialog opens. onResume clears it, and for the
     * filter a delayed handler does.
     */
    var blockClick = false
    private fun blockClickable(block: Boolean = true) {
        blockClick = block
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_marathon)
        //Full screen
        if (getSharedPrefBoolean(getString(R.string.FULL_SCREEN_PREF), applicationContext)) {
            this.supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            this.window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        // Must come before setInfoText and checkSaveTest, which read the category and the count.
        currentCategory = getCurrentCategory(applicationContext)
        // Sets maxCount, which getMarathonCount needs for clamping.
        setInfoText()
        checkSaveTest()
        this.setSupportActionBar(toolBarMarathon)
        // Posted so it runs after setSupportActionBar; the !! relies on that call.
        toolBarMarathon.post {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = "Марафон"
        }
        // The receiver repeats the checkSaveTest above whenever TestActivity saves or ends a
        // marathon.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, IntentFilter("updateMarathonList"))

        startMarathonLayout.setOnClickListener {
            if (blockClick)
                return@setOnClickListener

            // With a save present the user chooses: "Да" resumes it, "Нет" starts a new marathon.
            if (saveTestExist) {
                val alertDialogBuilder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                alertDialogBuilder.setTitle("Возобновить сохраненный тест?")
                alertDialogBuilder.setPositiveButton("Да") { _, _ ->
                    if (blockClick)
                        return@setPositiveButton
                    val jsonSaveTestString = getSharedPrefString(getString(R.string.JSON_MARATHON_REMASTER_PREF), applicationContext)
                    // If the save is gone by the time of the tap, the dialog just closes and
                    // nothing is blocked.
                    if (jsonSaveTestString != null) {
                        blockClickable()
                        // The picture is swapped for a progress view until onResume swaps them
                        // back.
                        viewMarathonPic.visibility = View.GONE
                        marathonEmptyProgress.visibility = View.VISIBLE
                        val testClass = Gson().fromJson(jsonSaveTestString, TestClass::class.java)
                        val favoriteList = applicationContext.getFavoriteQuestionsGuid()
                        // Favorite flags in the saved JSON may be stale
                        for (question in testClass.questions) {
                            // Each question's favourite flag is overwritten from the current
                            // favourite list.
                            question.isFavorite = question.guid in favoriteList
                        }
                        // Records the entry point in placesList, which goes along to TestActivity.
                        testClass.placesList.add("placeMarathonContinueTest")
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
     * Количество вопросов марафона: -1 ("Максимально") и число больше вопросов категории дают все
     */
    private fun getMarathonCount(): Int {
        // Examples: with maxCount 120, a stored 200 or -1 gives 120 and a stored 50 gives 50.
        val count = getSharedPrefInt(getString(R.string.MARATHON_COUNT_PREF), applicationContext)
        return if (count == -1 || count > maxCount) maxCount else count
    }

    fun startNewTest() {
        if (blockClick)
            return

        // Blocked before any work, so a second tap while questions load starts nothing.
        blockClickable()
        viewMarathonPic.visibility = View.GONE
        marathonEmptyProgress.visibility = View.VISIBLE

        // Category fields are copied from currentCategory, so a category change before the tap is
        // picked up.
        val testClass = TestClass()
        testClass.testType = TestType.MARATHON
        testClass.categoryId = currentCategory.id
        testClass.categoryGuid = currentCategory.guid
        testClass.categoryText = currentCategory.shortName
        testClass.isThemeExist = currentCategory.isThemeExist
        // Random questions of the category, numbered 1..n by the loader
        testClass.questions = getMarathonQuestionsByCategoryId(
                testClass.categoryId,
                getMarathonCount(),
                testClass.isThemeExist,
                applicationContext)
        // The percentage from settings is stored in the test when it is created.
        testClass.percentAccept = getPercentSettings(applicationContext)

        testClass.placesList.add("placeMarathonStartNewTest")
        val intent = Intent(applicationContext, TestActivity::class.java)
        intent.putExtra("TEST_EXTRA", testClass)
        startActivity(intent)
    }

    private fun checkSaveTest() {
        // Converts a marathon saved in the old format first
        checkOldSaveTest(applicationContext, TestType.MARATHON)
        // Only the presence of the stored string counts as a save; its contents are not checked
        // here.
        saveTestExist = getSharedPrefString(getString(R.string.JSON_MARATHON_REMASTER_PREF), applicationContext) != null
        // The saved mark is shown exactly when the resume prompt would appear.
        saveMarathonImage.visibility = if (saveTestExist) View.VISIBLE else View.GONE
    }

    private fun setInfoText() {
        // Recomputed on every call, so a new category or a new count both refresh the clamp.
        maxCount = getMaxQuestionCountByCategoryId(currentCategory.id, applicationContext)
        topMarathonText.setTextViewHTML("<b>${currentCategory.shortName}</b>")
        val count = getMarathonCount()
        // Example: stored count 200 in a category of 120 gives "В марафоне 120 … из 120". The word
        // form for the count comes from getQuestionTextByNumber.
        marathonCountText.text = "В марафоне $count ${count.getQuestionTextByNumber()} из $maxCount"
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.marathon_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.action_marathon_count -> {
                // While blocked the item is still consumed, so nothing else handles it.
                if (blockClick) return true
                // The dialog opens with the effective count, already clamped, and the category's
                // maximum.
                val numberChooseDialog = NumberChooseDialog.newDialog(NumberType.MARATHON, getMarathonCount(), maxCount)
                numberChooseDialog.show(supportFragmentManager, "NUMBER_DIALOG_TAG")
                numberChooseDialog.setOnIntegerValueListener(object : OnIntListener {
                    override fun onIntEvent(output: Int) {
                        // -1 from "Максимально" is kept as is: all questions of any category
                        setSharedPrefInt(getString(R.string.MARATHON_COUNT_PREF), output, applicationContext)
                        // Redraws the info line with the newly stored count, clamped again for
                        // this category.
                        setInfoText()
                    }
                })
                true
            }
            R.id.action_filter_category -> {
                if (blockClick) {
                    return true
                }

                // The block covers only the short moment while the dialog opens; it is released by
                // the handler below, not when the dialog closes.
                blockClickable()
                val categoryFilterDialog = CategoryFilterDialog.newDialog()
                categoryFilterDialog.show(supportFragmentManager, "FILTER_CATEGORY_TAG")
                categoryFilterDialog.setOnChooseCategoryClickListeners(object : OnCategoryClickListeners {
                    override fun onClick(categoryClass: CategoryClass) {
                        // Picking the category that is already current changes nothing.
                        if (currentCategory.guid == categoryClass.guid) {
                            return
                        }
                        // On success the category is read back from storage rather than taken from
                        // the dialog. On failure a toast is shown and the old category stays.
                        if (applicationContext.updateSaveCategory(categoryClass.guid)) {
                            currentCategory = getCurrentCategory(applicationContext)
                            setInfoText()
                        } else {
                            val toast = Toast.makeText(this@MarathonActivity, "Ошибка загрузки категории", Toast.LENGTH_SHORT)
                            toast.show()
                        }
                    }
                })

                Handler().postDelayed({
                    blockClickable(false)
                }, this.resources.getInteger(R.integer.BLOCK_DEFAULT_DELAY).toLong()) //Additional check for possibility of double click
                true
            }
            R.id.action_marathon_help -> {
                // Opens the help screen on its marathon section.
                val intent = Intent(applicationContext, HelpActivity::class.java)
                intent.putExtra("HELP_EXTRA", HelpEnum.MARATHON)
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver)
        dialog?.dismiss()
    }

    override fun onResume() {
        super.onResume()
        // Returning from TestActivity lifts the click block and restores the idle view
        blockClickable(false)
        dialog?.dismiss()
        // Undoes the progress view shown by a launch.
        marathonEmptyProgress.visibility = View.GONE
        viewMarathonPic.visibility = View.VISIBLE
    }
}
