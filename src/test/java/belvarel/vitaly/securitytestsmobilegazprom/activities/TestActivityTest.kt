package belvarel.vitaly.securitytestsmobilegazprom.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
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
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TestActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun exam(categoryId: Int) = TestClass().apply {
        testType = TestType.EXAM; this.categoryId = categoryId; categoryGuid = "cat-$categoryId"
        categoryText = "Категория $categoryId"; isThemeExist = true
    }.createNewExamTest(context)

    private fun start(test: TestClass) = Robolectric.buildActivity(TestActivity::class.java,
        Intent(context, TestActivity::class.java).putExtra(TestActivity.TEST_EXTRA, test)).setup().get()

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun waitFor(condition: () -> Boolean) {
        repeat(200) { if (condition()) return; Thread.sleep(20); idle() }
        assertTrue(condition())
    }

    private fun page(activity: TestActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<TestFragment>().first { it.isResumed }

    /** Chooses the right (or a wrong) answer on the shown page, then presses the floating button. */
    private fun answer(activity: TestActivity, right: Boolean) {
        val fragment = page(activity)
        val question = fragment.requireArguments().getSerializable("QUESTION_EXTRA") as QuestionClass
        val index = question.answers.indexOfFirst { it.isTrue == right }
        fragment.requireView().findViewById<LinearLayout>(R.id.answersTestLayout)!!.getChildAt(index).performClick()
        activity.findViewById<FloatingActionButton>(R.id.testFloatButton)!!.performClick()
        idle(300)
    }

    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun examIsTakenThroughThePagesAndItsVerdictShown() {
        setSharedPrefBoolean(context.getString(R.string.ERROR_SHOW_PREF), true, context)
        val activity = start(exam(1))
        assertEquals("Вопрос 1 из 10", text(activity, R.id.testIterationText))
        answer(activity, false)
        // the neutral colour while results are hidden, then the next page
        val tab = activity.findViewById<com.google.android.material.tabs.TabLayout>(R.id.testTab)!!.getTabAt(0)!!.customView!!
        assertEquals(ResourcesCompat.getColor(context.resources, R.color.chooseTestColor, null), (tab.background as ColorDrawable).color)
        assertEquals("Вопрос 2 из 10", text(activity, R.id.testIterationText))
        repeat(9) { answer(activity, true) }
        val finish = Robolectric.buildActivity(FinishActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals("СДАНО", text(finish, R.id.resultText))
        assertEquals("1 ошибка (10%)", text(finish, R.id.resultErrorText))
        val lines = finish.findViewById<LinearLayout>(R.id.finishStatisticPanel)!!.let { p -> (0 until p.childCount).map { (p.getChildAt(it) as TextView).text.toString() } }
        assertTrue(lines.containsAll(listOf("Всего вопросов: 10", "Верных ответов: 9 (90%)", "Ошибок: 1 (10%)", "Допускается 2 ошибки")))
        // review only the wrong answer, read-only
        finish.findViewById<View>(R.id.viewQuestionCard)!!.performClick()
        val review = start(shadowOf(finish).nextStartedActivity.getSerializableExtra(TestActivity.TEST_EXTRA) as TestClass)
        assertEquals("Ошибка 1 из 1", text(review, R.id.testIterationText))
        assertEquals("СДАНО, 1 ошибка", text(review, R.id.finishTestText))
    }
}
