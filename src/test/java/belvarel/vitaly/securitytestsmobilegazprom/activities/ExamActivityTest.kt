/*
 * Tests the exam category list and the ticket screens: starting an exam, saving and resuming it,
 * pinning a category, a category with no exam rules, starting a ticket, and a ticket list that is
 * empty. Rows are found by their visible text among the list's laid-out children after idling.
 * startExam clicks a row, checks that TestActivity was started and builds it from that intent. It
 * returns the test controller together with the TestClass sent as TEST_EXTRA. waitFor is used
 * where a result is not yet present after a single idle.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.TestClass
import belvarel.vitaly.securitytestsmobilegazprom.enums.TestType
import belvarel.vitaly.securitytestsmobilegazprom.services.setSharedPrefString
import belvarel.vitaly.securitytestsmobilegazprom.services.updateSaveCategory
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExamActivityTest {
    private val cat1 = "Охранник 4 разряда"

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs at most 150 rounds of a 20 ms real sleep plus a looper drain, about three seconds. The
     * final assert fails if the condition still does not hold.
     */
    private fun waitFor(cond: () -> Boolean) {
        var n = 0
        while (!cond() && n++ < 150) {
            Thread.sleep(20)
            idle()
        }
        assertTrue(cond())
    }

    /**
     * Only children that are currently laid out are searched, and first throws if no row shows the
     * text. Header rows have no contentTextView, hence the nullable lookup.
     */
    private fun row(list: RecyclerView, text: String): View {
        idle()
        return (0 until list.childCount).map { list.getChildAt(it)!! }
            .first { it.findViewById<TextView?>(R.id.contentTextView)?.text?.toString() == text }
    }

    private fun examRow(exam: ExamActivity, text: String) = row(exam.findViewById(R.id.examList)!!, text)

    private fun startExam(exam: ExamActivity, text: String): Pair<ActivityController<TestActivity>, TestClass> {
        examRow(exam, text).performClick()
        val intent = shadowOf(exam).nextStartedActivity
        assertEquals(TestActivity::class.java.name, intent.component!!.className)
        val test = Robolectric.buildActivity(TestActivity::class.java, intent).setup()
        idle()
        return test to intent.getSerializableExtra("TEST_EXTRA") as TestClass
    }

    @Test
    fun categoryTapStartsAnExamWithTheDrawnQuestions() {
        val exam = Robolectric.buildActivity(ExamActivity::class.java).setup().get()
        val (test, tc) = startExam(exam, cat1)
        assertEquals(TestType.EXAM, tc.testType)
        // Questions grouped by logicThemeId: 5 from theme 1 and 5 from theme 2. That makes ten,
        // matching the ten tabs checked below, with 2 errors allowed.
        assertEquals(mapOf(1 to 5, 2 to 5), tc.questions.groupingBy { it.logicThemeId }.eachCount())
        assertEquals(2, tc.errorAccept)
        assertEquals(10, test.get().findViewById<TabLayout>(R.id.testTab)!!.tabCount)
    }

    @Test
    fun savedExamIsMarkedResumedAndClearedWhenFinished() {
        val examCtrl = Robolectric.buildActivity(ExamActivity::class.java).setup()
        val exam = examCtrl.get()
        // The row is looked up again on each call, since the list may rebind its rows between
        // checks.
        val saveMark = { examRow(exam, cat1).findViewById<View>(R.id.saveContentImage)!!.visibility }
        assertEquals(View.GONE, saveMark())
        val (testCtrl, tc) = startExam(exam, cat1)
        val test = testCtrl.get()
        tc.questions.forEachIndexed { i, q ->
            test.setUserAnswer(q.id, q.answers.first { it.isTrue }.id)
            test.updateQuestion(i)
        }
        // leaving the running exam saves it and tells the list
        testCtrl.pause()
        waitFor { saveMark() == View.VISIBLE }

        // The exam list is paused and resumed before its row is clicked again.
        examCtrl.pause().resume()
        examRow(exam, cat1).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val intent = shadowOf(exam).nextStartedActivity
        val resumed = intent.getSerializableExtra("TEST_EXTRA") as TestClass
        assertEquals(tc.guid, resumed.guid)
        assertTrue(resumed.isTestComplete)

        val test2 = Robolectric.buildActivity(TestActivity::class.java, intent).setup().get()
        test2.findViewById<View>(R.id.testFloatButton)!!.performClick()
        idle()
        // Finishing the resumed exam removes the save mark and shows the statistics block on the
        // category row.
        assertEquals(View.GONE, saveMark())
        assertEquals(View.VISIBLE, examRow(exam, cat1).findViewById<View>(R.id.bottomContentStatistic)!!.visibility)
        val finish = shadowOf(test2).nextStartedActivity
        assertEquals(FinishActivity::class.java.name, finish.component!!.className)
        // Building FinishActivity from the queued intent checks that it sets up without throwing.
        Robolectric.buildActivity(FinishActivity::class.java, finish).setup()
    }

    @Test
    fun pinMovesACategoryToTheFavouriteOnes() {
        val exam = Robolectric.buildActivity(ExamActivity::class.java).setup().get()
        val list = exam.findViewById<RecyclerView>(R.id.examList)!!
        // Pinning moves the category under a favourites header at the top of the list, as child 0
        // and child 1 show.
        examRow(exam, "Прежняя программа").findViewById<View>(R.id.fixContentImage)!!.performClick()
        idle()
        val head = list.getChildAt(0)!!.findViewById<TextView>(R.id.headerContentTextView)!!
        assertEquals("Избранные категории:", head.text.toString())
        assertEquals("Прежняя программа", list.getChildAt(1)!!.findViewById<TextView>(R.id.contentTextView)!!.text.toString())
    }

    @Test
    fun categoryWithoutExamRulesShowsTheEmptyTestPanel() {
        val exam = Robolectric.buildActivity(ExamActivity::class.java).setup().get()
        // This category has no exam rules, so the exam has no questions and the test screen shows
        // bugScroll.
        val (test, tc) = startExam(exam, "Прежняя программа")
        assertTrue(tc.questions.isEmpty())
        assertEquals(View.VISIBLE, test.get().findViewById<View>(R.id.bugScroll)!!.visibility)
    }

    @Test
    fun ticketsOpenFromTheExamMenuAndStartTicketOne() {
        val exam = Robolectric.buildActivity(ExamActivity::class.java).setup().get()
        shadowOf(exam).clickMenuItem(R.id.action_ticket_exam)
        val intent = shadowOf(exam).nextStartedActivity
        assertEquals(TicketActivity::class.java.name, intent.component!!.className)
        val ticket = Robolectric.buildActivity(TicketActivity::class.java, intent).setup().get()
        idle()
        val list = ticket.findViewById<RecyclerView>(R.id.ticketList)!!
        assertEquals("Билет 1", list.getChildAt(0)!!.findViewById<TextView>(R.id.ticketTextView)!!.text.toString())
        list.getChildAt(0)!!.performClick()
        val tc = shadowOf(ticket).nextStartedActivity.getSerializableExtra("TEST_EXTRA") as TestClass
        assertEquals(TestType.TICKET, tc.testType)
        assertEquals(1, tc.currentStageNum)
        // Ticket 1 starts a TICKET test with stage number 1 and 24 questions.
        assertEquals(24, tc.questions.size)
    }

    @Test
    fun ticketScreenWithoutTicketsSurvivesAStaleSaveAndARandomPick() {
        val app = RuntimeEnvironment.getApplication()
        // Switches the saved category to cat-3, which must report success. A ticket save for cat-3
        // is then seeded, the list has no tickets, and a random pick starts nothing and only shows
        // a toast.
        assertTrue(updateSaveCategory(app, "cat-3"))
        val saved = TestClass().apply { testType = TestType.TICKET; categoryGuid = "cat-3"; currentStageNum = 1 }
        setSharedPrefString(app.getString(R.string.JSON_TICKET_PREF), Gson().toJson(saved), app)
        val ticket = Robolectric.buildActivity(TicketActivity::class.java).setup().get()
        assertEquals(0, ticket.findViewById<RecyclerView>(R.id.ticketList)!!.adapter!!.itemCount)
        shadowOf(ticket).clickMenuItem(R.id.action_random_ticket)
        assertNull(shadowOf(ticket).nextStartedActivity)
        assertEquals("Список билетов пуст", ShadowToast.getTextOfLatestToast())
    }
}
