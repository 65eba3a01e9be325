/*
 * Reads questions, answers and categories from the SQLite database opened through DataSqlite and
 * turns them into QuestionClass and AnswerClass objects, strings and ids.
 * getQuestionByGuidAndCategoryId is the main path: it first collects the favourite, note and
 * changed-content sets, then loads the question row and its answers, and lays any stored text and
 * correctness changes over them. The other functions are single lookups keyed by an answer id or a
 * question id. Every function opens its own readable database and closes its cursors and the
 * database in finally. On any exception it logs a numbered code and returns whatever its result
 * holds at that point.
 */
package belvarel.vitaly.securitytestsmobilegazprom.services

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import belvarel.vitaly.securitytestsmobilegazprom.classes.AnswerClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.QuestionClass
import belvarel.vitaly.securitytestsmobilegazprom.databases.DataSqlite

/**
 * Table and column names used by every query below; answers point to their question through
 * fk_QUESTIONS_ID, and CATEGORIES_QUESTION links questions to categories.
 */
private const val qTableName: String = "QUESTIONS"
private const val qId: String = "_ID"
private const val qGuid: String = "GUID"
private const val qNum: String = "NUM"
private const val qName: String = "NAME"
private const val qData: String = "DATA"
private const val qThemeId: String = "fk_THEMES_ID"
private const val qLogicThemeId: String = "fk_LOGIC_THEMES_ID"
private const val qLinkId: String = "fk_NOTES_ID"
private const val aTableName: String = "ANSWERS"
private const val aId: String = "_ID"
private const val aName: String = "NAME"
private const val aNum: String = "NUM"
private const val aIsTrue: String = "IS_TRUE"
private const val aQuestionId: String = "fk_QUESTIONS_ID"
private const val cTableName: String = "CATEGORIES"
private const val cId: String = "_ID"
private const val cNum: String = "DOUBLE_NUM"
private const val cShortName: String = "SHORT_NAME"
private const val qcTableName: String = "CATEGORIES_QUESTION"
private const val qcCategoryId: String = "fk_CATEGORIES_ID"
private const val qcQuestionId: String = "fk_QUESTIONS_ID"

/**
 * Returns the question with this GUID that is linked to the given category, with its answers and
 * user flags filled in. If no row matches, the freshly constructed QuestionClass comes back
 * unchanged. If a query throws part way, the catch only logs and the partly filled object is
 * returned.
 */
