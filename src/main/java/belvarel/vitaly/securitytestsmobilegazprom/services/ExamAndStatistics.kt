/*
 * Assembles exam question lists and reads and writes pass statistics, using two SQLite databases.
 * To build an exam, it reads the per-theme question quotas for a named logic from the data
 * database and draws that many random questions from each logic theme. Each question is then
 * marked with the user's favorite, note and edited-text flags, which are fetched up front, and
 * given its answers from one bulk load. The statistics functions use the user database, keyed by
 * category guid or by the category and theme guid pair, and either update the existing row or
 * insert a new one. Each function opens its own database, closes the cursor and database in
 * finally, and logs failures instead of throwing.
 */
package belvarel.vitaly.securitytestsmobilegazprom.services

import android.content.Context
import android.database.Cursor
import android.util.Log
import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.AnswerClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.QuestionClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.StatisticClass
import belvarel.vitaly.securitytestsmobilegazprom.databases.DataSqlite
import belvarel.vitaly.securitytestsmobilegazprom.databases.UserSqlite

/**
 * Questions come back in the order of the logic's theme links, with up to QUESTION_COUNT random
 * rows from each theme. ids is one running sequence over the whole list, so quotas of 2 and 3 give
 * ids 1 through 5. Any exception stops assembly, and the questions gathered so far are returned.
 */
