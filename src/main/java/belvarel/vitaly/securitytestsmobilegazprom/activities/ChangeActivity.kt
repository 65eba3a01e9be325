/*
 * Lets the user edit one question's text, its answer texts and which answer is correct, shown as a
 * flat list of header and editable rows. The edited question arrives as a serialized intent extra,
 * and a default copy is loaded by its guid for comparison. Dialog and check callbacks change the
 * in-memory question, call service functions, and when a value matches the default and the service
 * call returns true, clear the matching change flag and test the whole question with
 * checkByDefaultValues. After each edit the list is rebuilt from the question through
 * loadChangeClasses and adapter.swap. A shared blockClick flag, set when a dialog opens and
 * cleared after a configured delay or on resume, stops repeated dialogs from fast taps.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.Window
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.android.synthetic.main.activity_change.*

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.adapters.ChangeAdapter
import belvarel.vitaly.securitytestsmobilegazprom.classes.ChangeClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.QuestionClass
import belvarel.vitaly.securitytestsmobilegazprom.enums.ChangeTypeEnum
import belvarel.vitaly.securitytestsmobilegazprom.enums.HelpEnum
import belvarel.vitaly.securitytestsmobilegazprom.enums.QuestionDialogEnum
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnChangeClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnCheckClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnIdTextListener
import belvarel.vitaly.securitytestsmobilegazprom.services.getDefaultQuestionByGuid
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefBoolean
import belvarel.vitaly.securitytestsmobilegazprom.services.setDefaultAnswerName
import belvarel.vitaly.securitytestsmobilegazprom.services.setDefaultAnswerTrue
import belvarel.vitaly.securitytestsmobilegazprom.services.setDefaultQuestion
import belvarel.vitaly.securitytestsmobilegazprom.services.setDefaultQuestionName
import belvarel.vitaly.securitytestsmobilegazprom.services.updateAnswerTrue
import belvarel.vitaly.securitytestsmobilegazprom.widgets.ChangeQuestionDialog
import belvarel.vitaly.securitytestsmobilegazprom.widgets.QuestionDialog

class ChangeActivity : AppCompatActivity() {

    /**
     * The isInitialized guard is needed because the receiver is registered in onCreate before
     * adapter is assigned at the end of it. Setting the adapter again after notifyDataSetChanged
     * makes the RecyclerView rebind every row.
     */
    private val updateFontReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (this@ChangeActivity::adapter.isInitialized) {
                adapter.notifyDataSetChanged()
                changeList.adapter = adapter
            }
        }
    }
    /**
     * Holds the undo confirmation dialog so onResume and onDestroy can dismiss it; stays null
     * until undo is first confirmed as needed.
     */
    private var dialog : AlertDialog? = null

    /**
     * Called with the default true when a dialog opens, and with false from delayed handlers and
     * onResume.
     */
    fun blockClickable(block: Boolean = true) {
        blockClick = block
    }

    /**
     * Edited copy taken from the intent; the listeners below change its fields in place.
     */
    private lateinit var questionClass : QuestionClass

    /**
     * Default copy loaded by the same guid; this class only reads it, as the reference for name
     * and isTrue values.
     */
    private lateinit var defaultQuestionClass : QuestionClass

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change)

        // Full-screen flags are applied only when the stored preference is true.
        if (getSharedPrefBoolean(getString(R.string.FULL_SCREEN_PREF), applicationContext)) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        // The cast throws if the extra is missing or of another type; it must run before the guid
        // lookup and the toolbar setup that read questionClass.
        questionClass = intent.getSerializableExtra(QUESTION_EXTRA) as QuestionClass
        val guid = questionClass.guid
        defaultQuestionClass = getDefaultQuestionByGuid(guid, applicationContext)

        setSupportActionBar(toolBarChange)
        // Title and subtitle are set in a posted runnable, after the toolbar has been set as the
        // action bar; the subtitle shows the question number.
        toolBarChange.post(Runnable {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = "Изменение вопроса"
            supportActionBar!!.subtitle = "Вопрос № ${questionClass.num}"
        })

        LocalBroadcastManager.getInstance(this).registerReceiver(
            updateFontReceiver,
            IntentFilter("updateFont")
        )

        changeList.layoutManager = LinearLayoutManager(applicationContext)
        val list = loadChangeClasses(questionClass)
        val listener: OnChangeClickListeners = object: OnChangeClickListeners {
            override fun onClick(changeClass: ChangeClass) {
                // While blocked, taps are ignored so a second edit dialog cannot open over the
                // first.
                if (blockClick) {
                   return
                }
                blockClickable()
                val changeDialog = ChangeQuestionDialog.newDialog(changeClass)
                changeDialog.show(supportFragmentManager, "CHANGE_DIALOG_TAG")
                // The int value is unused for the question text. Flags and name are set first;
                // only if the new text equals the default and setDefaultQuestionName returns true
                // is the text flag cleared again.
                changeDialog.setOnQuestionChangeListeners(object : OnIdTextListener {
                    override fun onClick(value: Int, stringValue: String) {
                        questionClass.isQuestionTextChange = true
                        questionClass.isChange = true
                        questionClass.name = stringValue
                        if (questionClass.name == defaultQuestionClass.name){
                            //если текст совпал с оригинальным
                            if (setDefaultQuestionName(applicationContext, questionClass)) {
                                questionClass.isQuestionTextChange = false
                                checkByDefaultValues()
                            }
                        }
                        // The whole list is rebuilt so the row's change marker follows the updated
                        // flags.
                        adapter.swap(loadChangeClasses(questionClass))
                    }
                })
                changeDialog.setOnAnswerChangeListeners(object : OnIdTextListener{
                    override fun onClick(value: Int, stringValue: String) {
                        questionClass.isChange = true
                        // first throws NoSuchElementException if no answer has this id; the
                        // default lookup below behaves the same.
                        val ac = questionClass.answers.first {
                            it.id == value
                        }
                        ac.name = stringValue
                        ac.isChange = true
                        if (ac.name == defaultQuestionClass.answers.first {
                                it.id == value
                            }.name) {
                            //если ответ совпал с оригинальным
                            if (setDefaultAnswerName(applicationContext, value)) {
                                ac.isChange = false
                                checkByDefaultValues()
                            }
                        }
                        adapter.swap(loadChangeClasses(questionClass))
                    }
                })
                // Clicks are re-enabled after BLOCK_DEFAULT_DELAY milliseconds whether or not the
                // dialog has been closed.
                Handler().postDelayed({
                    blockClickable(false)
                }, resources.getInteger(R.integer.BLOCK_DEFAULT_DELAY).toLong())
            }
        }
        val answerCheckListeners: OnCheckClickListeners = object: OnCheckClickListeners
        {
            override fun onClick(changeClass: ChangeClass, isTrue: Boolean) {
                // Tapping the answer that is already correct changes nothing.
                if (isTrue) {
                    //текущий ответ - правильный
                    return
                }
                // The service gets the chosen id and all answer ids of the question; local flags
                // change only when it returns true, otherwise an error toast is shown.
                if (updateAnswerTrue(applicationContext,
                                     changeClass.id,
                                     questionClass.answers.map { item -> item.id }
                    )
                ) {
                    // Exactly one answer ends up correct: with ids 1, 2, 3 and id 2 chosen, answer
                    // 2 gets isTrue and isTrueChange true, answers 1 and 3 get both false.
                    questionClass.answers.forEach {
                        val choose = it.id == changeClass.id
                        it.isTrue = choose
                        it.isTrueChange = choose
                    }
                    questionClass.isChange = true
                    // The chosen answer is now true, so this is equal only when it is also correct
                    // in the default copy, that is, when the original correct answer was chosen
                    // again.
                    if (questionClass.answers.first {
                            it.id == changeClass.id
                        }.isTrue
                        == defaultQuestionClass.answers.first {
                            it.id == changeClass.id
                        }.isTrue
                    ) {
                        //если выбран стандартный правильный ответ
                        if (setDefaultAnswerTrue(applicationContext, questionClass)) {
                            // Only the chosen answer needs resetting; the loop above already set
                            // isTrueChange false on the others.
                            questionClass.answers.first {
                                it.id == changeClass.id
                            }.isTrueChange = false
                            checkByDefaultValues()
                        }
                    }
                    adapter.swap(loadChangeClasses(questionClass))
                    val toast = Toast.makeText(
                        this@ChangeActivity,
                        "Правильный ответ изменён",
                        Toast.LENGTH_SHORT
                    )
                    toast.show()
                } else {
                    val toast =
                        Toast.makeText(
                            this@ChangeActivity,
                            "Ошибка изменения данных",
                            Toast.LENGTH_SHORT
                        )
                    toast.show()
                }
            }
        }
        // Built after both listeners exist; until this line the lateinit adapter is unset, which
        // the font receiver checks for.
        adapter = ChangeAdapter(
            list,
            applicationContext,
            listener
        )
        adapter.setOnCheckClickListener(answerCheckListeners)
        changeList.adapter = adapter
    }

    /**
     * Uses ==, which calls QuestionClass.equals; only when that reports a match with the default
     * and setDefaultQuestion returns true are the question flags and every answer's flags cleared.
     */
    fun checkByDefaultValues() {
        if (questionClass == defaultQuestionClass) {
            if (setDefaultQuestion(applicationContext, questionClass)) {
                questionClass.isQuestionTextChange = false
                questionClass.answers.forEach { item ->
                    item.isChange = false
                    item.isTrueChange = false
                }
                questionClass.isChange = false
            }
        }
    }

    /**
     * Produces 2 + 2n rows for n answers, for example 8 rows for 3 answers: a header and the
     * question row, then a header and an editable row per answer. Header rows set only name. The
     * parameter shadows the property of the same name.
     */
    fun loadChangeClasses(questionClass : QuestionClass) : MutableList<ChangeClass> {
        val list : MutableList<ChangeClass> = ArrayList()
        val cc = ChangeClass()
        cc.name = "Текст вопроса"
        list.add(cc)
        val ccQuestion = ChangeClass()
        ccQuestion.name = questionClass.name
        ccQuestion.guid = questionClass.guid
        ccQuestion.changeType = ChangeTypeEnum.QUESTION
        ccQuestion.id = questionClass.id
        // The question row takes isQuestionTextChange, not isChange, so only text edits mark it.
        ccQuestion.isChange = questionClass.isQuestionTextChange
        list.add(ccQuestion)
        for (item in questionClass.answers) {
            val ccItem = ChangeClass()
            ccItem.name = "Вариант ответа ${item.num}"
            list.add(ccItem)
            val ccItemAnswer = ChangeClass()
            ccItemAnswer.num = item.num
            ccItemAnswer.name = item.name
            ccItemAnswer.changeType = ChangeTypeEnum.ANSWER
            ccItemAnswer.id = item.id
            ccItemAnswer.isChange = item.isChange
            // isTrue is copied so the adapter can mark the correct answer; isTrueChange is not
            // passed to the row.
            ccItemAnswer.isTrue = item.isTrue
            list.add(ccItemAnswer)
        }
        return list
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.change_menu, menu)
        return true
    }

    /**
     * Reading this before onCreate assigns it throws, hence the isInitialized check in the font
     * receiver.
     */
    private lateinit var adapter : ChangeAdapter

    override fun onPause() {
        super.onPause()
        // Sent on every pause, so receivers of "updateQuestionList" can reload after edits made
        // here.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("updateQuestionList"))
    }

    override fun onResume(){
        super.onResume()
        // Clears any leftover block and closes an undo dialog left open.
        blockClickable(false)
        dialog?.dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateFontReceiver)
        dialog?.dismiss()
    }

    /**
     * Shared by the list click listener and the undo menu action.
     */
    private var blockClick : Boolean = false

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Loads a fresh default copy and gives it the current num and themeId before showing
            // it in NOTE mode; this action is not throttled by blockClick.
            R.id.action_default_change -> {
                val qc =
                    getDefaultQuestionByGuid(questionClass.guid, applicationContext)
                qc.num = questionClass.num
                qc.themeId = questionClass.themeId
                val questionDialog =
                    QuestionDialog.newDialog(qc, QuestionDialogEnum.NOTE)
                questionDialog.show(
                    supportFragmentManager,
                    "QUESTION_DIALOG_CHANGE_TAG"
                )
                return true
            }
            // Finishing runs onPause, which sends the list update broadcast.
            android.R.id.home -> { //кнопка Назад
                finish()
                return true
            }
            R.id.action_help_change -> {
                // Opens the help screen with HelpEnum.CHANGE under the "HELP_EXTRA" key.
                startActivity(Intent(applicationContext, HelpActivity::class.java).putExtra("HELP_EXTRA", HelpEnum.CHANGE))
                return true
            }
            // Ignored while blocked; when nothing has changed a toast is shown and no dialog
            // opens.
            R.id.action_undo_change -> {
                if (blockClick) return true
                if (!questionClass.isChange) {
                    val toast = Toast.makeText(this, "Вопрос не изменён", Toast.LENGTH_SHORT)
                    toast.show()
                    return true
                }
                this.blockClickable()
                val builder =
                    AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                builder.setTitle("Вернуть исходный вид вопроса?")
                // On confirm, and only if setDefaultQuestion returns true, the name and each
                // answer's name and isTrue are copied from the default, matched by id; first
                // throws if the default lacks an answer id.
                builder.setPositiveButton(
                    "Да"
                ) { _: DialogInterface?, _: Int ->
                    if (setDefaultQuestion(
                            applicationContext,
                            questionClass
                        )
                    ) {
                        questionClass.isChange = false
                        questionClass.isQuestionTextChange = false
                        questionClass.name = defaultQuestionClass.name
                        questionClass.answers.forEach { qca ->
                            // ответы сопоставляются по id
                            qca.isChange = false
                            qca.isTrueChange = false
                            qca.name = defaultQuestionClass.answers.first {
                                it.id == qca.id
                            }.name
                            qca.isTrue = defaultQuestionClass.answers.first {
                                it.id == qca.id
                            }.isTrue
                        }
                        adapter.swap(loadChangeClasses(questionClass))
                        val toast =
                            Toast.makeText(
                                this,
                                "Вопрос приведен к исходному виду",
                                Toast.LENGTH_SHORT
                            )
                        toast.show()
                    }
                    else {
                        val toast =
                            Toast.makeText(this, "Ошибка изменения данных", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }
                builder.setNegativeButton("Нет", null)
                // Kept in the field so lifecycle callbacks can dismiss it.
                dialog = builder.create()
                if (dialog != null) {
                    dialog!!.show()
                } else {
                    super.onBackPressed()
                }
                // Clicks unblock after the delay even while the confirmation dialog is still
                // showing.
                val resetHandler = Handler()
                resetHandler.postDelayed({
                    blockClickable(false)
                }, resources.getInteger(R.integer.BLOCK_DEFAULT_DELAY).toLong())
                return true
            }
        }
        // Unhandled items fall through to the default handling.
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Intent key under which the serialized QuestionClass is read in onCreate.
         */
        const val QUESTION_EXTRA = "QUESTION_EXTRA"
    }
}
