/*
 * Robolectric tests of the question list, which is opened from the home screen's drawer, and of
 * the dialogs and edit screen reached from it. `openQuestions` builds the list from the intent the
 * drawer started and waits for its background load. It also keeps the controller in `questions`,
 * so later steps can pause, resume or recreate the screen. Rows and dialog lists are checked
 * through `holder`, which makes and binds a fresh row with the list's own adapter instead of
 * laying the list out. Preferences are written through `pref` before or during a test to switch
 * features on.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.adapters.QuestionViewHolder
import belvarel.vitaly.securitytestsmobilegazprom.services.getCurrentCategory
import belvarel.vitaly.securitytestsmobilegazprom.services.getFavoriteQuestionsGuid
import belvarel.vitaly.securitytestsmobilegazprom.services.getNoteCount
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefInt
import belvarel.vitaly.securitytestsmobilegazprom.services.setSharedPrefBoolean
import belvarel.vitaly.securitytestsmobilegazprom.services.updateQuestionText
import org.junit.Assert.assertEquals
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
import java.time.Duration

/** The question list, its filters and dialogs, and question editing, entered from the main screen's drawer. */
@RunWith(RobolectricTestRunner::class)
class QuestionScreensTest {
    /**
     * A new application per test, so preferences, favourites and notes start empty each time.
     */
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Set only by `openQuestions`; the tests that pause, resume or recreate the list must call it
     * first.
     */
    private lateinit var questions: ActivityController<QuestionActivity>

    /**
     * With the default 0 it runs only tasks already due; a larger value also moves the clock, as
     * needed to let tap blocks expire.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Polls up to 250 times at 20 ms, about five seconds, running the main looper between tries so
     * background results arrive; fails if the condition never holds.
     */
    private fun waitFor(cond: () -> Boolean) {
        var i = 0
        while (!cond() && i++ < 250) { Thread.sleep(20); idle() }
        assertTrue(cond())
    }

    private fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!
    private fun <T : View> android.app.Dialog.v(id: Int): T = findViewById<T>(id)!!
    private fun <T : View> View.v(id: Int): T = findViewById<T>(id)!!

    /**
     * Writes a boolean preference, true unless `on` is false; screens read these flags when they
     * build or bind, so timing matters.
     */
    private fun pref(name: Int, on: Boolean = true) = setSharedPrefBoolean(ctx.getString(name), on, ctx)

    /** Opens the question list from the drawer item "ВОПРОСЫ" of the main screen and waits for the load. */
    private fun openQuestions(): QuestionActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.v<DrawerLayout>(R.id.appDrawer).openDrawer(GravityCompat.START, false)
        val nav = main.v<RecyclerView>(R.id.navigationRecycler)
        // The drawer rows are found by binding each position through `holder`, so no layout pass
        // is needed.
        val item = (0 until nav.adapter!!.itemCount).first { holder(nav, it).itemView.v<TextView>(R.id.navigationItemText).text == "ВОПРОСЫ" }
        holder(nav, item).itemView.performClick()
        // The list screen is built from the intent the drawer click really sent, and its
        // controller is kept for later lifecycle steps.
        questions = Robolectric.buildActivity(QuestionActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val act = questions.get()
        // The progress bar is hidden once the background load of the questions is done.
        waitFor { act.v<View>(R.id.progressBarQuestion).visibility == View.GONE }
        return act
    }

    /** A row of a list, made and bound by the list's own adapter. */
    @Suppress("UNCHECKED_CAST")
    private fun holder(list: RecyclerView, pos: Int): RecyclerView.ViewHolder {
        // The unchecked cast lets the generic adapter create and bind a holder of any view type.
        // The row made here is new and not attached to the list, so it reflects the adapter's data
        // at call time.
        val a = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return a.createViewHolder(list, a.getItemViewType(pos)).also { a.bindViewHolder(it, pos) }
    }

    /**
     * The cast gives access to the holder's fields, such as answers, picture and buttons.
     */
    private fun row(act: QuestionActivity, pos: Int) = holder(act.v(R.id.questionList), pos) as QuestionViewHolder

    /**
     * The adapter is null until loading ends; callers open the list first.
     */
    private fun count(act: QuestionActivity) = act.questionAdapter!!.itemCount

    private fun info(act: QuestionActivity) = act.v<TextView>(R.id.topQuestionText).text.toString()