fun getExamQuestionsByCategoryId(
    categoryId: Int,
    logicName: String,
    themeExist: Boolean,
    context: Context
): MutableList<QuestionClass> {

    var returnList = ArrayList<QuestionClass>()

    // These lookups are fetched once before any cursor opens, so the check for each row is an
    // in-memory contains on guid.
    val favoriteQuestions = getFavoriteQuestionsGuid(context)
    val noteQuestions = getNoteQuestionsGuid(context)
    val changeQuestions = getChangeQuestionsGuid(context)
    val themes = getAllThemes(context)

    // logic theme id -> number of random questions to take from it
    val themesLinks = LinkedHashMap<Int, Int>()

    // Every answer in the category is loaded once. Each question later filters this list by
    // fkQuestionId instead of running its own query.
    val allAnswers = getAllAnswersByCategoryId(context, categoryId)

    val db = DataSqlite(context).readableDatabase
    var cursor: Cursor? = null
    var nextIds  = 1
    try {
        cursor = db.rawQuery(
            "SELECT * FROM LOGIC_LINKS INNER JOIN LOGICS ON LOGICS._ID = LOGIC_LINKS.fk_LOGICS_ID " +
                    "WHERE LOGICS.fk_CATEGORIES_ID = $categoryId AND LOGICS.NAME = ?", arrayOf(logicName)
        )
        if ((cursor != null) && (cursor.count > 0)) {
            cursor.moveToFirst()
            while (true) {
                val questionThemeId =
                    cursor.getInt(cursor.getColumnIndexOrThrow("fk_THEMES_ID"))
                val questionCount = cursor.getInt(cursor.getColumnIndexOrThrow("QUESTION_COUNT"))
                // If a theme id appears in two link rows, only the later row's count is kept,
                // because the map key is overwritten.
                themesLinks[questionThemeId] = questionCount
                if (!cursor.moveToNext()) {
                    break
                }
            }
        }
        // LinkedHashMap iterates in insertion order, so questions stay grouped by theme in the
        // order the link rows were read.
        themesLinks.forEach { themeLink ->
            cursor?.close()
            // ORDER BY RANDOM() LIMIT draws a fresh sample on every call. A theme with fewer
            // questions than its quota returns all of them, so the list can be shorter than the
            // sum of the quotas.
            cursor = db.rawQuery(
                "SELECT QUESTIONS._ID as QID, * FROM QUESTIONS INNER JOIN CATEGORIES_QUESTION ON QUESTIONS._ID = CATEGORIES_QUESTION.fk_QUESTIONS_ID " +
                        "WHERE CATEGORIES_QUESTION.fk_CATEGORIES_ID = $categoryId " +
                        "AND CATEGORIES_QUESTION.fk_LOGIC_THEMES_ID = ${themeLink.key} " +
                        "ORDER BY RANDOM() LIMIT ${themeLink.value}", arrayOf()
            )
            if ((cursor != null) && (cursor!!.count > 0)) {
                cursor!!.moveToFirst()
                while (true) {
                    var question = QuestionClass()

                    // QID is taken from QUESTIONS._ID by name, so the id read is the question's
                    // own, whatever other columns the join's * brings in.
                    question.id = cursor!!.getInt(cursor!!.getColumnIndexOrThrow("QID"))
                    question.ids = nextIds++
                    question.name = cursor!!.getString(cursor!!.getColumnIndexOrThrow("NAME"))
                    question.guid = cursor!!.getString(cursor!!.getColumnIndexOrThrow("GUID"))
                    question.data = cursor!!.getString(cursor!!.getColumnIndexOrThrow("DATA"))
                    question.themeId =
                        cursor!!.getInt(cursor!!.getColumnIndexOrThrow("fk_THEMES_ID"))
                    question.logicThemeId =
                        cursor!!.getInt(cursor!!.getColumnIndexOrThrow("fk_LOGIC_THEMES_ID"))
                    question.linkId =
                        cursor!!.getInt(cursor!!.getColumnIndexOrThrow("fk_NOTES_ID"))
                    question.num = cursor!!.getInt(cursor!!.getColumnIndexOrThrow("NUM"))

                    question.isFavorite = favoriteQuestions.contains(question.guid)

                    question.isNoteExist = noteQuestions.contains(question.guid)

                    question.isQuestionTextChange = changeQuestions.contains(question.guid)

                    // Edited text replaces the stored name only when the edited text is non-empty.
                    // Otherwise the original wording stays.
                    if (question.isQuestionTextChange) {
                        val changeText = getChangeQuestion(context, question.guid)
                        if (changeText != "") {
                            question.name = changeText
                        }
                    }

                    // first throws when no loaded theme has this id. That lands in the catch below
                    // and ends assembly for the rest of the exam.
                    if (themeExist && (question.themeId > 0)) {
                        question.themeTestName = themes.first { it.id == question.themeId }.name
                        question.themeGuid = themes.first { it.id == question.themeId }.guid
                    }

                    val answers = ArrayList<AnswerClass>()
                    allAnswers.forEach {
                        if (it.fkQuestionId == question.id) {
                            answers.add(it)
                        }
                    }

                    answers.forEach {
                        question.answers.add(it)
                    }

                    // If any answer carries isTrueChange, the user's edits decide correctness for
                    // every answer. An answer without the flag becomes isTrue false even if it was
                    // stored as correct.
                    if (question.answers.any { it.isTrueChange }) {
                        question.answers.forEach {
                            it.isTrue = it.isTrueChange
                        }
                    }

                    // isChange is always true when the text was edited. Otherwise it is true only
                    // if some answer has an edited correctness or edited text flag.
                    if (!question.isQuestionTextChange) {
                        if (question.answers.any { (it.isTrueChange) or (it.isChange) }) {
                            question.isChange = true
                        }
                    } else {
                        question.isChange = true
                    }

                    // When shuffling is on, the answers are renumbered 1..n after the shuffle, so
                    // num follows the display order. Otherwise num keeps its stored value.
                    if (getSharedPrefBoolean(context.getString(R.string.SHUFFLE_PREF), context)) {
                        question.answers.shuffle()
                        var n = 1
                        question.answers.forEach {
                            it.num = n++
                        }
                    }

                    returnList.add(question)

                    if (!cursor!!.moveToNext()) {
                        break
                    }
                }
            }
        }
    } catch (e: Exception) {
        Log.e("TEST", "#error 152", e)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return returnList
}

/**
 * Returns the ERRORS value from the last link row the cursor yields for this logic. With rows
 * giving 2 then 3, the result is 3.
 */
fun getAcceptError(
    categoryId: Int,
    logicName: String,
    context: Context
): Int {
    // -1 is returned when the logic has no link rows or the query fails.
    var errors = -1
    val db = DataSqlite(context).readableDatabase
    var cursor: Cursor? = null
    try {
        cursor = db.rawQuery(
            "SELECT ERRORS FROM LOGIC_LINKS INNER JOIN LOGICS ON LOGICS._ID = LOGIC_LINKS.fk_LOGICS_ID " +
                    "WHERE LOGICS.fk_CATEGORIES_ID = $categoryId AND LOGICS.NAME = ?", arrayOf(logicName)
        )
        if ((cursor != null) && (cursor.count > 0)) {
            cursor.moveToFirst()
            while (true) {
                errors =
                    cursor.getInt(cursor.getColumnIndexOrThrow("ERRORS"))
                if (!cursor.moveToNext()) {
                    break
                }
            }
        }
    } catch (e: Exception) {
        Log.e("TEST", "#error 153", e)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return errors
}

/**
 * Returns null when there is no statistics row, when TEST_COUNT is zero or below, or on error.
 * Otherwise it wraps the stored test and accept counts.
 */
fun getCategoryStatisticHead(context: Context, guid: String): StatisticClass? {
    var exitClass: StatisticClass? = null
    val db = UserSqlite(context).readableDatabase
    var cursor: Cursor? = null
    try {
        cursor =
            db.rawQuery("SELECT TEST_COUNT as TEST, ACCEPT_COUNT as ACCEPT FROM STATISTICS WHERE CATEGORY_GUID = ?", arrayOf(guid))
        if ((cursor != null) && (cursor.count > 0)) {
            cursor.moveToFirst()
            val test = cursor.getInt(cursor.getColumnIndexOrThrow("TEST"))
            val accept = cursor.getInt(cursor.getColumnIndexOrThrow("ACCEPT"))
            if (test > 0) {
                exitClass = StatisticClass(test, accept)
            }
        }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 154", e)
        appendLog(154, e.toString())
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return exitClass
}

/**
 * Writes the given counts as they are, replacing the stored ones rather than adding to them, so
 * callers must pass running totals. It updates the row when one exists for the guid and inserts
 * one otherwise. The result is false only if an exception was caught.
 */
fun saveCategoryStatistic(context: Context, statisticClass: StatisticClass, guid: String): Boolean {
    var exitFlag = true
    val db = UserSqlite(context).writableDatabase
    var cursor: Cursor? = null
    try {
        cursor = db.rawQuery(
            "SELECT * FROM STATISTICS WHERE CATEGORY_GUID = ?",
            arrayOf(guid)
        )
        if ((cursor != null) && (cursor.count > 0)) {
            // The counts are put into the SQL text, while the guid is passed as a bound argument.
            db.execSQL("UPDATE STATISTICS SET TEST_COUNT = ${statisticClass.count}, ACCEPT_COUNT = ${statisticClass.accept} WHERE CATEGORY_GUID = ?", arrayOf<Any>(guid))
        } else {
            db.execSQL("INSERT INTO STATISTICS (CATEGORY_GUID, TEST_COUNT, ACCEPT_COUNT) VALUES " +
                    "(?, ${statisticClass.count}, ${statisticClass.accept})", arrayOf<Any>(guid))
        }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 155", e)
        appendLog(155, e.toString())
        exitFlag = false
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return exitFlag
}

/**
 * Gives one pair per stored theme row, mapping the theme guid to its question and accept counts.
 * An empty list means no rows or an error.
 */
fun getCategoryThemesStatistic(context: Context, guid: String): MutableList<Pair<String, StatisticClass>> {
    var statisticList = ArrayList<Pair<String, StatisticClass>>()
    val db = UserSqlite(context).readableDatabase
    var cursor: Cursor? = null
    try {
        cursor = db.rawQuery("SELECT * FROM THEME_STATISTICS WHERE CATEGORY_GUID = ?", arrayOf(guid))
        if ((cursor != null) && (cursor.count > 0)) {
            cursor.moveToFirst()
            while (true) {
                val themeGuid = cursor.getString(cursor.getColumnIndexOrThrow("THEME_GUID"))
                val count = cursor.getInt(cursor.getColumnIndexOrThrow("QUESTION_COUNT"))
                val accept = cursor.getInt(cursor.getColumnIndexOrThrow("ACCEPT_COUNT"))
                statisticList.add(Pair(themeGuid, StatisticClass(count, accept)))
                if (!cursor.moveToNext()) {
                    break
                }
            }
        }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 156", e)
        appendLog(156, e.toString())
        // The list is reset on error so that a partly read list is never returned.
        statisticList = ArrayList()
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return statisticList
}

/**
 * For each theme pair, updates the matching row for this category and theme or inserts one,
 * writing the counts as given. Returns false if any exception was caught.
 */
fun saveCategoryThemeStatistic(context: Context, statisticClasses: List<Pair<String, StatisticClass>>, guid: String): Boolean {
    var exitFlag = true
    var db = UserSqlite(context).writableDatabase
    var cursor: Cursor? = null
    try {
        // All pairs are written inside one transaction, which is marked successful only after
        // every pair has been processed.
        db.beginTransaction()
        statisticClasses.forEach {
            // The cursor from the previous pair's existence check is closed before the next query
            // reuses the variable.
            cursor?.close()
            cursor = db.rawQuery("SELECT * FROM THEME_STATISTICS WHERE CATEGORY_GUID = ? AND THEME_GUID = ?", arrayOf(guid, it.first))
            if ((cursor != null) && (cursor!!.count > 0)) {
                db.execSQL("UPDATE THEME_STATISTICS SET QUESTION_COUNT = ${it.second.count}, ACCEPT_COUNT = ${it.second.accept} " +
                        "WHERE CATEGORY_GUID = ? AND THEME_GUID = ?", arrayOf<Any>(guid, it.first))
            } else {
                db.execSQL("INSERT INTO THEME_STATISTICS (CATEGORY_GUID, THEME_GUID, QUESTION_COUNT, ACCEPT_COUNT) VALUES " +
                        "(?,?,${it.second.count},${it.second.accept})", arrayOf<Any>(guid, it.first))
            }
        }
        db.setTransactionSuccessful()
        db.endTransaction()
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 157", e)
        appendLog(157, e.toString())
        exitFlag = false
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return exitFlag
}