fun getQuestionByGuidAndCategoryId (context: Context, guid: String, categoryId: Int): QuestionClass {
    var question = QuestionClass()
    val favoriteGuids = getFavoriteQuestionsGuid(context)                 //GUID вопросов в избранном
    val noteGuids = getNoteQuestionsGuid(context)                     //GUID вопросов с заметками
    val changedQuestionGuids = getChangeQuestionsGuid(context)                   //GUID вопросов с изменённым текстом
    val changedAnswerIds = getChangeAnswersId(context)                         //Идентификаторы изменённых ответов
    val changedTrueAnswerIds = getChangeTrueAnswersId(context)                     //Идентификаторы изменённых правильных ответов
    val dataSqlite = DataSqlite(context)
    val db = dataSqlite.readableDatabase
    var questionCursor: Cursor? = null
    var answerCursor: Cursor? = null
    try
    {
        // The GUID is bound as the ? parameter, while the integer category id is written into the
        // query text. The join keeps only questions linked to that category, and only the first
        // matching row is read.
        val questionQuery = "SELECT $qTableName.$qId as QID, * FROM $qTableName INNER JOIN $qcTableName ON $qTableName.$qId = $qcTableName.$qcQuestionId WHERE $qTableName.$qGuid = ? AND $qcCategoryId = $categoryId"
        questionCursor = db.rawQuery(questionQuery, arrayOf(guid))
        if (questionCursor != null && questionCursor.count > 0)
        {
            questionCursor.moveToFirst()
            // QID is an alias for QUESTIONS._ID, so the id read here is the question's own
            // whatever other same-named columns SELECT * over the join brings in.
            question.id = questionCursor.getInt(questionCursor.getColumnIndexOrThrow("QID"))
            question.name = questionCursor.getString(questionCursor.getColumnIndexOrThrow(qName))
            question.searchName = question.name
            question.guid = questionCursor.getString(questionCursor.getColumnIndexOrThrow(qGuid))
            question.data = questionCursor.getString(questionCursor.getColumnIndexOrThrow(qData))
            question.themeId = questionCursor.getInt(questionCursor.getColumnIndexOrThrow(qThemeId))
            question.logicThemeId = questionCursor.getInt(questionCursor.getColumnIndexOrThrow(qLogicThemeId))
            question.linkId = questionCursor.getInt(questionCursor.getColumnIndexOrThrow(qLinkId))
            question.num = questionCursor.getInt(questionCursor.getColumnIndexOrThrow(qNum))
            // searchNum keeps the number as text, so 12 becomes "12".
            question.searchNum = question.num.toString()
            question.isFavorite = favoriteGuids.contains(question.guid)
            question.isNoteExist = noteGuids.contains(question.guid)
            question.isQuestionTextChange = changedQuestionGuids.contains(question.guid)
            if (question.isQuestionTextChange == true)
            {
                val nameChange = getChangeQuestion(context, question.guid)
                // An empty string from getChangeQuestion leaves the stored text in place, and name
                // and searchName always change together.
                if (nameChange != "")
                {
                    question.name = nameChange
                    question.searchName = nameChange
                }
            }
            // Answers are read in NUM order, so question.answers follows the stored numbering.
            val answerQuery = "SELECT * FROM $aTableName WHERE $aQuestionId = ${question.id} ORDER BY $aNum"
            answerCursor = db.rawQuery(answerQuery, arrayOf())
            if (answerCursor != null && answerCursor.count > 0)
            {
                answerCursor.moveToFirst()
                do
                {
                    var ac = AnswerClass()
                    ac.id = answerCursor.getInt(answerCursor.getColumnIndexOrThrow(aId))
                    ac.name = answerCursor.getString(answerCursor.getColumnIndexOrThrow(aName))
                    ac.searchName = ac.name
                    ac.num = answerCursor.getInt(answerCursor.getColumnIndexOrThrow(aNum))
                    // IS_TRUE is stored as an integer, and any non-zero value counts as correct.
                    ac.isTrue = answerCursor.getInt(answerCursor.getColumnIndexOrThrow(aIsTrue)) != 0
                    ac.isChange = changedAnswerIds.contains(ac.id)
                    if (ac.isChange == true)
                        {
                            val answerNameChange = getChangeAnswer(context, ac.id)
                            if (answerNameChange != "")
                                {
                                    ac.name = answerNameChange
                                    ac.searchName = answerNameChange
                                }
                        }
                    // Here isTrueChange only records membership in the changed set; the step below
                    // turns it into the correctness value.
                    ac.isTrueChange = changedTrueAnswerIds.contains(ac.id)
                    question.answers.add(ac)
                }
                while (answerCursor!!.moveToNext())
            }
            //Если среди ответов есть изменённые ответы, тогда надо обновить ответы
            if (question.answers.any{it.isTrueChange == true} == true)
            {
                // When at least one answer is marked, the changed set replaces correctness for
                // every answer of the question. For example, with answers 5, 6 and 7 and only 6 in
                // the set, 6 becomes correct and 5 and 7 become incorrect, whatever IS_TRUE said.
                for (ac in question.answers)
                {
                    ac.isTrue = ac.isTrueChange
                }
            }
            //Вопроса поменян, ИЛИ хотя бы один ответ изменён (правильность или текст)
            if (question.isQuestionTextChange == false)
            {
                // isChange summarises the question for callers. It is set when the text changed or
                // any answer's text or correctness changed; otherwise it keeps its default.
                if (question.answers.any{it.isTrueChange || it.isChange} == true)
                {
                    question.isChange = true
                }
            }
            else
            {
                question.isChange = true
            }
        }
    }
    catch (ex: Exception)
    {
        // The tag and code 148 identify this function in the log, and appendLog receives the same
        // code.
        Log.e("TISOHRANA", "#error 148", ex)
        appendLog(148, ex.toString())
    }
    finally
    {
        // Each cursor is closed only if it was opened, then the database goes to perfectCloseDb.
        questionCursor?.close()
        answerCursor?.close()
        perfectCloseDb(db)
    }
    return question
}

