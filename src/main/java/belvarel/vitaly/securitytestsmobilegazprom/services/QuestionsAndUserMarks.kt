/*
 * Reads and writes two SQLite stores: DataSqlite holds questions, categories and themes, and
 * UserSqlite holds a CONTENTS table of user markers told apart by TYPE and keyed by GUID.
 * getQuestionsByCategoryId first gathers the marker sets and the category's answers through the
 * other helpers, then builds each QuestionClass from a joined query and applies the user's edited
 * text and correctness flags to it. Each function opens its own helper and closes its database,
 * and any cursor, in finally. On failure it logs a numbered code through appendLog. The readers
 * then return what they built so far, and setFavoriteQuestion returns false.
 */
package belvarel.vitaly.securitytestsmobilegazprom.services

import android.content.Context
import android.database.Cursor
import android.util.Log

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.QuestionClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.ThemeClass
import belvarel.vitaly.securitytestsmobilegazprom.databases.DataSqlite
import belvarel.vitaly.securitytestsmobilegazprom.databases.UserSqlite

// Database helper functions for questions, favourites, notes, user changes and themes.

fun getQuestionsByCategoryId(categoryId: Int, context: Context): MutableList<QuestionClass> {
    val questions: MutableList<QuestionClass> = mutableListOf()
    // The user-side lookups and the answer load all run before the data database is opened here,
    // and each opens and closes its own connection. The marker lookups are plain lists, so every
    // contains check below scans the whole list.
    val favoriteQuestionGuids = getFavoriteQuestionsGuid(context)
    val noteQuestionGuids = getNoteQuestionsGuid(context)
    val changeQuestionGuids = getChangeQuestionsGuid(context)
    val answers = getAllAnswersByCategoryId(context,categoryId)

    val dbHelper = DataSqlite(context)
    val database = dbHelper.readableDatabase

    var cursor: Cursor? = null

    try {
        // The QID alias pins the id to QUESTIONS, because SELECT * over a join can return more
        // than one column named _ID.
        val sqlQuery = "SELECT QUESTIONS._ID as QID, * FROM QUESTIONS INNER JOIN CATEGORIES_QUESTION " +
                "ON QUESTIONS._ID = CATEGORIES_QUESTION.fk_QUESTIONS_ID " +
                "WHERE CATEGORIES_QUESTION.fk_CATEGORIES_ID = $categoryId ORDER BY CATEGORIES_QUESTION.NUM"

        cursor = database.rawQuery(sqlQuery, arrayOf())
        // This counter gives a 1-based position in the category's NUM order, kept apart from num.
        // For example, questions with NUM 5, 7 and 9 get ids 1, 2 and 3.
        var i = 1
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                val question = QuestionClass()
                question.id = cursor.getInt(cursor.getColumnIndexOrThrow("QID"))
                question.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
                // searchName and searchNum are set next to the displayed values so that an edited
                // name below replaces both together.
                question.searchName = question.name
                question.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                question.data = cursor.getString(cursor.getColumnIndexOrThrow("DATA"))
                question.themeId = cursor.getInt(cursor.getColumnIndexOrThrow("fk_THEMES_ID"))
                question.logicThemeId = cursor.getInt(cursor.getColumnIndexOrThrow("fk_LOGIC_THEMES_ID"))
                question.linkId = cursor.getInt(cursor.getColumnIndexOrThrow("fk_NOTES_ID"))
                question.num = cursor.getInt(cursor.getColumnIndexOrThrow("NUM"))
                question.searchNum = question.num.toString()
                question.isFavorite = favoriteQuestionGuids.contains(question.guid)
                question.isNoteExist = noteQuestionGuids.contains(question.guid)
                question.isQuestionTextChange = changeQuestionGuids.contains(question.guid)
                if (question.isQuestionTextChange) {
                    val changeQuestionText = getChangeQuestion(context, question.guid)
                    // An empty edited text means no replacement, so the database name stays.
                    if (changeQuestionText != "") {
                        question.name = changeQuestionText
                        question.searchName = question.name
                    }
                }
                // The answers were loaded once for the whole category and are split here by
                // matching fkQuestionId to QID. The cost grows with answers times questions.
                answers.forEach {
                    if (it.fkQuestionId == question.id)
                        question.answers.add(it)
                }
                // A user-marked correct answer overrides the original correctness flags
                if (question.answers.any{it.isTrueChange})
                    // Every answer of the question takes its isTrueChange value. For example, A
                    // with isTrue=true and isTrueChange=false and B with isTrue=false and
                    // isTrueChange=true end as A false and B true.
                    question.answers.forEach{ac->
                        ac.isTrue = ac.isTrueChange
                    }
                // A question counts as changed if its text was edited or any of its answers
                // carries a text or correctness change.
                if (question.isQuestionTextChange || question.answers.any{it.isTrueChange || it.isChange})
                    question.isChange = true
                questions.add(question)
            } while (cursor.moveToNext())
        }
        // Numbering runs only after the whole cursor has been read. If an exception stops the
        // loop, the partial list is returned without these ids set.
        questions.forEach {
            it.ids = i
            i++
        }
    }
    catch (E: Exception) {
        Log.e("TISOHRANA", "#error 111", E)
        appendLog(111, E.toString())
    } finally {
        cursor?.close()
        perfectCloseDb(database)
    }

    return questions
}

