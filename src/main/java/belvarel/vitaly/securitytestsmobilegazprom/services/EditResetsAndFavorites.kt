/*
 * Reads and resets user edits kept as rows of the CONTENTS table in the user database
 * (UserSqlite), and merges them with the question and answer data read from DataSqlite. Each row
 * is keyed by a TYPE taken from a string resource and by a GUID, which holds either a question
 * GUID or an answer id as text. The setDefault functions delete these rows so the stored values
 * apply again, and the readers fold them into QuestionClass and AnswerClass objects. Each function
 * opens its own database and passes it to perfectCloseDb in finally. On any exception it logs a
 * numbered error through Log and appendLog and returns its fallback value.
 */
package belvarel.vitaly.securitytestsmobilegazprom.services

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import java.util.Calendar
import java.util.Date
import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.AnswerClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.QuestionClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.ThemeClass
import belvarel.vitaly.securitytestsmobilegazprom.databases.DataSqlite
import belvarel.vitaly.securitytestsmobilegazprom.databases.UserSqlite

/**
 * Returns the user's edited text for the answer with this id, or an empty string when there is no
 * such row or the query fails. The integer id, written as text, serves as the row's GUID.
 */
fun getChangeAnswer(context:Context, id:Int):String
{
    var answer = ""
    val userQuestionsDb = UserSqlite(context)
    val db: SQLiteDatabase = userQuestionsDb.readableDatabase
    var cursor: Cursor? = null
    try
    {
        cursor = db.rawQuery(
            "SELECT DATA FROM CONTENTS " +
                    "WHERE TYPE = '${context.getString(R.string.CHANGE_ANSWER_TYPE)}'" +
                    " AND GUID = '$id'", arrayOf()
        )
        if (cursor != null && cursor.count > 0) {
            // Only the first matching row is read; any further rows with the same TYPE and GUID
            // are ignored.
            cursor.moveToFirst()
            answer = cursor.getString(cursor.getColumnIndexOrThrow("DATA"))
        }
    }
    catch (e: Exception) {
        Log.e("TISOHRANA", "#error 131", e)
        appendLog(131, e.toString())
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return answer
}
/**
 * Undoes every user edit to one question: its text, and the text and correctness of each of its
 * answers. Returns true only when all three deletes run without an exception.
 */
fun setDefaultQuestion(context: Context, questionClass: QuestionClass):Boolean
{
    var success = false
    val userQuestionsDb = UserSqlite(context)
    val db: SQLiteDatabase = userQuestionsDb.writableDatabase
    try
    {
        // The three deletes share one transaction, so they are committed together at
        // endTransaction.
        db.beginTransaction()
        db.execSQL(
            "DELETE FROM CONTENTS " +
                    "WHERE TYPE = '${context.getString(R.string.CHANGE_QUESTION_TYPE)}'" +
                    " AND GUID = ?", arrayOf(questionClass.guid)
        )

        //Удаляем все сохраненные ответы
        val ids = questionClass.answers.map { it.id }
        // Answer ids are joined into a quoted list; for example, ids 4 and 7 give GUID IN
        // ('4','7').
        db.execSQL(
            "DELETE FROM CONTENTS " +
                    "WHERE TYPE = '${context.getString(R.string.CHANGE_ANSWER_TYPE)}'" +
                    " AND GUID IN ('${ids.joinToString("','")}')", arrayOf()
        )

        //Удаляем все сохраненные варианты правильности
        db.execSQL(
            "DELETE FROM CONTENTS " +
                    "WHERE TYPE = '${context.getString(R.string.CHANGE_TRUE_TYPE)}'" +
                    " AND GUID IN ('${ids.joinToString("','")}')", arrayOf()
        )
        // setTransactionSuccessful must come before endTransaction; without it, endTransaction
        // rolls back all three deletes.
        db.setTransactionSuccessful()
        db.endTransaction()
        success=true
    }
    catch (e: Exception) {
        Log.e("TISOHRANA", "#error 132", e)
        appendLog(132, e.toString())
    } finally {
        perfectCloseDb(db)
    }
    return success
}
/**
 * Builds the question with this GUID from the data database alone, so user edits to text and
 * correctness are not applied. The favorite and note flags still come from the user lists. If the
 * GUID is not found or the query fails, a blank QuestionClass is returned.
 */
fun getDefaultQuestionByGuid(guid: String, context: Context): QuestionClass {
    var question: QuestionClass = QuestionClass()
    // Both user lists are loaded up front, so the flags below are plain in-memory contains checks.
    val favoriteQuestionGuids: List<String> = getFavoriteQuestionsGuid(context)
    val noteQuestionGuid: List<String> = getNoteQuestionsGuid(context)
    val questionsDb = DataSqlite(context)
    val db: SQLiteDatabase = questionsDb.readableDatabase
    var cursorQuestion: Cursor? = null
    var cursorAnswers: Cursor? = null
    try
    {
        cursorQuestion = db.rawQuery(
            "SELECT * FROM QUESTIONS " +
                    "WHERE QUESTIONS.GUID = ?", arrayOf(guid)
        )
        if (cursorQuestion != null && cursorQuestion.count > 0)
        {
            cursorQuestion.moveToFirst()
            question.id = cursorQuestion.getInt(cursorQuestion.getColumnIndexOrThrow("_ID"))
            question.name = cursorQuestion.getString(cursorQuestion.getColumnIndexOrThrow("NAME"))
            question.searchName = question.name
            question.guid = cursorQuestion.getString(cursorQuestion.getColumnIndexOrThrow("GUID"))
            question.data = cursorQuestion.getString(cursorQuestion.getColumnIndexOrThrow("DATA"))

            question.searchNum = "${question.num}"

            question.isFavorite = favoriteQuestionGuids.contains(question.guid)
            question.isNoteExist = noteQuestionGuid.contains(question.guid)

            // All change flags are cleared here and on each answer, because these values are the
            // stored defaults.
            question.isQuestionTextChange = false

            // The integer question id is inlined into the SQL, and answers come back in their NUM
            // order.
            cursorAnswers = db.rawQuery(
                "SELECT * FROM ANSWERS " +
                        "WHERE fk_QUESTIONS_ID = ${question.id} ORDER BY NUM", arrayOf()
            )
            if (cursorAnswers != null && cursorAnswers.count > 0)
            {
                cursorAnswers.moveToFirst()
                do {
                    val answer = AnswerClass()
                    answer.id = cursorAnswers.getInt(cursorAnswers.getColumnIndexOrThrow("_ID"))
                    answer.name = cursorAnswers.getString(cursorAnswers.getColumnIndexOrThrow("NAME"))
                    answer.searchName = answer.name
                    answer.num = cursorAnswers.getInt(cursorAnswers.getColumnIndexOrThrow("NUM"))
                    // IS_TRUE is stored as an integer, and any non-zero value counts as correct.
                    answer.isTrue =
                        cursorAnswers.getInt(cursorAnswers.getColumnIndexOrThrow("IS_TRUE")) != 0
                    answer.isChange = false
                    answer.isTrueChange = false
                    question.answers.add(answer)

                } while (cursorAnswers.moveToNext())
            }
            question.isChange = false
        }
    }
    catch (e: Exception) {
        Log.e("TISOHRANA", "#error 133", e)
        appendLog(133, e.toString())
    } finally {
        cursorQuestion?.close()
        cursorAnswers?.close()
        perfectCloseDb(db)
    }
    return question
}
/**
 * Resets only the question text and leaves answer edits in place. Unlike setDefaultQuestion, this
 * is a single delete with no transaction.
 */
fun setDefaultQuestionName(context: Context, questionClass: QuestionClass):Boolean
{
    var success = false
    val userQuestionsDb = UserSqlite(context)
    val db: SQLiteDatabase = userQuestionsDb.writableDatabase
    try
    {
        db.execSQL(
            "DELETE FROM CONTENTS " +
                    "WHERE TYPE = '${context.getString(R.string.CHANGE_QUESTION_TYPE)}'" +
                    " AND GUID = ?", arrayOf(questionClass.guid)
        )
        success=true
    }
    catch (e: Exception) {
        Log.e("TISOHRANA", "#error 134", e)
        appendLog(134, e.toString())
    } finally {
        perfectCloseDb(db)
    }
    return success
}
/**
 * Resets the text of one answer, matching the same id-as-GUID that getChangeAnswer reads.
 */
fun setDefaultAnswerName(context: Context, id:Int):Boolean
{
    var success = false
    val userQuestionsDb = UserSqlite(context)
    val db: SQLiteDatabase = userQuestionsDb.writableDatabase
    try
    {
        db.execSQL(
            "DELETE FROM CONTENTS " +
                    "WHERE TYPE = '${context.getString(R.string.CHANGE_ANSWER_TYPE)}'" +
                    " AND GUID = '${id}'", arrayOf()
        )
        success=true
    }
    catch (e: Exception) {
        Log.e("TISOHRANA", "#error 135", e)
        appendLog(135, e.toString())
    } finally {
        perfectCloseDb(db)
    }
    return success
}

/**
 * Resets the correctness edits of all answers of the question and keeps their text edits.
 */
fun setDefaultAnswerTrue(context: Context, questionClass: QuestionClass):Boolean
{
    var success = false
    val userQuestionsDb = UserSqlite(context)
    val db: SQLiteDatabase = userQuestionsDb.writableDatabase
    try
    {
        val ids = questionClass.answers.map { it.id }
        db.execSQL(
            "DELETE FROM CONTENTS " +
                    "WHERE TYPE = '${context.getString(R.string.CHANGE_TRUE_TYPE)}'" +
                    " AND GUID IN ('${ids.joinToString("','")}')", arrayOf()
        )
        success=true
    }
    catch (e: Exception) {
        Log.e("TISOHRANA", "#error 136", e)
        appendLog(136, e.toString())
    } finally {
        perfectCloseDb(db)
    }
    return success
}

/**
 * Lists the favorite questions of one category in category order, with the user's edits merged in.
 * themeExist decides whether the theme name and GUID are filled in.
 */
fun getFavoriteQuestionsByCategoryId(categoryId: Int, context: Context, themeExist: Boolean): MutableList<QuestionClass> {
    val questions = ArrayList<QuestionClass>()
    val favoriteQuestionGuids: List<String> = getFavoriteQuestionsGuid(context)
    val themes: List<ThemeClass> = getAllThemes(context)
    val noteQuestionGuids: List<String> = getNoteQuestionsGuid(context)
    val questionChangeGuids: List<String> = getChangeQuestionsGuid(context)
    // The category's answers are loaded once and then split per question below, instead of running
    // one query per question.
    val categoryAnswers = getAllAnswersByCategoryId(context, categoryId)
    var questionNum: Int
    val questionsDb = DataSqlite(context)
    val db: SQLiteDatabase = questionsDb.readableDatabase
    var cursorQuestions: Cursor? = null
    try
    {
        // QUESTIONS._ID is aliased as QID, so the question id is read from that alias whatever
        // other columns the join's * brings in.
        cursorQuestions = db.rawQuery(
            "SELECT QUESTIONS._ID as QID, * FROM QUESTIONS " +
                    "INNER JOIN CATEGORIES_QUESTION ON QUESTIONS._ID = CATEGORIES_QUESTION.fk_QUESTIONS_ID " +
                    "WHERE CATEGORIES_QUESTION.fk_CATEGORIES_ID = $categoryId " +
                    "AND QUESTIONS.GUID IN ('${favoriteQuestionGuids.joinToString("','")}')" +
                    " ORDER BY CATEGORIES_QUESTION.NUM", arrayOf()
        )
        if (cursorQuestions != null && cursorQuestions.count > 0)
        {
            cursorQuestions.moveToFirst()
            do {
                val question = QuestionClass()
                question.id = cursorQuestions.getInt(cursorQuestions.getColumnIndexOrThrow("QID"))
                question.name = cursorQuestions.getString(cursorQuestions.getColumnIndexOrThrow("NAME"))
                question.searchName = question.name
                question.guid = cursorQuestions.getString(cursorQuestions.getColumnIndexOrThrow("GUID"))
                question.data = cursorQuestions.getString(cursorQuestions.getColumnIndexOrThrow("DATA"))
                question.themeId =
                    cursorQuestions.getInt(cursorQuestions.getColumnIndexOrThrow("fk_THEMES_ID"))
                question.logicThemeId =
                    cursorQuestions.getInt(cursorQuestions.getColumnIndexOrThrow("fk_LOGIC_THEMES_ID"))
                question.linkId =
                    cursorQuestions.getInt(cursorQuestions.getColumnIndexOrThrow("fk_NOTES_ID"))
                questionNum =
                    cursorQuestions.getInt(cursorQuestions.getColumnIndexOrThrow("NUM"))
                question.num = questionNum
                question.searchNum = "$questionNum"

                // Set directly because the query already keeps only favorite GUIDs.
                question.isFavorite = true
                question.isNoteExist = noteQuestionGuids.contains(question.guid)
                question.isQuestionTextChange = questionChangeGuids.contains(question.guid)
                if(question.isQuestionTextChange)
                {
                    val changedText = getChangeQuestion(context,question.guid)
                    // Only a non-empty edited text replaces the stored name and searchName.
                    if(changedText!="")
                    {
                        question.name=changedText
                        question.searchName=changedText
                    }
                }
                if(themeExist && question.themeId>0)
                {
                    // Every positive themeId must match a loaded theme. Otherwise first throws,
                    // the catch ends the loop, and only the questions gathered so far are
                    // returned.
                    question.themeTestName = themes.first { it.id==question.themeId }.name
                    question.themeGuid = themes.first { it.id==question.themeId }.guid
                }
                categoryAnswers.filter { it.fkQuestionId == question.id }.forEach { answer -> question.answers.add(answer) }
                // A user-edited correctness overrides the stored one
                if (question.answers.any { it.isTrueChange })
                {
                    // Once any answer has an edited correctness, every answer takes its
                    // isTrueChange value. For example, flags false, true, false leave only the
                    // second answer correct.
                    question.answers.forEach { answer -> answer.isTrue = answer.isTrueChange }
                }
                // isChange marks a question that differs from its defaults: its text was edited,
                // or any answer's text or correctness was edited.
                if (!question.isQuestionTextChange)
                {
                    if (question.answers.any { it.isTrueChange || it.isChange })
                    {
                        question.isChange=true
                    }
                }
                else
                    question.isChange=true
                questions.add(question)

            } while (cursorQuestions.moveToNext())
        }
        // ids is the 1-based position in the returned list, so three favorites get 1, 2 and 3. It
        // is assigned after the loop, so it follows the ORDER BY.
        var num = 1
        questions.forEach { question -> question.ids = num++ }
    }
    catch (e: Exception) {
        Log.e("TISOHRANA", "#error 137", e)
        appendLog(137, e.toString())
    } finally {
        cursorQuestions?.close()
        perfectCloseDb(db)
    }
    return questions
}

/**
 * guids must be one string of GUIDs joined by "','", the same separator the IN lists in this file
 * use. It is split back into single GUIDs, and each is bound as its own parameter; for example,
 * "a','b" becomes a and b.
 */
fun clearCategoryFavorite(context: Context, guids:String):Boolean
{
    var success = false
    val userQuestionsDb = UserSqlite(context)
    val db: SQLiteDatabase = userQuestionsDb.writableDatabase
    try
    {
        val guidList = guids.split("','")
        // One placeholder is built per GUID, so two GUIDs give IN (?,?) with arguments in the
        // order: favorite type, then a, then b.
        db.execSQL(
            "DELETE FROM CONTENTS " +
                    "WHERE TYPE = ?" +
                    " AND GUID IN (${guidList.joinToString(",") { "?" }})",
            arrayOf<Any?>(context.getString(R.string.FAVORITE_TYPE), *guidList.toTypedArray())
        )
        success=true
    }
    catch (e: Exception) {
        Log.e("TISOHRANA", "#error 138", e)
        appendLog(138, e.toString())
    } finally {
        perfectCloseDb(db)
    }
    return success
}

/**
 * Adds a global note with the given text and returns true when the insert runs. A null date means
 * the current time is recorded.
 */
fun saveGlobalNote(context: Context,text:String,date:Date?):Boolean
{
    var success = false
    val userQuestionsDb = UserSqlite(context)
    val db: SQLiteDatabase = userQuestionsDb.writableDatabase
    val created:Date = if(date!=null) date else Calendar.getInstance().time
    // The converted date is written straight into the SQL text for DATA_BLOB, while the type and
    // the note text are bound as parameters.
    val createdSQL = convertDateForSQLite(created)
    try
    {
        db.execSQL(
            "INSERT INTO CONTENTS " +
                    "(TYPE,DATA,DATA_BLOB,GUID) " +
                    "VALUES (?,?," +
                    "$createdSQL,'')", arrayOf(context.getString(R.string.QUESTION_NOTE_GLOBAL), text)
        )
        success=true
    }
    catch (e: Exception) {
        Log.e("TISOHRANA", "#error 139", e)
        appendLog(139, e.toString())
    } finally {
        perfectCloseDb(db)
    }
    return success
}
