/*
 * Robolectric tests that drive the favourites, my-errors, notes and search screens. Each test
 * stores its data through the app's service functions before it builds a screen, then taps views
 * and menu items and checks both what is shown and what ends up in shared preferences. The helpers
 * carry each step forward. `next` turns the intent a screen last started into the next built
 * activity. `idle` and `later` drain the main looper, and `waitFor` polls until background work
 * posts its result back. `rows` lays out a RecyclerView so its rows can be found, and `yes`
 * confirms the latest dialog.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.ErrorJsonSet
import belvarel.vitaly.securitytestsmobilegazprom.classes.ErrorQuestionClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.TestClass
import belvarel.vitaly.securitytestsmobilegazprom.enums.TestType
import belvarel.vitaly.securitytestsmobilegazprom.enums.HelpEnum
import com.google.android.material.floatingactionbutton.FloatingActionButton
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import belvarel.vitaly.securitytestsmobilegazprom.services.getAllNotes
import belvarel.vitaly.securitytestsmobilegazprom.services.getFavoriteQuestionsGuid
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefString
import belvarel.vitaly.securitytestsmobilegazprom.services.saveNote
import belvarel.vitaly.securitytestsmobilegazprom.services.setFavoriteQuestion
import belvarel.vitaly.securitytestsmobilegazprom.services.setSharedPrefString
import com.google.gson.Gson
import java.time.Duration
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MyListsTest {
    /**
     * Robolectric gives each test a new application, so favourites, notes and errors stored by one
     * test do not carry into the next.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The preference key under which the error list is kept as JSON; tests read and rewrite it
     * directly to check what the error screens store.
     */
    private val errorSetKey = context.getString(R.string.JSON_ERROR_SET)

    /**
     * The `!!` makes a wrong id fail right at the lookup instead of later as a null pointer.
     */
    private fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!
    private fun <T : View> View.v(id: Int): T = findViewById<T>(id)!!

    /**
     * Runs only the main-looper tasks already due; unlike `later`, it does not move the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the screens' short tap block (BLOCK_DEFAULT_DELAY) run out. */
    private fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Waits for a doAsync task of the app to finish. */
    private fun waitFor(cond: () -> Boolean) {
        // Polls at most 250 times with 20 ms sleeps, about five seconds. It runs the main looper
        // each round so results posted back from a background thread are delivered. The final
        // assert fails the test if the condition never held.
        var n = 0
        while (!cond() && n++ < 250) { Thread.sleep(20); idle() }
        assertTrue(cond())
    }

    /** Builds the activity the given one started last, as the system would. */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): ActivityController<T> {
        // `nextStartedActivity` takes the intent off the shadow's queue, so each start can be
        // consumed only once; the class check fails if the screen started something else.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        // `setup` drives the new activity through creation to the resumed state using the intent
        // that was really sent.
        return Robolectric.buildActivity(cls, intent).setup()
    }

    /**
     * Lets a controller hand out the intent of its activity, as read by the started screen.
     */
    private val ActivityController<*>.intent get() = get().intent

    /** Opens the drawer of the home screen and taps the item with this label. */
    private fun fromDrawer(label: String): Activity {
        // A fresh home screen each call; the drawer opens without animation (false) so its items
        // can be laid out at once.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.v<DrawerLayout>(R.id.appDrawer).openDrawer(GravityCompat.START, false)
        // The label must match exactly; `first` throws if no drawer row has it.
        rows(main.v(R.id.navigationRecycler))
            .first { it.v<TextView>(R.id.navigationItemText).text == label }.performClick()
        return main
    }

    private fun rows(list: RecyclerView): List<View> {
        // Measures and lays out at 1000 × 20000 px so the RecyclerView attaches every row that
        // fits. Only attached children are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * For each row, joins whichever of the four text views it has; ids missing from a row are
     * skipped, so the same helper serves notes, favourites and search rows.
     */
    private fun texts(list: RecyclerView) = rows(list).map { r ->
        listOf(R.id.noteDataText, R.id.headerNotesText, R.id.nameQuestionText, R.id.searchDataText)
            .mapNotNull { r.findViewById<TextView>(it)?.text?.toString() }.joinToString()
    }

    /**
     * The first idle lets a dialog shown by posted code appear, and the second runs the work its
     * positive button triggers.
     */
    private fun yes() {
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Dialog fragments are committed through a fragment transaction, so the looper must run before
     * the tag can be found.
     */
    private fun dialogOf(a: AppCompatActivity, tag: String): AlertDialog {
        idle()
        return (a.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
    }

    /**
     * Picks the first category row whose text contains `shortName`; with "6" that is any row
     * containing that digit.
     */
    private fun chooseCategory(a: AppCompatActivity, tag: String, shortName: String) {
        val list = dialogOf(a, tag).findViewById<RecyclerView>(R.id.categoryDialogList)!!
        rows(list).first { it.v<TextView>(R.id.categoryDialogText).text.contains(shortName) }.performClick()
        idle()
    }

    @Test
    fun favouritesListRemoveCategoryTestAndClear() {
        // Both favourites are stored before the home screen is built, so the favourites screen
        // reads them on creation.
        assertTrue(setFavoriteQuestion(true, context, "q-001"))
        assertTrue(setFavoriteQuestion(true, context, "q-013"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.v<View>(R.id.starHomeButton).performClick()
        val ctl = next(main, FavoriteActivity::class.java)
        val fav = ctl.get()
        val list = fav.v<RecyclerView>(R.id.favoriteList)
        assertEquals(2, list.adapter!!.itemCount)
        assertTrue(fav.v<TextView>(R.id.topFavoriteText).text.endsWith("вопросов в избранном: 2"))
        // Unstarring the first row leaves only q-013 stored and one row shown, which shows the
        // first row held q-001.
        rows(list)[0].v<View>(R.id.favoriteQuestionButton).performClick()
        assertEquals(listOf("q-013"), getFavoriteQuestionsGuid(context))
        assertEquals(1, list.adapter!!.itemCount)
        shadowOf(fav).clickMenuItem(R.id.action_font_favorite)
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 0)
        val size = rows(list)[0].v<TextView>(R.id.nameQuestionText).textSize / fav.resources.displayMetrics.scaledDensity
        assertEquals(fav.resources.getInteger(R.integer.LARGE_TEXT_SIZE).toFloat(), size, 0.1f)
        shadowOf(fav).clickMenuItem(R.id.action_help_favorite)
        assertEquals(HelpEnum.FAVORITE, next(fav, HelpActivity::class.java).intent.getSerializableExtra("HELP_EXTRA"))
        shadowOf(fav).clickMenuItem(R.id.action_test_favorite)
        val started = next(fav, TestActivity::class.java)
        val test = started.intent.getSerializableExtra("TEST_EXTRA") as TestClass
        assertEquals(TestType.FAVORITE, test.testType)
        // The favourite test is built only from what is still starred, here q-013.
        assertEquals(listOf("q-013"), test.questions.map { it.guid })
        // leaving the test saves it; the next start offers to resume it
        started.pause()
        // Pausing the test screen makes it save the unfinished test in the background; the wait
        // holds until that preference exists.
        waitFor { getSharedPrefString(context.getString(R.string.JSON_FAVORITE_REMASTER_PREF), context) != null }
        // Pausing and resuming brings the favourites screen back to the foreground before its menu
        // is used again.
        ctl.pause().resume()
        shadowOf(fav).clickMenuItem(R.id.action_test_favorite)
        yes()
        val resumed = shadowOf(fav).nextStartedActivity.getSerializableExtra("TEST_EXTRA") as TestClass
        // The resumed test carries the marker that tells it to continue the saved one.
        assertTrue(resumed.placesList.contains("placeFavoriteContinueSaveTest"))
        ctl.pause().resume()
        // q-013 is in both categories; the other category shows it under its own number
        shadowOf(fav).clickMenuItem(R.id.action_filter_favorite)
        chooseCategory(fav, "FAVORITE_CATEGORY_TAG", "6")
        assertEquals("Вопрос № 5", rows(list)[0].v<TextView>(R.id.numQuestionText).text)
        // Lets the tap block run out, or the delete item would be ignored right after the filter.
        later()
        shadowOf(fav).clickMenuItem(R.id.action_delete_favorite)
        yes()
        assertEquals(View.VISIBLE, fav.v<View>(R.id.nothingFavorite).visibility)
        // Confirming the delete empties both the screen, which shows its "nothing" panel, and the
        // stored favourites.
        assertTrue(getFavoriteQuestionsGuid(context).isEmpty())
    }

    @Test
    fun wrongAnswerInATestIsListedInMyErrors() {
        // a favourite test of one question, answered wrongly
        assertTrue(setFavoriteQuestion(true, context, "q-014"))
        // Built directly rather than from the home screen, since only its test menu item is
        // needed.
        val fav = Robolectric.buildActivity(FavoriteActivity::class.java).setup().get()
        shadowOf(fav).clickMenuItem(R.id.action_test_favorite)
        val test = next(fav, TestActivity::class.java).get()
        val question = (test.intent.getSerializableExtra("TEST_EXTRA") as TestClass).questions[0]
        val wrong = question.answers.first { !it.isTrue }
        // Sets a wrong answer through the test screen's own methods and redraws question 0 before
        // the floating button is pressed.
        test.setUserAnswer(question.id, wrong.id)
        test.updateQuestion(0)
        test.v<View>(R.id.testFloatButton).performClick()
        // The error list is written in the background, so the test waits for the key to appear.
        waitFor { getSharedPrefString(errorSetKey, context) != null }
        // an error whose question is gone from the data base is dropped, not fatal
        val set = Gson().fromJson(getSharedPrefString(errorSetKey, context), ErrorJsonSet::class.java)
        set.list.add(ErrorQuestionClass("q-gone", 1))
        // The extra entry is written back before the error screen opens, so the screen loads it
        // along with the real error.
        setSharedPrefString(errorSetKey, Gson().toJson(set), context)

        val main = fromDrawer("МОИ ОШИБКИ")
        val ctl = next(main, ErrorActivity::class.java)
        val err = ctl.get()
        val list = err.v<RecyclerView>(R.id.errorList)
        // Waits both for the adapter and for the stored set to be rewritten without q-gone, so
        // pruning reaches the stored data as well as the list.
        waitFor { list.adapter != null && getSharedPrefString(errorSetKey, context)!!.contains("q-gone").not() }
        assertEquals(1, list.adapter!!.itemCount)
        val row = rows(list)[0]
        assertTrue(texts(list)[0].contains(question.name))
        // Collects the answer texts of the row. A child of the answer layout is either a group,
        // whose TextView children are read, or a TextView itself. All are joined so a failing
        // assert prints them.
        val marks = (0 until row.v<android.view.ViewGroup>(R.id.answerQuestionLayout).childCount).joinToString {
            ((row.v<android.view.ViewGroup>(R.id.answerQuestionLayout).getChildAt(it) as? android.view.ViewGroup)
                ?.let { g -> (0 until g.childCount).mapNotNull { i -> (g.getChildAt(i) as? TextView)?.text } }
                ?: listOf((row.v<android.view.ViewGroup>(R.id.answerQuestionLayout).getChildAt(it) as TextView).text)).joinToString()
        }
        assertTrue(marks, marks.contains("Ваш ответ") && marks.contains(wrong.name))
        // the star takes it off the favourites
        row.v<View>(R.id.favoriteQuestionButton).performClick()
        assertTrue(getFavoriteQuestionsGuid(context).isEmpty())
        // The error test still offers q-014 even though its star was just cleared.
        err.v<View>(R.id.startErrorCard).performClick()
        val started = next(err, TestActivity::class.java)
        val again = started.intent.getSerializableExtra("TEST_EXTRA") as TestClass
        assertEquals(TestType.ERROR, again.testType)
        assertEquals(listOf("q-014"), again.questions.map { it.guid })
        // leaving the error test saves it; the list screen then offers to resume it
        started.pause()
        ctl.pause().resume()
        // After the error test is left, the screen reloads and shows the saved-test image; the
        // click must wait for that.
        waitFor { err.v<View>(R.id.saveErrorImage).visibility == View.VISIBLE && list.visibility == View.VISIBLE }
        err.v<View>(R.id.startErrorCard).performClick()
        yes()
        val resumed = shadowOf(err).nextStartedActivity.getSerializableExtra("TEST_EXTRA") as TestClass
        assertTrue(resumed.placesList.contains("placeErrorContinueTest"))
        ctl.pause().resume()
        shadowOf(err).clickMenuItem(R.id.action_clear_error)
        yes()
        assertEquals(View.VISIBLE, err.v<View>(R.id.nothingError).visibility)
        // Clearing removes the error key entirely, so it reads back as null rather than an empty
        // list.
        assertEquals(null, getSharedPrefString(errorSetKey, context))
    }

    @Test
    fun notesAddEditSearchOpenFilterAndDelete() {
        // One note for q-002 gives three rows, and one added general note raises it to five, so
        // each note here accounts for two rows.
        assertTrue(saveNote(context, "мой текст", "q-002"))
        val notes = next(fromDrawer("МОИ ЗАМЕТКИ"), NotesActivity::class.java).get()
        val list = notes.v<RecyclerView>(R.id.notesList)
        assertEquals(3, list.adapter!!.itemCount)
        notes.v<View>(R.id.addFloatButton).performClick()
        var d = dialogOf(notes, "ADD_NOTE_DIALOG_TAG")
        d.findViewById<EditText>(R.id.noteAddData)!!.setText("общая заметка")
        // The neutral button saves the note written in the dialog.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        assertEquals(5, list.adapter!!.itemCount)
        later()
        rows(list).first { it.findViewById<TextView>(R.id.noteDataText)?.text == "\u2022 мой текст" }.performClick()
        d = dialogOf(notes, "NOTE_DIALOG_TAG")
        d.findViewById<EditText>(R.id.noteAddData)!!.setText("новый текст")
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        later()
        assertTrue(texts(list).toString(), texts(list).contains("\u2022 новый текст"))
        // scrolling down hides the add button; a changed list shows it again
        val fab = notes.v<FloatingActionButton>(R.id.addFloatButton)
        (fab.layoutParams as CoordinatorLayout.LayoutParams).behavior!!.onNestedScroll(
            fab.parent as CoordinatorLayout, fab, list, 0, 30, 0, 0, ViewCompat.TYPE_TOUCH, IntArray(2))
        later()
        assertEquals(View.INVISIBLE, fab.visibility)
        shadowOf(notes).clickMenuItem(R.id.action_search_notes)
        notes.v<EditText>(R.id.searchTextNotes).setText("общая")
        // Filtering by "общая" leaves only the general note's two rows and the one other row,
        // three in all.
        assertEquals(3, list.adapter!!.itemCount)
        later()
        assertEquals(View.VISIBLE, fab.visibility)
        notes.v<View>(R.id.clearButtonNotes).performClick()
        assertEquals(5, list.adapter!!.itemCount)
        later()
        // Tapping the header that mentions 2 opens that question's notes dialog instead of an edit
        // dialog.
        rows(list).first { it.findViewById<TextView>(R.id.headerNotesText)?.text?.contains("2") == true }.performClick()
        assertNotNull(dialogOf(notes, "QUESTION_NOTE_DIALOG_TAG"))
        later()
        rows(list).first { it.findViewById<TextView>(R.id.noteDataText)?.text == "\u2022 новый текст" }
            .v<View>(R.id.deleteView).performClick()
        yes()
        // Deleting the edited note, after confirming, takes away its two rows again: five becomes
        // three.
        assertEquals(3, list.adapter!!.itemCount)
        later()
        shadowOf(notes).clickMenuItem(R.id.action_filter_notes)
        chooseCategory(notes, "FILTER_CATEGORY_TAG", "6")
        assertEquals("Охранник 6 разряда", notes.v<TextView>(R.id.topNotesText).text.toString())
        shadowOf(notes).clickMenuItem(R.id.action_delete_notes)
        yes()
        assertEquals(View.VISIBLE, notes.v<View>(R.id.nothingNotes).visibility)
        // Even with no notes left, `getAllNotes` returns one row, the empty trailing one.
        assertEquals(1, getAllNotes(context, 1).size) // only the trailing empty row
    }

    @Test
    fun searchFindsHighlightsOpensAndTellsCategories() {
        val search = next(fromDrawer("ПОИСК"), SearchActivity::class.java).get()
        val list = search.v<RecyclerView>(R.id.searchList)
        // blank text: the "nothing found" state stays
        search.v<View>(R.id.searchViewBtn).performClick()
        assertEquals(View.VISIBLE, search.v<View>(R.id.nothingSearch).visibility)
        search.v<EditText>(R.id.editSearch).setText("нет такого слова")
        search.v<View>(R.id.searchViewBtn).performClick()
        // The search runs in the background; the progress bar going away marks its end.
        waitFor { search.v<View>(R.id.searchProgressBar).visibility == View.GONE }
        assertEquals(View.VISIBLE, search.v<View>(R.id.nothingSearch).visibility)

        search.v<EditText>(R.id.editSearch).setText("Охранник")
        search.v<View>(R.id.searchViewBtn).performClick()
        waitFor { list.visibility == View.VISIBLE }
        val shown = rows(list)[0].v<TextView>(R.id.searchDataText).text as Spanned
        // The found word is coloured inside the shown text by at least one ForegroundColorSpan.
        assertTrue(shown.getSpans(0, shown.length, ForegroundColorSpan::class.java).isNotEmpty())
        // answers only: a hit opens its question and tells the categories of that question
        search.v<android.widget.Spinner>(R.id.spinnerSearch).setSelection(2)
        idle()
        // Changing the spinner re-runs the search; the wait holds until every row is labelled as
        // answer text.
        waitFor { list.visibility == View.VISIBLE && rows(list).all { it.v<TextView>(R.id.typeSearchText).text == "Текст ответа" } }
        val row = rows(list).first { it.v<TextView>(R.id.searchDataText).text.contains("частного охранника") }
        row.performClick()
        val card = dialogOf(search, "SEARCH_QUESTION_DIALOG_TAG")
        assertTrue(card.findViewById<TextView>(R.id.nameQuestionTextDialog)!!.text.contains("правовой статус"))
        // Lets the tap block run out before the info icon of the same row is tapped.
        later()
        row.v<View>(R.id.infoView).performClick()
        idle()
        val info = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text
        // The categories come back separated by blank lines; two parts means the question belongs
        // to two categories.
        assertEquals(2, info.split("\n\n").size)
    }
}
