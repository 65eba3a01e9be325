/*
 * Robolectric tests of the services data layer, which call its top-level functions directly with
 * the application context against the bundled asset databases and the user database. They cover
 * copying the assets, splitting tickets by TICKET_SIZE_PREF, education stages, exam drawing per
 * logic theme, favourites, notes, edited question text, rollback of a failed statistics clear, and
 * comparators on equal rows. Robolectric gives each test a fresh application, so preferences
 * written in one test do not reach the next.
 */
package belvarel.vitaly.securitytestsmobilegazprom.services

import android.content.Context
import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.ContentClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.NoteClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.NotesComparator
import belvarel.vitaly.securitytestsmobilegazprom.classes.StatisticClass
import belvarel.vitaly.securitytestsmobilegazprom.comparators.ContentComparator
import belvarel.vitaly.securitytestsmobilegazprom.databases.UserSqlite
import belvarel.vitaly.securitytestsmobilegazprom.enums.NoteTypeEnum
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun assetDatabasesAreCopiedAndOpened() {
        // Once phantomCreateDb has run, the version string and the current category cat-1 can be
        // read.
        phantomCreateDb(context)
        assertEquals("пример 1.0", getDatabaseActual(context))
        assertEquals("cat-1", getCurrentCategory(context).guid)
    }

    @Test
    fun ticketsAreSplitByTheTicketSize() {
        // By default category 1 forms a single ticket of all 24 questions.
        assertEquals(listOf(24), getAllTicketByCategoryGuid(context, "cat-1", 1).map { it.questionCount })
        setSharedPrefInt(context.getString(R.string.TICKET_SIZE_PREF), 10, context)
        // the last ticket takes the remainder
        assertEquals(listOf(10, 14), getAllTicketByCategoryGuid(context, "cat-1", 1).map { it.questionCount })
        assertEquals((11..20).toList(), getTicketQuestions(1, 2, true, 10, context).map { it.num }.sorted())
    }

    @Test
    fun educationStageHoldsItsThemesQuestions() {
        val themes = getAllEducateThemesByCategoryIdAndStage(context, 1, 2)
        val questions = getEducateQuestionsByCategoryId(1, 2, themes, true, context, true)
        // Stage 2 of category 1 yields numbers 7 to 12 and then 19 to 24, in that order.
        assertEquals(((7..12) + (19..24)).toList(), questions.map { it.num })
        assertTrue(questions.all { q -> q.name.isNotEmpty() && q.answers.count { it.isTrue } == 1 })
    }

    @Test
    fun examDrawsEachLogicThemesCount() {
        val questions = getExamQuestionsByCategoryId(1, "EXAM", true, context)
        // Five questions come from each of logic themes 1 and 2, ten in all. Category 3 has no
        // exam rules, so its draw is empty.
        assertEquals(mapOf(1 to 5, 2 to 5), questions.groupingBy { it.logicThemeId }.eachCount())
        assertEquals(2, getAcceptError(1, "EXAM", context))
        assertTrue(getExamQuestionsByCategoryId(3, "EXAM", true, context).isEmpty())
    }

    @Test
    fun favouriteNoteAndEditedTextAreSavedAndReadBack() {
        assertTrue(setFavoriteQuestion(true, context, "q-002"))
        assertEquals(listOf("q-002"), getFavoriteQuestionsGuid(context))
        assertTrue(saveNote(context, "мой текст", "q-002"))
        assertEquals(1, getNoteCount(context, "q-002"))
        // The edited text replaces the question name in later category queries.
        assertTrue(updateQuestionText(context, "q-002", "Новый текст", false))
        assertEquals("Новый текст", getChangeQuestion(context, "q-002"))
        assertEquals("Новый текст", getQuestionsByCategoryId(1, context).first { it.guid == "q-002" }.name)
    }

    @Test
    fun failedStatisticsClearIsRolledBackAndLeavesTheDatabaseWritable() {
        assertTrue(saveCategoryThemeStatistic(context, listOf("th-1" to StatisticClass(2, 1)), "cat-1"))
        // use closes the helper after the statement. Without the table the clear has to fail and
        // return false, and later saves still have to work.
        UserSqlite(context).writableDatabase.use { it.execSQL("DROP TABLE STATISTICS") }
        assertFalse(clearCategoryStatistics(context))
        assertTrue(saveCategoryThemeStatistic(context, listOf("th-2" to StatisticClass(1, 1)), "cat-1"))
        assertEquals(listOf("th-1", "th-2"), getCategoryThemesStatistic(context, "cat-1").map { it.first }.sorted())
    }

    @Test
    fun listOrdersGiveEqualRowsZeroBothWays() {
        val heads = List(2) { NoteClass().apply { isGlobal = true; type = NoteTypeEnum.HEAD } }
        val notes = List(2) { NoteClass().apply { num = 3 } }
        // Two rows with isFix true and two with it false, all with num 2.0. chunked(2) pairs each
        // row with its twin.
        val rows = listOf(true, false).flatMap { fix -> List(2) { ContentClass().apply { isFix = fix; num = 2.0 } } }
        // Comparing two equal elements must give 0, for the head notes and for the plain notes
        // alike.
        assertEquals(listOf(0, 0), listOf(heads, notes).map { NotesComparator().compare(it[0], it[1]) })
        assertEquals(listOf(0, 0), rows.chunked(2).map { ContentComparator().compare(it[0], it[1]) })
    }
}