    private fun dialogView(act: QuestionActivity, tag: String): android.app.Dialog {
        idle()
        return (act.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!
    }

    /**
     * One boolean per answer, true where its background is the true-answer colour; the cast fails
     * if an answer has another kind of background.
     */
    private fun answerTints(r: QuestionViewHolder) = (0 until r.answersLayout.childCount).map {
        (r.answersLayout.getChildAt(it).background as ColorDrawable).color == ctx.getColor(R.color.trueColor)
    }

    @Test
    fun browseCategoryQuestions() {
        val act = openQuestions()
        // The current category holds 24 questions, and the header counts the same number.
        assertEquals(24, count(act))
        assertTrue(info(act), info(act).contains("выбрано вопросов: 24"))
        // q-001: four answers, the first one is true and tinted
        assertEquals(listOf(true, false, false, false), answerTints(row(act, 0)))
        // Only some questions carry a picture: the fifth does, the first does not.
        assertEquals(View.VISIBLE, row(act, 4).pic.visibility)
        assertEquals(View.GONE, row(act, 0).pic.visibility)
        val mediumSize = row(act, 0).name.textSize

        shadowOf(act).clickMenuItem(R.id.action_goto_question)
        val goto = ShadowDialog.getLatestDialog() as AlertDialog
        // The go-to dialog offers a single entry here, which is then picked.
        assertEquals(1, goto.listView.adapter.count)
        goto.listView.performItemClick(null, 0, 0)

        shadowOf(act).clickMenuItem(R.id.action_font_question)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)
        assertEquals(3, getSharedPrefInt(ctx.getString(R.string.FONT_PREF), ctx))
        assertTrue(row(act, 0).name.textSize > mediumSize)

        pref(R.string.HIDE_ACCEPT_PREF)
        // The flag is read when a row is bound, so a row made after setting it shows no
        // true-answer tint.
        assertEquals(listOf(false, false, false, false), answerTints(row(act, 0)))
    }

    @Test
    fun searchAndFilterQuestions() {
        // The text of q-003 is changed in storage before the screen opens, and
        // CHANGE_QUESTION_PREF makes the filter of edited questions available.
        assertTrue(updateQuestionText(ctx, "q-003", "Изменённый текст", false))
        pref(R.string.CHANGE_QUESTION_PREF)
        val act = openQuestions()
        shadowOf(act).clickMenuItem(R.id.action_search_question)
        assertEquals(View.VISIBLE, act.v<View>(R.id.searchLayoutQuestion).visibility)
        val search = act.v<EditText>(R.id.searchTextQuestion)
        search.setText("охранник")
        // "охранник" matches some but not all 24 questions.
        assertTrue(count(act) in 1..23)
        // the matches are highlighted
        assertTrue((0 until count(act)).any { (row(act, it).name.text as? Spanned)?.getSpans(0, 1000, ForegroundColorSpan::class.java)?.isNotEmpty() == true })
        assertTrue(info(act).contains("выбрано вопросов: ${count(act)}"))
        // a search with no match shows the "nothing found" text
        search.setText("нет такого слова")
        assertEquals(0, count(act))
        assertEquals(View.VISIBLE, act.v<View>(R.id.nothingQuestion).visibility)
        // Clearing the search restores the whole category.
        act.v<View>(R.id.clearButtonQuestion).performClick()
        assertEquals(24, count(act))

        shadowOf(act).clickMenuItem(R.id.action_theme_question)
        val themes = dialogView(act, "DIALOG_TAG").v<RecyclerView>(R.id.dialogList)
        assertEquals(3, themes.adapter!!.itemCount)
        holder(themes, 2).itemView.performClick()
        // Theme item 2 keeps only the questions numbered 13 to 24, read back from each row's "№ "
        // label.
        assertEquals((13..24).toList(), (0 until count(act)).map { row(act, it).num.text.toString().substringAfter("№ ").toInt() })
        assertEquals("«Специальные средства и оружие»", act.v<TextView>(R.id.themeQuestionText).text.toString())
        shadowOf(act).clickMenuItem(R.id.action_theme_question)
        // Theme item 0 brings back all 24 questions and hides the theme panel.
        holder(dialogView(act, "DIALOG_TAG").v(R.id.dialogList), 0).itemView.performClick()
        assertEquals(24, count(act))
        assertEquals(View.GONE, act.v<View>(R.id.themeFilterPanel).visibility)

        assertTrue(act.v<Toolbar>(R.id.toolBarQuestion).menu.findItem(R.id.action_filter_change).isVisible)
        shadowOf(act).clickMenuItem(R.id.action_filter_change)
        // The edited-questions filter leaves only q-003, showing its new text.
        assertEquals(1, count(act))
        assertEquals("Изменённый текст", row(act, 0).name.text.toString())
        act.v<View>(R.id.removeChangeFilterButton).performClick()
        assertEquals(24, count(act))
    }