/**
 * Returns the GUIDs of all CONTENTS rows whose TYPE equals the FAVORITE_TYPE string resource. The
 * list is empty when there are no rows or when the query fails.
 */
fun getFavoriteQuestionsGuid(context: Context): MutableList<String> {
    val guids: MutableList<String> = mutableListOf()

    val dbHelper = UserSqlite(context)
    val database = dbHelper.readableDatabase

    var cursor: Cursor? = null

    try {
        cursor = database.rawQuery(
            "SELECT GUID FROM CONTENTS WHERE TYPE = '" + context.getString(R.string.FAVORITE_TYPE) + "'", arrayOf())

        // The count check skips moveToFirst and the do-while on an empty result, which would
        // otherwise read from a cursor with no row.
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                guids.add(cursor.getString(cursor.getColumnIndexOrThrow("GUID")))
            } while (cursor.moveToNext())
        }
    }
    catch (E: Exception) {
        Log.e("TISOHRANA", "#error 112", E)
        appendLog(112, E.toString())
    } finally {
        cursor?.close()
        perfectCloseDb(database)
    }

    return guids
}

/**
 * Works like the favourites reader, but filters on the QUESTION_NOTE type.
 * getQuestionsByCategoryId uses the result to set isNoteExist.
 */
internal fun getNoteQuestionsGuid(context: Context): MutableList<String> {
    val guids: MutableList<String> = mutableListOf()

    val dbHelper = UserSqlite(context)
    val database = dbHelper.readableDatabase

    var cursor: Cursor? = null

    try {
        cursor = database.rawQuery(
            "SELECT GUID FROM CONTENTS WHERE TYPE = '" + context.getString(R.string.QUESTION_NOTE) + "'", arrayOf())

        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                guids.add(cursor.getString(cursor.getColumnIndexOrThrow("GUID")))
            } while (cursor.moveToNext())
        }
    }
    catch (E: Exception) {
        Log.e("TISOHRANA", "#error 113", E)
        appendLog(113, E.toString())
    } finally {
        cursor?.close()
        perfectCloseDb(database)
    }

    return guids
}

/**
 * Lists the GUIDs of questions whose text the user has edited. The edited text itself is fetched
 * per question through getChangeQuestion.
 */
internal fun getChangeQuestionsGuid(context: Context): MutableList<String> {
    val guids: MutableList<String> = mutableListOf()

    val dbHelper = UserSqlite(context)
    val database = dbHelper.readableDatabase

    var cursor: Cursor? = null

    try {
        cursor = database.rawQuery(
            "SELECT GUID FROM CONTENTS WHERE TYPE = '" + context.getString(R.string.CHANGE_QUESTION_TYPE) + "'", arrayOf())

        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                guids.add(cursor.getString(cursor.getColumnIndexOrThrow("GUID")))
            } while (cursor.moveToNext())
        }
    }
    catch (E: Exception) {
        Log.e("TISOHRANA", "#error 114", E)
        appendLog(114, E.toString())
    } finally {
        cursor?.close()
        perfectCloseDb(database)
    }

    return guids
}

/**
 * For this type the GUID column holds numbers stored as text, and each one is parsed into an Int.
 */
internal fun getChangeAnswersId(context: Context): MutableList<Int> {
    val ids: MutableList<Int> = mutableListOf()

    val dbHelper = UserSqlite(context)
    val database = dbHelper.readableDatabase

    var cursor: Cursor? = null

    try {
        cursor = database.rawQuery(
            "SELECT GUID FROM CONTENTS WHERE TYPE = '" + context.getString(R.string.CHANGE_ANSWER_TYPE) + "'", arrayOf())

        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                // A value that is not a number makes toInt throw NumberFormatException. The catch
                // then ends reading, and only the ids parsed before it are returned.
                ids.add(cursor.getString(cursor.getColumnIndexOrThrow("GUID")).toInt())
            } while (cursor.moveToNext())
        }
    }
    catch (E: Exception) {
        Log.e("TISOHRANA", "#error 115", E)
        appendLog(115, E.toString())
    } finally {
        cursor?.close()
        perfectCloseDb(database)
    }

    return ids
}

/**
 * Same as getChangeAnswersId, but reads the CHANGE_TRUE_TYPE rows, which hold user changes to
 * answer correctness.
 */
