/*
 * Robolectric tests of TestActivity running exams built by TestClass.createNewExamTest from the
 * bundled data, driven page by page through the views of TestFragment. answer() reads the shown
 * question from the arguments of the resumed fragment and taps the row whose answer matches the
 * wanted truth. It then optionally presses the floating button and advances the looper 300 ms so
 * delayed page changes run. Results travel forward as intents: each test captures the intent the
 * activity started and builds FinishActivity or a new TestActivity from it. Some saves land only
 * after the looper is idle, so waitFor polls shared preferences, and preferences set before
 * start() choose the behaviour under test.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.ErrorJsonSet
import belvarel.vitaly.securitytestsmobilegazprom.classes.ErrorQuestionClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.QuestionClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.StatisticClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.TestClass
import belvarel.vitaly.securitytestsmobilegazprom.enums.TestType
import belvarel.vitaly.securitytestsmobilegazprom.fragments.TestFragment
import belvarel.vitaly.securitytestsmobilegazprom.services.*
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TestActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * The category id also fixes the guid "cat-N" and the category text. The statistics and the
     * error report are later checked against that guid.
     */
    private fun exam(categoryId: Int) = TestClass().apply {
        testType = TestType.EXAM; this.categoryId = categoryId; categoryGuid = "cat-$categoryId"
        categoryText = "Категория $categoryId"; isThemeExist = true
    }.createNewExamTest(context)

    private fun start(test: TestClass) = Robolectric.buildActivity(TestActivity::class.java,
        Intent(context, TestActivity::class.java).putExtra(TestActivity.TEST_EXTRA, test)).setup()

    /**
     * idleFor moves the paused looper's clock forward by ms and runs everything due by then, so
     * posted delays up to that length fire. With the default of 0 it runs only the tasks already
     * due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun waitFor(condition: () -> Boolean) {
        // Polls up to 200 times, sleeping 20 ms and draining the looper each round, so about four
        // seconds in all. The final assert makes a timeout fail with the condition still false.
        repeat(200) { if (condition()) return; Thread.sleep(20); idle() }
        assertTrue(condition())
    }

    private fun page(activity: TestActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<TestFragment>().first { it.isResumed }

    /** Chooses the right (or a wrong) answer on the shown page, then presses the floating button. */
    private fun answer(activity: TestActivity, right: Boolean, next: Boolean = true) {
        val fragment = page(activity)
        val question = fragment.requireArguments().getSerializable("QUESTION_EXTRA") as QuestionClass
        // The row index is taken to be the answer's position in question.answers.
        val index = question.answers.indexOfFirst { it.isTrue == right }
        fragment.requireView().findViewById<LinearLayout>(R.id.answersTestLayout)!!.getChildAt(index).performClick()
        if (next) activity.findViewById<FloatingActionButton>(R.id.testFloatButton)!!.performClick()
        idle(300)
    }

    private fun tabColor(activity: TestActivity, position: Int) = (activity.findViewById<TabLayout>(R.id.testTab)!!
        .getTabAt(position)!!.customView!!.background as ColorDrawable).color

    private fun color(id: Int) = ResourcesCompat.getColor(context.resources, id, null)

    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun examIsTakenThroughThePagesAndItsVerdictShown() {
        setSharedPrefBoolean(context.getString(R.string.ERROR_SHOW_PREF), true, context)
        val activity = start(exam(1)).get()
        // An exam for category 1 holds 10 questions.
        assertEquals("Вопрос 1 из 10", text(activity, R.id.testIterationText))
        answer(activity, false)
        // the neutral colour while results are hidden, then the next page
        assertEquals(color(R.color.chooseTestColor), tabColor(activity, 0))
        assertEquals("Вопрос 2 из 10", text(activity, R.id.testIterationText))
        // One wrong and nine right answers give 1 error in 10, or 10%. With 2 errors allowed for
        // category 1, the verdict is passed.
        repeat(9) { answer(activity, true) }
        // The last press starts FinishActivity, and its intent is consumed here.
        val finish = Robolectric.buildActivity(FinishActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals("СДАНО", text(finish, R.id.resultText))
        assertEquals("1 ошибка (10%)", text(finish, R.id.resultErrorText))
        val lines = finish.findViewById<LinearLayout>(R.id.finishStatisticPanel)!!.let { p -> (0 until p.childCount).map { (p.getChildAt(it) as TextView).text.toString() } }
        assertTrue(lines.containsAll(listOf("Всего вопросов: 10", "Верных ответов: 9 (90%)", "Ошибок: 1 (10%)", "Допускается 2 ошибки")))
        // review only the wrong answer, read-only
        finish.findViewById<View>(R.id.viewQuestionCard)!!.performClick()
        // The review card starts a TestActivity whose test holds only the one wrongly answered
        // question.
        val review = start(shadowOf(finish).nextStartedActivity.getSerializableExtra(TestActivity.TEST_EXTRA) as TestClass).get()
        assertEquals("Ошибка 1 из 1", text(review, R.id.testIterationText))
        assertEquals("СДАНО, 1 ошибка", text(review, R.id.finishTestText))
    }

    @Test
    fun leftTestIsSavedAndResumedWhereItStood() {
        val controller = start(exam(1))
        answer(controller.get(), true)
        // Back opens a confirmation dialog, and its positive button leaves the test.
        controller.get().onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(controller.get().isFinishing)
        // The activity is taken to destroyed before waiting, because the save to JSON_EXAM_PREF
        // may land after the looper is idle.
        controller.pause().stop().destroy()
        val key = context.getString(R.string.JSON_EXAM_PREF)
        waitFor { key.getSharedPrefString(context) != null }
        // resumed as the app does it: the saved JSON back into a TestClass
        val saved = Gson().fromJson(key.getSharedPrefString(context), TestClass::class.java)
        val resumed = start(saved).get()
        // The resumed test stands on question 2. Tab 0 keeps the answered colour, and tab 1 shows
        // the disabled colour.
        assertEquals("Вопрос 2 из 10", text(resumed, R.id.testIterationText))
        assertEquals(color(R.color.chooseTestColor), tabColor(resumed, 0))
        assertEquals(color(R.color.disableTestColor), tabColor(resumed, 1))
    }

    @Test
    fun finishedExamLeavesTheTrimmedErrorSetAndItsStatistics() {
        // The error set is limited to 3 entries and already holds one old entry.
        setSharedPrefInt(context.getString(R.string.ERROR_SET_COUNT_PREF), 3, context)
        context.getString(R.string.JSON_ERROR_SET).setSharedPrefString(Gson().toJson(ErrorJsonSet().apply { list.add(ErrorQuestionClass("q-old", 1)) }), context)
        var refreshed = 0
        // Counts "updateContentsList" broadcasts sent through LocalBroadcastManager. Exactly one
        // is expected per finished exam.
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { refreshed++ }
        }, IntentFilter("updateContentsList"))
        val activity = start(exam(1)).get()
        repeat(10) { answer(activity, false) }
        val result = shadowOf(activity).nextStartedActivity
        val finished = result.getSerializableExtra(TestActivity.TEST_EXTRA) as TestClass
        val key = context.getString(R.string.JSON_ERROR_SET)
        // Waits until the stored error set has been trimmed to 3 entries.
        waitFor { Gson().fromJson(key.getSharedPrefString(context), ErrorJsonSet::class.java).list.size == 3 }
        // newest first, the oldest (q-old among them) trimmed away
        val expected = finished.questions.takeLast(3).reversed().map { q -> ErrorQuestionClass(q.guid, q.answers.first { it.isUserChoose }.id) }
        assertEquals(expected, Gson().fromJson(key.getSharedPrefString(context), ErrorJsonSet::class.java).list)
        // The head statistic counts one exam taken and none passed. The theme statistics add up to
        // 10 questions with 0 right.
        assertEquals(StatisticClass(1, 0), getCategoryStatisticHead(context, "cat-1"))
        val themes = getCategoryThemesStatistic(context, "cat-1").map { it.second }
        assertEquals(StatisticClass(10, 0), StatisticClass(themes.sumOf { it.count }, themes.sumOf { it.accept }))
        assertEquals(1, refreshed)
        val finish = Robolectric.buildActivity(FinishActivity::class.java, result).setup().get()
        assertEquals("НЕ СДАНО", text(finish, R.id.resultText))
        assertEquals("Успешных тестов: 0 из 1 (0%)", (finish.findViewById<LinearLayout>(R.id.finishExamStatisticPanel)!!.getChildAt(0) as TextView).text.toString())
        // work on the errors: the ten wrong questions, blank again
        finish.findViewById<View>(R.id.errorWorkCard)!!.performClick()
        val errorWork = shadowOf(finish).nextStartedActivity.getSerializableExtra(TestActivity.TEST_EXTRA) as TestClass
        // Error work makes a test of type ERROR over the 10 wrong questions, with none of them
        // answered yet.
        assertEquals(listOf(TestType.ERROR, 10, 0), listOf(errorWork.testType, errorWork.questionsCount, errorWork.questionsCompleteCount))
    }

    @Test
    fun testWithoutQuestionsShowsTheErrorPanelAndMailsItsReport() {
        // category 3 has no exam rules, so its exam comes out empty
        val activity = start(exam(3)).get()
        // An empty test shows the error panel in place of the pager.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bugScroll)!!.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.testPager)!!.visibility)
        activity.findViewById<View>(R.id.sendErrorCard)!!.performClick()
        // The started intent is a chooser, and the mail intent sits in its EXTRA_INTENT extra. The
        // attachment is shared through a content URI with the app's provider authority.
        val mail = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("belvarel.vitaly.securitytestsmobilegazprom.provider", mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
        val attachment = File(Environment.getExternalStorageDirectory(), "STM/EmailAttachments/email_send_attachment.txt")
        // The first line of the attachment carries the test as JSON, including its categoryGuid.
        assertTrue(attachment.readLines()[0].contains("\"categoryGuid\":\"cat-3\""))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageShowsTheResultKeepsABlockedChoiceAndFollowsTheFont() {
        // The result is shown at once and the first choice is blocked.
        setSharedPrefBoolean(context.getString(R.string.RESULT_SHOW_PREF), true, context)
        setSharedPrefBoolean(context.getString(R.string.CHOOSE_BLOCK_PREF), true, context)
        val activity = start(exam(1)).get()
        val fragment = page(activity)
        val question = fragment.requireArguments().getSerializable("QUESTION_EXTRA") as QuestionClass
        val answers = fragment.requireView().findViewById<LinearLayout>(R.id.answersTestLayout)!!
        val wrong = question.answers.indexOfFirst { !it.isTrue }
        val right = question.answers.indexOfFirst { it.isTrue }
        answers.getChildAt(wrong).performClick()
        // A second tap, on the right answer, follows the wrong one. Both rows are coloured, and
        // the tab stays false because the blocked first choice stands.
        answers.getChildAt(right).performClick()
        assertEquals(color(R.color.falseColor), (answers.getChildAt(wrong).background as ColorDrawable).color)
        assertEquals(color(R.color.trueColor), (answers.getChildAt(right).background as ColorDrawable).color)
        assertEquals(color(R.color.falseTestColor), tabColor(activity, 0))
        shadowOf(activity).clickMenuItem(R.id.action_font_test)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 0)
        idle()
        assertEquals(20 * context.resources.displayMetrics.scaledDensity, fragment.requireView().findViewById<TextView>(R.id.questionTestText)!!.textSize)
    }

    @Test
    fun examWhoseTimeRunsOutEndsAsFailed() {
        // A one-minute limit starts the clock at "01:00".
        setSharedPrefInt(context.getString(R.string.TIMER_MINUTE_PREF), 1, context)
        val activity = start(exam(1)).get()
        assertEquals("01:00", text(activity, R.id.timeTestText))
        answer(activity, true)
        // Advancing 65 seconds of looper time passes the minute. The exam ends as failed with
        // "Время вышло", and the statistics count one failed exam.
        idle(65_000)
        assertTrue(activity.isFinishing)
        val finish = Robolectric.buildActivity(FinishActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals(listOf("НЕ СДАНО", "Время вышло"), listOf(text(finish, R.id.resultText), text(finish, R.id.resultErrorText)))
        assertEquals(StatisticClass(1, 0), getCategoryStatisticHead(context, "cat-1"))
    }

    @Test
    fun autoAdvanceGoesToTheNextUnansweredQuestionAndEndsTheTest() {
        // With auto-advance on, exam(2) holds 3 questions.
        setSharedPrefBoolean(context.getString(R.string.AUTOPATH_PREF), true, context)
        val activity = start(exam(2)).get()
        // Starting on tab 1, question 2, answering moves to question 3 and then wraps to question
        // 1, the first one unanswered. Once all are answered the test finishes. Each idle of 700
        // ms lets the delayed move run.
        activity.findViewById<TabLayout>(R.id.testTab)!!.getTabAt(1)!!.select()
        answer(activity, true, next = false); idle(700)
        assertEquals("Вопрос 3 из 3", text(activity, R.id.testIterationText))
        answer(activity, true, next = false); idle(700)
        assertEquals("Вопрос 1 из 3", text(activity, R.id.testIterationText))
        answer(activity, false, next = false); idle(700)
        assertEquals(FinishActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun cancelledTestIsInterruptedUncountedAndNewTestStartsBlank() {
        // With the timer hidden, the time text is GONE.
        setSharedPrefBoolean(context.getString(R.string.TIMER_HIDE_PREF), true, context)
        val controller = start(exam(1))
        val activity = controller.get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.timeTestText)!!.visibility)
        answer(activity, false)
        // The pause stores the progress, and waitFor confirms that the save has landed.
        controller.pause().resume()
        val key = context.getString(R.string.JSON_EXAM_PREF)
        waitFor { key.getSharedPrefString(context) != null }
        shadowOf(activity).clickMenuItem(R.id.action_cancel_test)
        idle()
        val finish = Robolectric.buildActivity(FinishActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals("ПРЕРВАНО", text(finish, R.id.resultText))
        // Cancelling removes the save and records no statistics, so both reads return null.
        assertEquals(listOf(null, null), listOf(key.getSharedPrefString(context), getCategoryStatisticHead(context, "cat-1")))
        finish.findViewById<View>(R.id.newTestCard)!!.performClick()
        val next = shadowOf(finish).nextStartedActivity.getSerializableExtra(TestActivity.TEST_EXTRA) as TestClass
        // The new-test card starts a blank exam of 10 questions.
        assertEquals(listOf(TestType.EXAM, 10, 0), listOf(next.testType, next.questionsCount, next.questionsCompleteCount))
    }

    @Test
    fun againTestOpensANewScreenThatKeepsTheSharedReference() {
        val controller = start(exam(1))
        val activity = controller.get()
        shadowOf(activity).clickMenuItem(R.id.action_again_test)
        val intent = shadowOf(activity).nextStartedActivity
        val test = intent.getSerializableExtra(TestActivity.TEST_EXTRA) as TestClass
        // "Again" finishes the current screen and starts a fresh test of 10 questions.
        assertEquals(listOf(true, 10), listOf(activity.isFinishing, test.questionsCount))
        val again = Robolectric.buildActivity(TestActivity::class.java, intent).setup().get()
        // The old screen is destroyed after the new one is set up, and testActivityReference must
        // still point at the new one.
        controller.pause().stop().destroy()
        assertSame(again, testActivityReference)
    }
}
