package belvarel.vitaly.securitytestsmobilegazprom.services

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import belvarel.vitaly.securitytestsmobilegazprom.classes.AnswerClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.QuestionClass
import belvarel.vitaly.securitytestsmobilegazprom.databases.DataSqlite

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
 * Returns a QuestionClass that stays default when no question matches both the guid and the
 * category, or when any step throws. Errors are logged and swallowed, and the empty object is
 * still returned.
 */
fun getQuestionByGuidAndCategoryId (context: Context, guid: String, categoryId: Int): QuestionClass {
    var qc = QuestionClass()
    // The override sets are loaded before this function opens its own database handle, so those
    // helpers run first and don't overlap with this one.
    val qfGuids = getFavoriteQuestionsGuid(context)                 //GUID вопросов в избранном
    val qnGuids = getNoteQuestionsGuid(context)                     //GUID вопросов с заметками
    val qcGuids = getChangeQuestionsGuid(context)                   //GUID вопросов с изменённым текстом
    val acIds = getChangeAnswersId(context)                         //Идентификаторы изменённых ответов
    val aiIds = getChangeTrueAnswersId(context)                     //Идентификаторы изменённых правильных ответов
    val dataSqlite = DataSqlite(context)
    val db = dataSqlite.readableDatabase
    var qcSql: Cursor? = null
    var aSql: Cursor? = null
    try
    {
        // The self-join on question id makes _ID ambiguous in "*", so the question id is aliased
        // as QID and read by that name. The guid is bound as a parameter, while categoryId is an
        // Int and is inlined.
        val qSql = "SELECT $qTableName.$qId as QID, * FROM $qTableName INNER JOIN $qcTableName ON $qTableName.$qId = $qcTableName.$qcQuestionId WHERE $qTableName.$qGuid = ? AND $qcCategoryId = $categoryId"
        qcSql = db.rawQuery(qSql, arrayOf(guid))
        if (qcSql != null && qcSql.count > 0)
        {
            // Only the first row is used. If the question is joined to the category more than
            // once, the extra rows are ignored.
            qcSql.moveToFirst()
            qc.id = qcSql.getInt(qcSql.getColumnIndexOrThrow("QID"))
            qc.name = qcSql.getString(qcSql.getColumnIndexOrThrow(qName))
            qc.searchName = qc.name
            qc.guid = qcSql.getString(qcSql.getColumnIndexOrThrow(qGuid))
            qc.data = qcSql.getString(qcSql.getColumnIndexOrThrow(qData))
            qc.themeId = qcSql.getInt(qcSql.getColumnIndexOrThrow(qThemeId))
            qc.logicThemeId = qcSql.getInt(qcSql.getColumnIndexOrThrow(qLogicThemeId))
            qc.linkId = qcSql.getInt(qcSql.getColumnIndexOrThrow(qLinkId))
            qc.num = qcSql.getInt(qcSql.getColumnIndexOrThrow(qNum))
            qc.searchNum = qc.num.toString()
            qc.isFavorite = qfGuids.contains(qc.guid)
            qc.isNoteExist = qnGuids.contains(qc.guid)
            qc.isQuestionTextChange = qcGuids.contains(qc.guid)
            if (qc.isQuestionTextChange == true)
            {
                val nameChange = getChangeQuestion(context, qc.guid)
                // An empty override text keeps the stored name, so an override is applied only
                // when it has text.
                if (nameChange != "")
                {
                    qc.name = nameChange
                    qc.searchName = nameChange
                }
            }
            // Answers are read in NUM order, so qc.answers follows the stored numbering.
            val aQuery = "SELECT * FROM $aTableName WHERE $aQuestionId = ${qc.id} ORDER BY $aNum"
            aSql = db.rawQuery(aQuery, arrayOf())
            if (aSql != null && aSql.count > 0)
            {
                aSql.moveToFirst()
                do
                {
                    var ac = AnswerClass()
                    ac.id = aSql.getInt(aSql.getColumnIndexOrThrow(aId))
                    ac.name = aSql.getString(aSql.getColumnIndexOrThrow(aName))
                    ac.searchName = ac.name
                    ac.num = aSql.getInt(aSql.getColumnIndexOrThrow(aNum))
                    // IS_TRUE is stored as an integer, and any nonzero value counts as correct.
                    ac.isTrue = aSql.getInt(aSql.getColumnIndexOrThrow(aIsTrue)) != 0
                    ac.isChange = acIds.contains(ac.id)
                    if (ac.isChange == true)
                        {
                            val nameANChange = getChangeAnswer(context, ac.id)
                            if (nameANChange != "")
                                {
                                    ac.name = nameANChange
                                    ac.searchName = nameANChange
                                }
                        }
                    ac.isTrueChange = aiIds.contains(ac.id)
                    qc.answers.add(ac)
                }
                while (aSql!!.moveToNext())
            }
            //Если среди ответов есть изменённые ответы, тогда надо обновить ответы
            if (qc.answers.any{it.isTrueChange == true} == true)
            {
                for (ac in qc.answers)
                {
                    // When any answer has an overridden correctness flag, every answer's isTrue is
                    // replaced by its override flag, so answers without an override become false.
                    // This keeps exactly the overridden set marked correct.
                    ac.isTrue = ac.isTrueChange
                }
            }
            //Вопроса поменян, ИЛИ хотя бы один ответ изменён (правильность или текст)
            if (qc.isQuestionTextChange == false)
            {
                if (qc.answers.any{it.isTrueChange || it.isChange} == true)
                {
                    qc.isChange = true
                }
            }
            else
            {
                qc.isChange = true
            }
        }
    }
    catch (ex: Exception)
    {
        Log.e("TISOHRANA", "#error 148", ex)
        appendLog(148, ex.toString())
    }
    finally
    {
        qcSql?.close()
        aSql?.close()
        perfectCloseDb(db)
    }
    return qc
}

