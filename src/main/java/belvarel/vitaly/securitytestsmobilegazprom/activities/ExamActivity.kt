/*
 * Shows the exam categories in a list and turns a tap on one into a TestActivity launch: either a
 * new exam built by createNewExamTest or the exam stored as JSON under JSON_EXAM_PREF.
 * ContentAdapter gets two callbacks. The row tap is guarded by the shared blockClick flag. The pin
 * toggle writes through addFixContent or removeFromFixContent and then reloads the list.
 * updateContents rebuilds the list both after a pin change and on each local "updateContentsList"
 * broadcast. blockClick is set before a launch and cleared only in onResume, so each visit to the
 * screen allows one launch.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.Window
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_exam.*

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.adapters.ContentAdapter
import belvarel.vitaly.securitytestsmobilegazprom.classes.ContentClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.TestClass
import belvarel.vitaly.securitytestsmobilegazprom.enums.HelpEnum
import belvarel.vitaly.securitytestsmobilegazprom.enums.TestType
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnContentClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnFixClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.services.addFixContent
import belvarel.vitaly.securitytestsmobilegazprom.services.createNewExamTest
import belvarel.vitaly.securitytestsmobilegazprom.services.getContents
import belvarel.vitaly.securitytestsmobilegazprom.services.getFavoriteQuestionsGuid
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefBoolean
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefBooleanInvertDefault
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefString
import belvarel.vitaly.securitytestsmobilegazprom.services.removeFromFixContent

/**
 * Lists the categories for an exam: a tap starts a new exam of that category or resumes the saved
 * one, the pin moves a category to the favourite ones.
 */
class ExamActivity : AppCompatActivity() {
    /**
     * Holds only the latest resume prompt, so that onResume and onDestroy can close it.
     */
    private var dialog: AlertDialog? = null
    /**
     * Created in onCreate; updateContents reaches it through a safe call.
     */
    private var contentAdapter: ContentAdapter? = null

    /**
     * True from a launch until the next onResume; every click path checks it before doing
     * anything.
     */
    private var blockClick = false
    /**
     * Called with no argument it blocks; onResume passes false to release.
     */
    private fun blockClickable(block: Boolean = true) {
        blockClick = block
    }

    // Sent by TestActivity on "updateContentsList" when an exam is saved or ends, so the saved
    // mark and the statistics follow without recreating the screen.
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateContents()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exam)
        // When FULL_SCREEN_PREF is set, FLAG_FULLSCREEN hides the status bar for this window.
        if (getSharedPrefBoolean(getString(R.string.FULL_SCREEN_PREF), applicationContext)) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        setSupportActionBar(toolBarExam)
        // Posted so the setup runs after setSupportActionBar on the line above; the !! relies on
        // that call having installed the toolbar.
        toolBarExam.post {
            supportActionBar!!.apply {
                setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
                setDisplayHomeAsUpEnabled(true)
                title = "Экзамен"
            }
        }
        examList.layoutManager = LinearLayoutManager(applicationContext)
        // The adapter starts from a mutable list of freshly read contents. The flag after the
        // click listener is EXAM_STATISTIC_PREF, read through getSharedPrefBooleanInvertDefault.
        contentAdapter = ContentAdapter(getContents(applicationContext).toMutableList(), applicationContext, object : OnContentClickListeners {
            override fun onClick(contentClass: ContentClass) {
                if (blockClick) return
                // A category with a saved exam asks first: "Да" resumes through continueTest,
                // "Нет" goes to startNewTest. Without a save the exam starts at once.
                if (contentClass.isSaveExist) {
                    val builder = AlertDialog.Builder(this@ExamActivity, R.style.AppCompatAlertDialogStyle)
                    builder.setTitle("Возобновить сохраненный тест?")
                    builder.setPositiveButton("Да") { _, _ -> continueTest() }
                    builder.setNegativeButton("Нет") { _, _ -> startNewTest(contentClass) }
                    dialog = builder.create()
                    dialog?.show()
                } else
                    startNewTest(contentClass)
            }
        }, getSharedPrefBooleanInvertDefault(getString(R.string.EXAM_STATISTIC_PREF), applicationContext),
            object : OnFixClickListeners {
                override fun onClick(contentClass: ContentClass, isFixed: Boolean) {
                    // isFixed is the current pin state, so a tap on a pinned category unpins it.
                    // Both helpers report whether the change was stored.
                    val isDone = if (isFixed) removeFromFixContent(applicationContext, contentClass.guid)
                    else addFixContent(applicationContext, contentClass.guid)
                    // The list is reloaded only on success; on failure it keeps its old order and
                    // a toast is shown.
                    if (isDone)
                        updateContents()
                    else
                        Toast.makeText(this@ExamActivity, "Ошибка сохранения категории", Toast.LENGTH_SHORT).show()
                }
            })
        examList.adapter = contentAdapter
        // Registered only after the adapter exists, so a broadcast always has a list to refresh.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, IntentFilter("updateContentsList"))
    }

    private fun updateContents() {
        // Swaps in newly read contents, so saved marks, pins and statistics follow the stored
        // state.
        contentAdapter?.swapFilter(getContents(applicationContext).toMutableList(), "")
    }

    private fun continueTest() {
        if (blockClick) return
        // Without a stored exam it returns before blocking, so the screen stays clickable.
        val json = getSharedPrefString(getString(R.string.JSON_EXAM_PREF), applicationContext) ?: return
        blockClickable()
        // The whole test, with its questions and answers, is rebuilt from the stored JSON.
        val tc = Gson().fromJson(json, TestClass::class.java)
        // Favourite marks may have changed since the save, so they are read again.
        val listFavGuid = getFavoriteQuestionsGuid(applicationContext)
        tc.questions.forEach { it.isFavorite = listFavGuid.contains(it.guid) }
        // Appends the entry point to placesList, which travels with the test into TestActivity.
        tc.placesList.add("placeExamContinueTest")
        startActivity(Intent(applicationContext, TestActivity::class.java).putExtra("TEST_EXTRA", tc))
    }

    private fun startNewTest(contentClass: ContentClass) {
        if (blockClick) return
        // Stays blocked until onResume, so repeated taps start one exam only.
        blockClickable()
        // The category's id, guid, short name and theme flag are copied in before
        // createNewExamTest builds the exam, and the built TestClass is what gets sent.
        val tc = TestClass().apply {
            testType = TestType.EXAM
            categoryId = contentClass.id
            categoryGuid = contentClass.guid
            categoryText = contentClass.shortName
            isThemeExist = contentClass.isThemeExist
            placesList.add("placeExamStartNewTest")
        }.createNewExamTest(applicationContext)
        startActivity(Intent(applicationContext, TestActivity::class.java).putExtra("TEST_EXTRA", tc))
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.exam_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow closes this screen.
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.action_ticket_exam -> {
                startActivity(Intent(applicationContext, TicketActivity::class.java))
                return true
            }
            R.id.action_help_exam -> {
                startActivity(Intent(applicationContext, HelpActivity::class.java)
                    .putExtra("HELP_EXTRA", HelpEnum.EXAM))
                return true
            }
        }
        // Items not handled here go to the default handling.
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Any return to this screen, for example from TestActivity, allows taps again.
        blockClickable(false)
        // A resume prompt still open when the test was launched is closed on return.
        dialog?.dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration in onCreate, so no broadcast reaches a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver)
        dialog?.dismiss()
    }
}