    @Test
    fun changeCurrentCategory() {
        val act = openQuestions()
        shadowOf(act).clickMenuItem(R.id.action_filter_category)
        val dialog = dialogView(act, "FILTER_CATEGORY_TAG")
        val list = dialog.v<RecyclerView>(R.id.categoryDialogList)
        // The full category count is kept to check that clearing the search restores it.
        val all = list.adapter!!.itemCount
        dialog.v<EditText>(R.id.editDialogSearch).setText("ничего")
        assertEquals(0, list.adapter!!.itemCount)
        dialog.v<View>(R.id.clearDialog).performClick()
        assertEquals(all, list.adapter!!.itemCount)
        // Searching "6" leaves one category, and choosing it makes cat-2 the current one.
        dialog.v<EditText>(R.id.editDialogSearch).setText("6")
        assertEquals(1, list.adapter!!.itemCount)
        holder(list, 0).itemView.performClick()
        assertEquals("cat-2", getCurrentCategory(ctx).guid)
        // The list reloads in the background for the new category, so the count of 6 is awaited.
        waitFor { act.questionAdapter != null && count(act) == 6 }
        assertTrue(info(act), info(act).contains("выбрано вопросов: 6"))
    }

    @Test
    fun questionCardNotesFavouritesShareAndReport() {
        val act = openQuestions()
        // the favourite star of a row
        row(act, 1).starButton.performClick()
        assertEquals(listOf("q-002"), getFavoriteQuestionsGuid(ctx))
        row(act, 1).starButton.performClick()
        assertTrue(getFavoriteQuestionsGuid(ctx).isEmpty())

        row(act, 0).itemView.performClick()
        val card = dialogView(act, "QUESTION_DIALOG_TAG") as AlertDialog
        assertEquals("Вопрос № 1", card.v<TextView>(R.id.questionDialogName).text.toString())
        // Switches the card to its notes panel, where the note buttons below live.
        card.v<View>(R.id.noteImageButton).performClick()
        val note = card.v<EditText>(R.id.addTextView)
        // an empty note is not saved, deleting with no notes only tells so
        card.v<View>(R.id.addViewBtn).performClick()
        card.v<View>(R.id.deleteImageButton).performClick()
        assertEquals("Заметок нет", ShadowToast.getTextOfLatestToast())
        note.setText("Проверить по приказу")
        card.v<View>(R.id.addViewBtn).performClick()
        // Only the non-empty note is saved, and the row bound after it shows the note mark.
        assertEquals(1, getNoteCount(ctx, "q-001"))
        assertTrue(card.v<TextView>(R.id.noteTextView).text.contains("Проверить по приказу"))
        assertEquals(View.VISIBLE, row(act, 0).noteImage.visibility)
        card.v<View>(R.id.deleteImageButton).performClick()
        assertEquals(0, getNoteCount(ctx, "q-001"))
        assertEquals(View.VISIBLE, card.v<View>(R.id.nothingPanelQuestion).visibility)
        // With the panel empty, the same button brings the deleted note back: the count goes from
        // 0 to 1.
        card.v<View>(R.id.deleteImageButton).performClick()
        assertEquals(1, getNoteCount(ctx, "q-001"))
        card.v<View>(R.id.backImageButton).performClick()
        // Going back shows the question view again, numbered "1".
        assertEquals("1", card.v<TextView>(R.id.numberTextView).text.toString())

        card.v<View>(R.id.starOrShareButton).performClick()
        // The share is sent as a chooser, so the real send intent sits in EXTRA_INTENT.
        val share = shadowOf(act).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("[+] 1."))
        // The neutral button mails a report to the app's address, with the question's guid in the
        // subject.
        card.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        val mail = shadowOf(act).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(ctx.getString(R.string.email_text), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)!!.contains("q-001"))
        card.dismiss()

        // the link of q-014 opens its document in a browser
        assertEquals(View.GONE, row(act, 0).descPic.visibility)
        // Waits out the tap block before the link picture is tapped.
        idle(1000)
        // Position 13 is the fourteenth question, q-014, the one whose link is asked about.
        row(act, 13).descPic.performClick()
        val link = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Статья 37 УК РФ о необходимой обороне. Открыть текст закона?", link.v<TextView>(android.R.id.message).text.toString())
        link.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        // Agreeing in the link dialog starts an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(act).nextStartedActivity.action)
    }

    @Test
    fun questionCardRebuiltByRotationStartsInTheQuestionView() {
        val act = openQuestions()
        row(act, 0).itemView.performClick()
        val before = dialogView(act, "QUESTION_DIALOG_TAG")
        before.v<View>(R.id.noteImageButton).performClick()
        before.v<EditText>(R.id.addTextView).setText("Проверить по приказу")
        before.v<View>(R.id.addViewBtn).performClick()
        // A note is added and then deleted before rotation, so the card is left showing its notes
        // panel.
        before.v<View>(R.id.deleteImageButton).performClick()
        // `recreate` rebuilds the activity, and the dialog fragment is restored on the new one
        // under the same tag.
        val rotated = questions.recreate().get()
        val card = dialogView(rotated, "QUESTION_DIALOG_TAG")
        card.v<View>(R.id.starOrShareButton).performClick()
        val share = shadowOf(rotated).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The rebuilt card shares the question text, so it came back in the question view.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("[+] 1."))
        // its delete button deletes again, it does not restore the notes deleted before
        card.v<View>(R.id.noteImageButton).performClick()
        card.v<View>(R.id.deleteImageButton).performClick()
        assertEquals(0, getNoteCount(ctx, "q-001"))
    }

    @Test
    fun editQuestionAndRestoreIt() {
        // CHANGE_QUESTION_PREF must be set before the list opens for the row's edit button to
        // work.
        pref(R.string.CHANGE_QUESTION_PREF)
        val act = openQuestions()
        row(act, 0).changeButton.performClick()
        // The list is paused so it can be resumed later and show the edits.
        questions.pause()
        val change = Robolectric.buildActivity(ChangeActivity::class.java, shadowOf(act).nextStartedActivity).setup()
        val edit = change.get()
        val list = edit.v<RecyclerView>(R.id.changeList)
        assertEquals(10, list.adapter!!.itemCount)

        // Waits out the tap block, opens the edit dialog of a row, enters the text and saves it
        // with the neutral button.
        fun editRow(pos: Int, text: String) {
            idle(1000)
            holder(list, pos).itemView.performClick()
            idle()
            val dialog = (edit.supportFragmentManager.findFragmentByTag("CHANGE_DIALOG_TAG") as DialogFragment).dialog as AlertDialog
            dialog.v<EditText>(R.id.changeEditText).setText(text)
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
            idle()
        }
        // an empty text is refused and the dialog stays
        editRow(1, "  ")
        assertEquals("Текст пуст", ShadowToast.getTextOfLatestToast())
        (edit.supportFragmentManager.findFragmentByTag("CHANGE_DIALOG_TAG") as DialogFragment).dismiss()
        editRow(1, "Новый текст вопроса")
        editRow(5, "Новый ответ")
        // Row 5 marks the edited answer as true; back in the list it is answer 2, and the tint
        // moves there: false, true, false, false.
        holder(list, 5).itemView.v<ImageView>(R.id.trueChangeImage).performClick()
        // the original question, as a card where the star adds it to the favourites
        shadowOf(edit).clickMenuItem(R.id.action_default_change)
        idle()
        val original = (edit.supportFragmentManager.findFragmentByTag("QUESTION_DIALOG_CHANGE_TAG") as DialogFragment).dialog as AlertDialog
        assertTrue(original.v<TextView>(R.id.nameQuestionTextDialog).text.startsWith("Какой документ"))
        original.v<View>(R.id.starOrShareButton).performClick()
        assertEquals(listOf("q-001"), getFavoriteQuestionsGuid(ctx))
        original.dismiss()
        change.pause()
        questions.resume()
        // Resuming the list reloads it in the background, so the new question text is awaited.
        waitFor { count(act) == 24 && row(act, 0).name.text.toString() == "Новый текст вопроса" }
        assertEquals("2. Новый ответ", (row(act, 0).answersLayout.getChildAt(1) as TextView).text.toString())
        assertEquals(listOf(false, true, false, false), answerTints(row(act, 0)))
        // An edited question carries a mark in its row.
        assertEquals(View.VISIBLE, row(act, 0).changeImage.visibility)
        // an edited question is not reported as an error
        row(act, 0).itemView.performClick()
        val card = dialogView(act, "QUESTION_DIALOG_TAG") as AlertDialog
        card.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // Reporting an edited question only shows a toast; no mail is started.
        assertEquals("Вопрос изменён пользователем", ShadowToast.getTextOfLatestToast())
        card.dismiss()

        questions.pause()
        change.resume()
        idle(1000)
        // Undo asks for confirmation first; the positive button restores the stored question.
        shadowOf(edit).clickMenuItem(R.id.action_undo_change)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        change.pause()
        questions.resume()
        // After undo the list shows the first text again, the first answer is true once more and
        // the edit mark is gone.
        waitFor { count(act) == 24 && row(act, 0).name.text.toString().startsWith("Какой документ") }
        assertEquals(listOf(true, false, false, false), answerTints(row(act, 0)))
        assertEquals(View.GONE, row(act, 0).changeImage.visibility)
    }
}
