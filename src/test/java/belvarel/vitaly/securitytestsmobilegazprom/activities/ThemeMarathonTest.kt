/*
 * Robolectric tests of ThemeActivity and MarathonActivity. Each builds the screen, changes its
 * choice through dialogs or menu items, presses the start panel, and reads the TestClass under
 * "TEST_EXTRA" in the intent the screen started. latestDialog and startedTest idle the main looper
 * first, because dialogs and starts may be posted. assertFullQuestions checks that every question
 * has a name, at least three answers tied to it by fkQuestionId, and exactly one right answer. The
 * last test stores a saved marathon in an older JSON layout and checks both the resume offer and
 * the broadcast that hides the save mark.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import java.time.Duration
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.TestClass
import belvarel.vitaly.securitytestsmobilegazprom.enums.TestType
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefString
import belvarel.vitaly.securitytestsmobilegazprom.services.setSharedPrefString
import belvarel.vitaly.securitytestsmobilegazprom.services.updateSaveCategory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ThemeMarathonTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Drains the looper first, because the dialog may be shown by a posted task.
     */
    private fun latestDialog(): AlertDialog {
        idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** The TestClass handed to the TestActivity the screen started. */
    private fun startedTest(activity: android.app.Activity): TestClass {
        idle()
        val intent: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(TestActivity::class.java.name, intent.component!!.className)
        return intent.getSerializableExtra("TEST_EXTRA") as TestClass
    }

    /**
     * all() is true on an empty list, so question counts are asserted separately.
     */
    private fun assertFullQuestions(test: TestClass) = assertTrue(test.questions.all { q ->
        q.name.isNotEmpty() && q.answers.size >= 3 && q.answers.all { it.fkQuestionId == q.id } && q.answers.count { it.isTrue } == 1
    })

    @Test
    fun themeTestHoldsOnlyTheChosenThemesQuestionsWithTextsAndAnswers() {
        val activity = Robolectric.buildActivity(ThemeActivity::class.java).setup().get()
        shadowOf(activity).clickMenuItem(R.id.action_filter_theme)
        val dialog = latestDialog()
        // untick "Правовые основы", leaving "Специальные средства и оружие"
        dialog.listView.performItemClick(null, 0, 0)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // the screen takes clicks again after BLOCK_DEFAULT_DELAY
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // The selection is stored as "category~theme".
        assertEquals("cat-1~thm-2", getSharedPrefString(context.getString(R.string.THEME_ARRAY_PREF), context))
        assertEquals("Выбраны темы (1 из 2):", activity.findViewById<TextView>(R.id.chooseThemeHead)!!.text.toString())

        activity.findViewById<View>(R.id.startThemeLayout)!!.performClick()
        val test = startedTest(activity)
        assertEquals(TestType.THEME, test.testType)
        // Theme 2 of category 1 holds question numbers 13 to 24. They are sorted so the draw order
        // does not matter.
        assertEquals((13..24).toList(), test.questions.map { it.num }.sorted())
        assertFullQuestions(test)
    }

    @Test
    fun themeFilterOfACategoryWithoutThemes() {
        // Makes cat-2, which has no themes, the current category.
        assertTrue(updateSaveCategory(context, "cat-2"))
        val activity = Robolectric.buildActivity(ThemeActivity::class.java).setup().get()
        assertEquals("Для выбранной категории нет разделения по темам",
            activity.findViewById<TextView>(R.id.chooseThemeHead)!!.text.toString())
        shadowOf(activity).clickMenuItem(R.id.action_filter_theme)
        val dialog = latestDialog()
        assertEquals("Нет разделения по темам",
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // nothing to start
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        activity.findViewById<View>(R.id.startThemeLayout)!!.performClick()
        assertEquals("Список тем пуст", ShadowToast.getTextOfLatestToast())
        // Nothing was started, so nextStartedActivity is null.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun marathonOfNQuestionsStartsInTestActivity() {
        val controller = Robolectric.buildActivity(MarathonActivity::class.java).setup()
        val activity = controller.get()
        shadowOf(activity).clickMenuItem(R.id.action_marathon_count)
        var dialog = latestDialog()
        // The picker is set to 5 before confirming.
        dialog.findViewById<NumberPicker>(R.id.numberPickerView)!!.value = 5
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        activity.findViewById<View>(R.id.startMarathonLayout)!!.performClick()
        val test = startedTest(activity)
        assertEquals(TestType.MARATHON, test.testType)
        assertEquals(5, test.questions.size)
        // The five questions come out with ids 1 to 5, in order.
        assertEquals((1..5).toList(), test.questions.map { it.ids })
        assertFullQuestions(test)

        // "Максимально": every question of the category
        controller.pause().resume()
        shadowOf(activity).clickMenuItem(R.id.action_marathon_count)
        dialog = latestDialog()
        // The neutral button picks the maximum, which is all 24 questions of category 1.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        activity.findViewById<View>(R.id.startMarathonLayout)!!.performClick()
        assertEquals(24, startedTest(activity).questions.size)
    }

    @Test
    fun savedMarathonInTheOldFormatIsOfferedForResuming() {
        // The JSON has no testType, and its answers have no fkQuestionId, yet resuming it still
        // yields a MARATHON test.
        setSharedPrefString(context.getString(R.string.JSON_MARATHON_PREF), """{"categoryId":1,"currentNum":2,"questions":[
            {"id":1,"name":"Первый","guid":"q-001","themeId":1,"num":1,"answers":[{"id":1,"name":"а","num":1,"isTrue":true}]},
            {"id":2,"name":"Второй","guid":"q-002","themeId":1,"num":2,"answers":[{"id":4,"name":"б","num":1,"isTrue":true}]}]}""", context)
        val activity = Robolectric.buildActivity(MarathonActivity::class.java).setup().get()
        val saveMark = activity.findViewById<View>(R.id.saveMarathonImage)!!
        assertEquals(View.VISIBLE, saveMark.visibility)

        activity.findViewById<View>(R.id.startMarathonLayout)!!.performClick()
        val dialog = latestDialog()
        assertEquals("Возобновить сохраненный тест?",
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val test = startedTest(activity)
        assertEquals(TestType.MARATHON, test.testType)
        assertEquals(2, test.currentNum)
        assertEquals(listOf("Первый", "Второй"), test.questions.map { it.name })

        // TestActivity clears the save and tells the screen
        setSharedPrefString(context.getString(R.string.JSON_MARATHON_REMASTER_PREF), null, context)
        // The mark is expected to follow the remaster key: clearing that key and broadcasting
        // "updateMarathonList" hides it.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("updateMarathonList"))
        idle()
        assertEquals(View.GONE, saveMark.visibility)
    }
}