/**
 * Returns the guid of the question that owns the answer, or an empty string when the answer is not
 * found or the query fails.
 */
fun getQuestionGuidByAnswerId(context: Context, id: Int): String
{
    var result = ""
    val dataSqlite = DataSqlite(context)
    val db = dataSqlite.readableDatabase
    var sql: Cursor? = null
    try
    {
        sql = db.rawQuery("SELECT $qGuid FROM $qTableName INNER JOIN $aTableName ON $qTableName.$qId = $aTableName.$aQuestionId WHERE $aTableName.$aId = $id", arrayOf())
        if (sql != null && sql.count > 0)
        {
            sql.moveToFirst()
            result = sql.getString(sql.getColumnIndexOrThrow(qGuid))
        }
    }
    catch (ex: Exception)
    {
        Log.e("TISOHRANA", "#error 149", ex)
        appendLog(149, ex.toString())
    }
    finally
    {
        sql?.close()
        perfectCloseDb(db)
    }
    return result
}

/**
 * Returns the category short names for the question, ordered by DOUBLE_NUM and separated by blank
 * lines. It returns an empty string when the question has no categories or on error.
 */
fun getCategoriesStringByQuestionId(context: Context, id: Int): String
{
    val list: MutableList<String> = ArrayList()
    val dataSqlite = DataSqlite(context)
    val db = dataSqlite.readableDatabase
    var sql: Cursor? = null
    var result = ""
    try {
        val q = "SELECT $cTableName.$cShortName as NAME FROM $cTableName INNER JOIN $qcTableName ON $cTableName.$cId = $qcTableName.$qcCategoryId WHERE $qcTableName.$qcQuestionId = $id ORDER BY $cTableName.$cNum"
        sql = db.rawQuery(q, arrayOf())
        if (sql != null && sql.count > 0)
        {
            sql.moveToFirst()
            do
            {
                var name = sql.getString(sql.getColumnIndexOrThrow("NAME"))
                list.add(name)
            }
            while (sql.moveToNext())
        }
        // Joining with "\n\n" puts one empty line between names, so "A" and "B" become "A\n\nB".
        result = list.joinToString(separator = "\n\n")
    }
    catch (ex: Exception)
    {
        Log.e("TISOHRANA", "#error 150", ex)
        appendLog(150, ex.toString())
    }
    finally
    {
        sql?.close()
        perfectCloseDb(db)
    }
    return result
}

/**
 * Returns the owning question id, or 0 when the answer is missing or the query fails. Callers
 * cannot tell these two cases apart from a real id of 0.
 */
fun getQuestionIdByAnswerId(context: Context, id: Int): Int
{
    var result: Int = 0
    val dataSqlite = DataSqlite(context)
    val db = dataSqlite.readableDatabase
    var sql: Cursor? = null
    try
    {
        var q = "SELECT $qTableName.$qId as ID FROM $qTableName INNER JOIN $aTableName ON $qTableName.$qId = $aTableName.$aQuestionId WHERE $aTableName.$aId = $id"
        sql = db.rawQuery(q, arrayOf())
        if (sql != null && sql.count > 0)
        {
            sql.moveToFirst()
            result = sql.getInt(sql.getColumnIndexOrThrow("ID"))
        }
    }
    catch (ex: Exception)
    {
        Log.e("TISOHRANA", "#error 151", ex)
        appendLog(151, ex.toString())
    }
    finally
    {
        sql?.close()
        perfectCloseDb(db)
    }
    return result
}
