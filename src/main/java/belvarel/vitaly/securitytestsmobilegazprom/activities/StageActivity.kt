/*
 * Shows the stages of the current category as a list and starts either a new educational test, a
 * resumed saved test or the question list for a stage. onCreate reads the category and builds the
 * screen, then beginLoad fills the RecyclerView. beginLoad runs again whenever an
 * "updateEducateList" local broadcast arrives. The blockClick flag is shared by every click path:
 * the first launch sets it so further taps do nothing, and onResume clears it. The resume dialog
 * is kept in a field so that onResume and onDestroy can dismiss it.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.MenuItem
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.adapters.StageAdapter
import belvarel.vitaly.securitytestsmobilegazprom.classes.CategoryClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.StageClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.TestClass
import belvarel.vitaly.securitytestsmobilegazprom.enums.TestType
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnStageClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.services.getAllEducateThemesByCategoryIdAndStage
import belvarel.vitaly.securitytestsmobilegazprom.services.getAllStagesByCategoryId
import belvarel.vitaly.securitytestsmobilegazprom.services.getCurrentCategory
import belvarel.vitaly.securitytestsmobilegazprom.services.getEducatePercentSettings
import belvarel.vitaly.securitytestsmobilegazprom.services.getEducateQuestionsByCategoryId
import belvarel.vitaly.securitytestsmobilegazprom.services.getFavoriteQuestionsGuid
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefBoolean
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefString
import belvarel.vitaly.securitytestsmobilegazprom.services.setTextViewHTML

class StageActivity : AppCompatActivity() {
    /**
     * Replaced on every beginLoad; the old one is cleared first so a reload does not leave stale
     * rows.
     */
    private var stageAdapter: StageAdapter? = null
    private lateinit var currentCategory: CategoryClass
    /**
     * Set by every launch path before startActivity and reset in onResume, so repeated taps made
     * before the next screen opens launch it only once.
     */
    internal var blockClick = false
    internal var dialog: AlertDialog? = null
    private fun blockClickable(block: Boolean = true){
        blockClick = block
    }
    /**
     * Rebuilds the list on each broadcast, so stage blocking and saved-test marks follow changes
     * made on other screens.
     */
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            beginLoad()
        }

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stage)
        //полноэкранный режим
        val fullScreenExist = getSharedPrefBoolean(getString(R.string.FULL_SCREEN_PREF), applicationContext)
        // Applied only when the stored full-screen preference is true; otherwise the default
        // window is kept.
        if (fullScreenExist){
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        currentCategory = getCurrentCategory(applicationContext)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolBarStage))
        // Posted to the toolbar's queue, so these calls run after setSupportActionBar has
        // installed it as the action bar.
        findViewById<Toolbar>(R.id.toolBarStage).post{
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = "Список этапов"
        }
        // Must stay paired with the unregister in onDestroy, or the receiver would outlive the
        // activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, IntentFilter("updateEducateList"))
        findViewById<RecyclerView>(R.id.stageList).layoutManager = LinearLayoutManager(applicationContext)
        setInfoText()
        beginLoad()
    }

    /**
     * Also called from updateReceiver, so it must be safe to repeat; every call builds a fresh
     * adapter and listeners.
     */
    private fun beginLoad(){
        stageAdapter?.clear()
        val stageList = getAllStagesByCategoryId(applicationContext, currentCategory.id, currentCategory.guid)
        val prefData = getSharedPrefString(applicationContext.getString(R.string.JSON_EDUCATE_REMASTER_PREF), applicationContext)
        if (prefData != null) {
            val saveTestClass = Gson().fromJson(prefData, TestClass::class.java)
            val categoryGuid = saveTestClass.categoryGuid
            // A saved test is marked only when it belongs to this category. For example, a saved
            // test with currentStageNum 3 flags the stage whose num is 3. first throws if no stage
            // has that num.
            if (categoryGuid == currentCategory.guid) {
                stageList.first{ it.num == saveTestClass.currentStageNum }.isSaveTestExist = true
            }
        }
        val onStageClickListener = object: OnStageClickListeners {
            override fun onClick(stageClass: StageClass) {
                // Every handler checks the shared flag first, so nothing starts while a launch is
                // already in progress.
                if (blockClick) return
                if (stageClass.isBlock){
                    Toast.makeText(this@StageActivity, "Успешно пройдите предыдущие этапы", Toast.LENGTH_SHORT).show()
                } else {
                    if (stageClass.isSaveTestExist) {
                        val alertDialog = AlertDialog.Builder(this@StageActivity, R.style.AppCompatAlertDialogStyle)
                        alertDialog.setTitle("Возобновить сохраненный тест?")
                        alertDialog.setPositiveButton("Да") { _, _ ->

                            if (blockClick) return@setPositiveButton
                            // The preference is read again at the moment of the click, so the
                            // resumed test is the stored one at that time, not the one seen when
                            // the list was built. If it is gone, nothing happens.
                            val prefData = getSharedPrefString(applicationContext.getString(R.string.JSON_EDUCATE_REMASTER_PREF), applicationContext)
                            if (prefData != null) {
                                blockClickable()
                                val saveTestClass = Gson().fromJson(prefData, TestClass::class.java)
                                val favoriteQuestions = getFavoriteQuestionsGuid(applicationContext)
                                // Favorite flags are refreshed from the current favorites set
                                // instead of trusting the values saved in the JSON.
                                for (item in saveTestClass.questions) {
                                    item.isFavorite = favoriteQuestions.contains(item.guid)
                                }
                                // Appends a marker that records which path on this screen launched
                                // the test.
                                saveTestClass.placesList.add("placeStageContinueTest")
                                startActivity(Intent(applicationContext, TestActivity::class.java).putExtra("TEST_EXTRA", saveTestClass))
                            }
                        }
                        // Declining the resume starts a fresh test for the same stage;
                        // startNewTest does its own blockClick check.
                        alertDialog.setNegativeButton("Нет") { _, _ ->
                            startNewTest(stageClass)
                        }
                        // Kept in a field so onResume and onDestroy can dismiss it if it is still
                        // showing.
                        dialog = alertDialog.create()
                        dialog?.show()
                    } else {
                        startNewTest(stageClass)
                    }
                }
            }
        }
        stageAdapter = StageAdapter(stageList, applicationContext, onStageClickListener)
        // A second listener for opening a stage's question list, separate from the test-start
        // listener passed to the constructor; it does not check isBlock.
        stageAdapter!!.setOnListClickListener(object: OnStageClickListeners {
            override fun onClick(stageClass: StageClass) {
                if (blockClick) return
                blockClickable()
                val intent = Intent(applicationContext, QuestionEducateActivity::class.java)
                intent.putExtra("STAGE_EXTRA", stageClass.num)
                startActivity(intent)
            }
        })
        findViewById<RecyclerView>(R.id.stageList).adapter = stageAdapter
    }

    /**
     * Builds a new EDUCATE test for the chosen stage from the current category. Its questions come
     * from the category id, the stage number, the stage's themes and the isThemeExist flag, and
     * the pass threshold comes from the educate percent setting.
     */
    internal fun startNewTest(item: StageClass) {
        if (blockClick) return
        blockClickable()
        val testClass = TestClass()
        testClass.testType = TestType.EDUCATE
        testClass.currentStageNum = item.num
        testClass.categoryId = currentCategory.id
        testClass.categoryGuid = currentCategory.guid
        testClass.categoryText = currentCategory.shortName
        testClass.isThemeExist = currentCategory.isThemeExist
        testClass.questions = getEducateQuestionsByCategoryId(currentCategory.id, testClass.currentStageNum, getAllEducateThemesByCategoryIdAndStage(applicationContext, currentCategory.id, testClass.currentStageNum), currentCategory.isThemeExist, applicationContext)
        testClass.percentAccept = getEducatePercentSettings(applicationContext)
        testClass.placesList.add("placeStageStartNewTest")
        startActivity(Intent(applicationContext, TestActivity::class.java).putExtra("TEST_EXTRA", testClass))
    }

    /**
     * Wraps the category short name in bold tags, e.g. "<b>X</b>", and renders it as HTML in the
     * top text view.
     */
    private fun setInfoText() {
        var openCategoryText = ""
        //категория
        openCategoryText += "<b>"
        openCategoryText += currentCategory.shortName
        openCategoryText += "</b>"
        setTextViewHTML(findViewById<TextView>(R.id.topStageText), openCategoryText)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home-as-up arrow set in onCreate only finishes this activity.
        if(item.itemId == android.R.id.home){
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Coming back from a launched screen re-enables clicks and closes any leftover resume
        // dialog.
        blockClickable(false)
        dialog?.dismiss()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here stops list reloads after the activity is gone; the dialog is
        // dismissed as well.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver)
        dialog?.dismiss()
    }
}