internal fun getChangeTrueAnswersId(context: Context): MutableList<Int> {
    val ids: MutableList<Int> = mutableListOf()

    val dbHelper = UserSqlite(context)
    val database = dbHelper.readableDatabase

    var cursor: Cursor? = null

    try {
        cursor = database.rawQuery(
            "SELECT GUID FROM CONTENTS WHERE TYPE = '" + context.getString(R.string.CHANGE_TRUE_TYPE) + "'", arrayOf())

        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                ids.add(cursor.getString(cursor.getColumnIndexOrThrow("GUID")).toInt())
            } while (cursor.moveToNext())
        }
    }
    catch (E: Exception) {
        Log.e("TISOHRANA", "#error 116", E)
        appendLog(116, E.toString())
    } finally {
        cursor?.close()
        perfectCloseDb(database)
    }

    return ids
}

/**
 * Adds or removes a favourite marker and returns true only when the statement ran without an
 * exception. The values are passed as bound arguments.
 */
fun setFavoriteQuestion(isFavorite: Boolean, context: Context, guid: String): Boolean {
    val dbHelper = UserSqlite(context)
    val database = dbHelper.writableDatabase

    try {
        // The insert does not look for an existing row first. The delete removes every row that
        // matches both the type and the guid.
        if (isFavorite) {
            database.execSQL(
                "INSERT INTO CONTENTS (TYPE,GUID) VALUES (?,?)",
                arrayOf(context.getString(R.string.FAVORITE_TYPE), guid)
            )
        } else {
            database.execSQL(
                "DELETE FROM CONTENTS WHERE TYPE = ? AND GUID = ?",
                arrayOf(context.getString(R.string.FAVORITE_TYPE), guid)
            )
        }
    } catch (E: Exception) {
        Log.e("TISOHRANA", "#error 117", E)
        appendLog(117, E.toString())
        return false
    } finally {
        perfectCloseDb(database)
    }
    return true
}

/**
 * Returns the category's themes in NUM order, preceded by a catch-all entry. When the query finds
 * nothing or fails, the list holds only that entry.
 */
fun getThemesByCategory(context: Context, id: Int): MutableList<ThemeClass> {
    val themes: MutableList<ThemeClass> = mutableListOf()

    // This entry gets only a name, so its id and other fields keep the ThemeClass defaults.
    // Callers can tell it apart by its position at index 0.
    val allItem = ThemeClass()
    allItem.name = "Все темы"
    themes.add(allItem)

    val dbHelper = DataSqlite(context)
    val database = dbHelper.readableDatabase

    var cursor: Cursor? = null

    try {
        // One CATEGORIES_QUESTION row exists per question, so without DISTINCT a theme would
        // repeat once for each of its questions in the category.
        val sqlQuery = "SELECT DISTINCT " +
                "THEMES._ID AS _ID, " +
                "THEMES.GUID, " +
                "THEMES.NUM, " +
                "THEMES.NAME, " +
                "CATEGORIES._ID AS CATEGORY_ID " +
                "FROM " +
                "CATEGORIES_QUESTION " +
                "INNER JOIN THEMES " +
                "ON (CATEGORIES_QUESTION.fk_THEMES_ID = THEMES._ID) " +
                "INNER JOIN CATEGORIES " +
                "ON (CATEGORIES_QUESTION.fk_CATEGORIES_ID = CATEGORIES._ID) " +
                "WHERE " +
                "CATEGORIES._ID = $id ORDER BY THEMES.NUM"

        cursor = database.rawQuery(sqlQuery, arrayOf())

        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                val theme = ThemeClass()
                theme.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
                theme.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
                theme.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                theme.num = cursor.getInt(cursor.getColumnIndexOrThrow("NUM"))
                themes.add(theme)
            } while (cursor.moveToNext())
        }
    }
    catch (E: Exception) {
        Log.e("TISOHRANA", "#error 118", E)
        appendLog(118, E.toString())
    } finally {
        cursor?.close()
        perfectCloseDb(database)
    }

    return themes
}

/**
 * Looks up a theme by _ID. If no row matches or the query fails, it returns a ThemeClass with
 * default fields rather than null.
 */
fun getThemeById(context: Context, id: Int): ThemeClass {
    val theme = ThemeClass()

    val dbHelper = DataSqlite(context)
    val database = dbHelper.readableDatabase

    var cursor: Cursor? = null

    try {
        cursor = database.rawQuery(
            "SELECT * FROM THEMES WHERE _ID = " + id, arrayOf())

        // Only the first row is read, since _ID picks at most one theme.
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            theme.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
            theme.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
            theme.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
            theme.num = cursor.getInt(cursor.getColumnIndexOrThrow("NUM"))
        }
    }
    catch (E: Exception) {
        Log.e("TISOHRANA", "#error 119", E)
        appendLog(119, E.toString())
    } finally {
        cursor?.close()
        perfectCloseDb(database)
    }

    return theme
}
