/*
 * Exercises the staged training screens: starting and passing a stage, the stage list's locks, the
 * stage question list, the level and category menus, resetting progress, and restarting a finished
 * course. Stage number and percent are seeded and read through the services functions keyed by the
 * category guid "cat-1". A saved test is seeded as JSON in a preference, so state is prepared
 * before an activity is built. Moves between screens go through next, which pops the intent the
 * previous activity started, checks its target class and builds that activity from it.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.adapters.QuestionViewHolder
import belvarel.vitaly.securitytestsmobilegazprom.adapters.StageHolder
import belvarel.vitaly.securitytestsmobilegazprom.classes.TestClass
import belvarel.vitaly.securitytestsmobilegazprom.services.getCurrentStageByCategoryGuid
import belvarel.vitaly.securitytestsmobilegazprom.services.getStagePercentByCategoryGuid
import belvarel.vitaly.securitytestsmobilegazprom.services.saveCurrentEducateStage
import belvarel.vitaly.securitytestsmobilegazprom.services.saveFinishEducate
import belvarel.vitaly.securitytestsmobilegazprom.services.savePercentEducateStage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.fragment.app.DialogFragment
import android.widget.LinearLayout
import com.google.gson.Gson
import belvarel.vitaly.securitytestsmobilegazprom.services.setSharedPrefString
import org.robolectric.shadows.ShadowToast
import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable

@RunWith(RobolectricTestRunner::class)
class EducateTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Pops the intent, so a later peek or pop sees the following one. The test fails when no
     * activity was started or when the target differs from cls.
     */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!

    private fun text(a: Activity, id: Int) = a.v<TextView>(id).text.toString()

    /**
     * measure(0, 0) passes UNSPECIFIED specs, then the list is laid out at 1000x10000 pixels so
     * view holders exist for findViewHolderForAdapterPosition.
     */
    private fun list(a: Activity, id: Int) = a.v<RecyclerView>(id).apply {
        measure(0, 0); layout(0, 0, 1000, 10000)
    }

    @Test
    fun passingStageOneShowsStageTwo() {
        val educate = Robolectric.buildActivity(EducateActivity::class.java).setup().get()
        assertEquals("1-й этап из 2", text(educate, R.id.currentStageText))
        assertEquals("Охранник 4 разряда, сложность средняя", text(educate, R.id.topEducateText))
        educate.v<View>(R.id.currentEducateLayout).performClick()
        // peek leaves the intent in the queue, so next below can still pop it.
        val startIntent = shadowOf(educate).peekNextStartedActivity()
        val questions = (startIntent.getSerializableExtra("TEST_EXTRA") as TestClass).questions
        // Stage one draws questions numbered 1 to 6 and 13 to 18, twelve in all.
        assertEquals(((1..6) + (13..18)).toSet(), questions.map { it.num }.toSet())
        val test = next(educate, TestActivity::class.java)
        // Each question gets its right answer, then updateQuestion is called for that index, as
        // answering in order would do.
        questions.forEachIndexed { i, q ->
            test.setUserAnswer(q.id, q.answers.first { it.isTrue }.id)
            test.updateQuestion(i)
        }
        test.v<View>(R.id.testFloatButton).performClick()
        idle()
        val finish = next(test, FinishActivity::class.java)
        // Passing an educate stage shows the stage-passed text on the finish screen, and progress
        // moves to stage 2 with 100 stored for stage 1.
        assertEquals(View.VISIBLE, finish.v<View>(R.id.educateAcceptText).visibility)
        assertEquals("1-й этап обучения пройден", text(finish, R.id.educateAcceptText))
        assertEquals(2, getCurrentStageByCategoryGuid(context, "cat-1"))
        assertEquals(100, getStagePercentByCategoryGuid(context, "cat-1", 1))
        // The EducateActivity is the same instance built earlier and is not rebuilt. It now shows
        // stage 2 and 50%, meaning one of two stages is done.
        assertEquals("2-й этап из 2", text(educate, R.id.currentStageText))
        assertEquals("50%", text(educate, R.id.progressEducateText))
    }

    @Test
    fun stageListLocksStagesAboveTheCurrentOne() {
        // Seeds a saved educate test for cat-1 at stage 1. This is what gives the first stage its
        // save mark and the continue dialog below.
        val saved = TestClass().apply { categoryGuid = "cat-1"; currentStageNum = 1 }
        setSharedPrefString(context.getString(R.string.JSON_EDUCATE_REMASTER_PREF), Gson().toJson(saved), context)
        val controller = Robolectric.buildActivity(StageActivity::class.java).setup()
        val stage = controller.get()
        val rv = list(stage, R.id.stageList)
        assertEquals(2, rv.adapter!!.itemCount)
        // Stage 2 lies above the current stage 1. It has no save mark, and clicking it only shows
        // a toast and starts nothing.
        val second = rv.findViewHolderForAdapterPosition(1) as StageHolder
        assertEquals(View.GONE, second.stageSavePic.visibility)
        second.itemView.performClick()
        assertEquals("Успешно пройдите предыдущие этапы", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(stage).peekNextStartedActivity())
        val first = rv.findViewHolderForAdapterPosition(0) as StageHolder
        assertEquals(View.VISIBLE, first.stageSavePic.visibility)
        first.stagePic.performClick()
        // The stage picture starts a screen carrying STAGE_EXTRA 1; the default of 0 would mean
        // the extra is missing.
        assertEquals(1, shadowOf(stage).nextStartedActivity.getIntExtra("STAGE_EXTRA", 0))
        controller.pause().resume()
        first.itemView.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val resumed = shadowOf(stage).nextStartedActivity.getSerializableExtra("TEST_EXTRA") as TestClass
        assertEquals(listOf("placeStageContinueTest"), resumed.placesList)
    }

    @Test
    fun stageQuestionsHideAndShowTrueAnswers() {
        val intent = Intent(context, QuestionEducateActivity::class.java).putExtra("STAGE_EXTRA", 1)
        val activity = Robolectric.buildActivity(QuestionEducateActivity::class.java, intent).setup().get()
        val rv = list(activity, R.id.questionEducateList)
        // The list for stage 1 holds 12 questions, matching the twelve drawn for that stage.
        assertEquals(12, rv.adapter!!.itemCount)
        // Reads the first row, which must be question 1. A non-zero ColorDrawable behind its first
        // answer is taken as the right answer being highlighted; color 0 is transparent.
        fun trueMarked(): Boolean {
            val h = rv.findViewHolderForAdapterPosition(0) as QuestionViewHolder
            assertEquals("Вопрос № 1", h.num.text.toString())
            val bg = h.answersLayout.getChildAt(0).background
            return bg is ColorDrawable && bg.color != 0
        }
        assertTrue(trueMarked())
        // Row 4 shows a picture, and row 7's description picture opens a dialog.
        assertEquals(View.VISIBLE, (rv.findViewHolderForAdapterPosition(4) as QuestionViewHolder).pic.visibility)
        (rv.findViewHolderForAdapterPosition(7) as QuestionViewHolder).descPic.performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("FAVORITE_DIALOG_TAG") != null)
        // After the switch is turned on, the list is laid out again so the rows rebind, and the
        // highlight must then be gone.
        activity.v<SwitchCompat>(R.id.emptyAcceptSwitch).isChecked = true
        list(activity, R.id.questionEducateList)
        assertFalse(trueMarked())
    }

    @Test
    fun levelAndCategoryAreChosenFromTheMenu() {
        val controller = Robolectric.buildActivity(EducateActivity::class.java).setup()
        val educate = controller.get()
        shadowOf(educate).clickMenuItem(R.id.action_educate_level)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        assertEquals("Охранник 4 разряда, сложность высокая", text(educate, R.id.topEducateText))
        educate.v<View>(R.id.currentEducateLayout).performClick()
        val started = shadowOf(educate).nextStartedActivity.getSerializableExtra("TEST_EXTRA") as TestClass
        assertEquals(0.0, started.percentAccept, 0.0)
        controller.pause().resume()
        shadowOf(educate).clickMenuItem(R.id.action_educate_category)
        idle()
        // The category picker is found under FILTER_CATEGORY_TAG. Choosing row 1 switches to
        // another category, and progress shows stage 1.
        val dialog = (educate.supportFragmentManager.findFragmentByTag("FILTER_CATEGORY_TAG") as DialogFragment).dialog!!
        val rv = dialog.findViewById<RecyclerView>(R.id.categoryDialogList)!!.apply { measure(0, 0); layout(0, 0, 1000, 5000) }
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("Охранник 6 разряда, сложность высокая", text(educate, R.id.topEducateText))
        assertEquals("1-й этап из 2", text(educate, R.id.currentStageText))
        // The last child of the theme block is the total-count text. The cast fails if that child
        // is not a TextView.
        assertEquals("Всего 3 вопроса", (educate.v<LinearLayout>(R.id.themeLinearEducate).let { it.getChildAt(it.childCount - 1) } as TextView).text.toString())
    }

    @Test
    fun resetProgressReturnsToStageOne() {
        // Seeds cat-1 at stage 2 with 100 for stage 1. After confirming the clear dialog, the
        // screen is back at stage 1 and the stage 1 percent reads -1.
        saveCurrentEducateStage(context, "cat-1", 2)
        savePercentEducateStage(context, "cat-1", 1, 100)
        val educate = Robolectric.buildActivity(EducateActivity::class.java).setup().get()
        assertEquals("2-й этап из 2", text(educate, R.id.currentStageText))
        shadowOf(educate).clickMenuItem(R.id.action_educate_clear)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("1-й этап из 2", text(educate, R.id.currentStageText))
        assertEquals(-1, getStagePercentByCategoryGuid(context, "cat-1", 1))
    }

    @Test
    fun finishedCourseOffersToStartAgain() {
        // A finished course shows a restart label at 100%. Tapping the layout only resets to stage
        // 1 and starts no activity.
        saveCurrentEducateStage(context, "cat-1", 2)
        saveFinishEducate(context, "cat-1")
        val educate = Robolectric.buildActivity(EducateActivity::class.java).setup().get()
        assertEquals("Начать заново", text(educate, R.id.currentStageText))
        assertEquals("100%", text(educate, R.id.progressEducateText))
        educate.v<View>(R.id.currentEducateLayout).performClick()
        assertEquals("1-й этап из 2", text(educate, R.id.currentStageText))
        assertEquals(null, shadowOf(educate).peekNextStartedActivity())
    }
}