/**
 * Finds the GUID of the question that owns the answer with this id by joining answers to
 * questions. Returns an empty string when no answer matches or the query fails.
 */
fun getQuestionGuidByAnswerId(context: Context, id: Int): String
{
    var result = ""
    val dataSqlite = DataSqlite(context)
    val db = dataSqlite.readableDatabase
    var cursor: Cursor? = null
    try
    {
        cursor = db.rawQuery("SELECT $qGuid FROM $qTableName INNER JOIN $aTableName ON $qTableName.$qId = $aTableName.$aQuestionId WHERE $aTableName.$aId = $id", arrayOf())
        if (cursor != null && cursor.count > 0)
        {
            cursor.moveToFirst()
            result = cursor.getString(cursor.getColumnIndexOrThrow(qGuid))
        }
    }
    catch (ex: Exception)
    {
        Log.e("TISOHRANA", "#error 149", ex)
        appendLog(149, ex.toString())
    }
    finally
    {
        cursor?.close()
        perfectCloseDb(db)
    }
    return result
}

/**
 * Builds one text from the short names of all categories linked to the question, ordered by
 * DOUBLE_NUM.
 */
fun getCategoriesStringByQuestionId(context: Context, id: Int): String
{
    val list: MutableList<String> = ArrayList()
    val dataSqlite = DataSqlite(context)
    val db = dataSqlite.readableDatabase
    var cursor: Cursor? = null
    var result = ""
    try {
        val query = "SELECT $cTableName.$cShortName as NAME FROM $cTableName INNER JOIN $qcTableName ON $cTableName.$cId = $qcTableName.$qcCategoryId WHERE $qcTableName.$qcQuestionId = $id ORDER BY $cTableName.$cNum"
        cursor = db.rawQuery(query, arrayOf())
        if (cursor != null && cursor.count > 0)
        {
            cursor.moveToFirst()
            do
            {
                list.add(cursor.getString(cursor.getColumnIndexOrThrow("NAME")))
            }
            while (cursor.moveToNext())
        }
        // Names are separated by a blank line, so "A" and "B" give "A\n\nB". No linked categories
        // give an empty string.
        result = list.joinToString(separator = "\n\n")
    }
    catch (ex: Exception)
    {
        Log.e("TISOHRANA", "#error 150", ex)
        appendLog(150, ex.toString())
    }
    finally
    {
        cursor?.close()
        perfectCloseDb(db)
    }
    return result
}

/**
 * Returns the id of the question that owns the given answer. A result of 0 covers both "no match"
 * and a failed query.
 */
fun getQuestionIdByAnswerId(context: Context, id: Int): Int
{
    var result: Int = 0
    val dataSqlite = DataSqlite(context)
    val db = dataSqlite.readableDatabase
    var cursor: Cursor? = null
    try
    {
        // The ID alias selects QUESTIONS._ID explicitly, since ANSWERS has an _ID column of its
        // own.
        var query = "SELECT $qTableName.$qId as ID FROM $qTableName INNER JOIN $aTableName ON $qTableName.$qId = $aTableName.$aQuestionId WHERE $aTableName.$aId = $id"
        cursor = db.rawQuery(query, arrayOf())
        if (cursor != null && cursor.count > 0)
        {
            cursor.moveToFirst()
            result = cursor.getInt(cursor.getColumnIndexOrThrow("ID"))
        }
    }
    catch (ex: Exception)
    {
        Log.e("TISOHRANA", "#error 151", ex)
        appendLog(151, ex.toString())
    }
    finally
    {
        cursor?.close()
        perfectCloseDb(db)
    }
    return result
}
