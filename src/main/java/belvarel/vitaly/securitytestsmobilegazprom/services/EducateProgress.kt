/*
 * Loads the questions, themes and stage lists for a category from the DataSqlite tables, and reads
 * or clears progress rows in the UserSqlite CONTENTS table, whose TYPE column is matched against
 * string resources. Each function opens its own database and closes it with perfectCloseDb in
 * finally, along with any cursor. Failures are logged with a numbered code through appendLog and
 * swallowed, so callers get the function's default value instead of an exception.
 * getThemeQuestionsByCategoryId merges note, favourite and changed-text markers into each question
 * and then passes it to attachAnswers.
 */
package belvarel.vitaly.securitytestsmobilegazprom.services

import android.content.Context
import android.database.Cursor
import android.util.Log
import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.AnswerClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.QuestionClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.ThemeClass
import belvarel.vitaly.securitytestsmobilegazprom.databases.DataSqlite
import belvarel.vitaly.securitytestsmobilegazprom.databases.UserSqlite

/**
 * Returns the questions of one category limited to the theme ids in themeList. When themeExist is
 * true, each question also gets its theme name and GUID.
 */
fun getThemeQuestionsByCategoryId(categoryId: Int, themeList: List<Int>, themeExist:Boolean, context: Context): MutableList<QuestionClass> {
    var res: Cursor? = null
    var item: QuestionClass
    val list = ArrayList<QuestionClass>()
    val data = DataSqlite(context)

    // These lookups are loaded once, before the database is opened, and reused for every row
    // instead of being queried per question.
    val noteQuestionsList: List<String> = getNoteQuestionsGuid(context)
    val favoriteQuestionsList: List<String> = getFavoriteQuestionsGuid(context)
    val changeQuestionsList: List<String> = getChangeQuestionsGuid(context)
    val themes = getAllThemes(context)
    val allAnswers = getAllAnswersByCategoryId(context, categoryId)

    val db = data.readableDatabase
    try {
        // The QID alias gives the question's own id a name that no column from the joined table
        // shares.
        res = db.rawQuery("SELECT QUESTIONS._ID as QID, * FROM QUESTIONS INNER JOIN CATEGORIES_QUESTION ON QUESTIONS._ID = CATEGORIES_QUESTION.fk_QUESTIONS_ID WHERE CATEGORIES_QUESTION.fk_CATEGORIES_ID = $categoryId AND CATEGORIES_QUESTION.fk_THEMES_ID IN (${themeList.joinToString(",")})", arrayOf())

        if (res != null){
            if (res.count > 0){
                res.moveToFirst()
                // ids is a 1-based position in the order the rows come back, not a database id;
                // the third row gets 3 whatever its _ID is.
                var position = 1
                do{
                    item = QuestionClass()

                    item.id = res.getInt(res.getColumnIndexOrThrow("QID"))
                    item.ids = position
                    item.name = res.getString(res.getColumnIndexOrThrow("NAME"))
                    item.guid = res.getString(res.getColumnIndexOrThrow("GUID"))
                    item.data = res.getString(res.getColumnIndexOrThrow("DATA"))
                    // The theme id comes from the join row, so the same question can carry a
                    // different theme when it is linked under another theme.
                    item.themeId = res.getInt(res.getColumnIndexOrThrow("fk_THEMES_ID"))
                    item.logicThemeId = res.getInt(res.getColumnIndexOrThrow("fk_LOGIC_THEMES_ID"))
                    item.linkId = res.getInt(res.getColumnIndexOrThrow("fk_NOTES_ID"))
                    item.num = res.getInt(res.getColumnIndexOrThrow("NUM"))
                    item.isFavorite = item.guid in favoriteQuestionsList
                    item.isNoteExist = item.guid in noteQuestionsList
                    item.isQuestionTextChange = item.guid in changeQuestionsList
                    if (item.isQuestionTextChange){
                        val txt = getChangeQuestion(context, item.guid)
                        // An empty changed text keeps the stored name rather than replacing it.
                        if (txt != ""){
                            item.name = txt
                        }
                    }
                    // Ids of 0 or below skip the lookup. first throws if no theme has the id; the
                    // catch below then logs it, and only the questions added before that row are
                    // returned.
                    if (themeExist && item.themeId > 0){
                        item.themeTestName = themes.first { themeClass -> themeClass.id == item.themeId }.name
                        item.themeGuid = themes.first { themeClass -> themeClass.id == item.themeId }.guid
                    }
                    // allAnswers holds every answer of the category, and attachAnswers keeps only
                    // those whose fkQuestionId matches this question.
                    attachAnswers(item, allAnswers, context)
                    list.add(item)
                    position++
                }while (res.moveToNext())
            }
        }

    } catch (e: Exception) {
        // No early return here, so the list read so far is returned, not an empty one.
        Log.e("TISOHRANA", "#error 164", e)
        appendLog(164, e.toString())
    } finally {
        res?.close()
        perfectCloseDb(db)
    }
    return list
}
/**
 * True only when a finish row exists for the GUID and its DATA reads as a nonzero int. A missing
 * row or an error gives false, and only the first matching row is looked at.
 */
fun isEducateFinishByCategoryGuid(context: Context, guid: String):Boolean{
    var res: Cursor? = null
    var result = false
    val user = UserSqlite(context)
    val type = context.getString(R.string.CATEGORY_FINISH_TYPE)

    val db = user.readableDatabase
    try {
        res = db.rawQuery("SELECT DATA as RESULT FROM CONTENTS WHERE TYPE = '$type' AND GUID = ?", arrayOf(guid))

        if (res != null){
            if (res.count > 0){
                res.moveToFirst()
                if (res.getInt(res.getColumnIndexOrThrow("RESULT")) != 0){
                    result = true
                }
            }
        }

    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 165", e)
        appendLog(165, e.toString())
    } finally {
        res?.close()
        perfectCloseDb(db)
    }
    return result
}
/**
 * With no stored row, or on error, the stage defaults to 1. Otherwise the first matching row's
 * DATA is returned as an int.
 */
fun getCurrentStageByCategoryGuid(context: Context, guid: String):Int{
    var res: Cursor? = null
    var result = 1
    val user = UserSqlite(context)
    val type = context.getString(R.string.CURRENT_STAGE_TYPE)

    val db = user.readableDatabase
    try {
        res = db.rawQuery("SELECT DATA as NUM FROM CONTENTS WHERE TYPE = '$type' AND GUID = ?", arrayOf(guid))

        if (res != null){
            if (res.count > 0){
                res.moveToFirst()
                result = res.getInt(res.getColumnIndexOrThrow("NUM"))
            }
        }

    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 166", e)
        appendLog(166, e.toString())
    } finally {
        res?.close()
        perfectCloseDb(db)
    }
    return result
}
/**
 * Lists the themes set for one category and stage, ordered by THEMES.NUM. Each theme's questionNum
 * comes from EDUCATE.QUESTION_COUNT.
 */
fun getAllEducateThemesByCategoryIdAndStage(context: Context, categoryId: Int, stage: Int): MutableList<ThemeClass> {
    val data = DataSqlite(context)
    val db = data.readableDatabase
    val list = ArrayList<ThemeClass>()
    var item: ThemeClass
    var res: Cursor? = null
    try {
        res = db.rawQuery("SELECT THEMES._ID, THEMES.GUID, THEMES.NUM, THEMES.NAME, EDUCATE.QUESTION_COUNT AS CNT FROM THEMES INNER JOIN EDUCATE ON THEMES._ID == EDUCATE.fk_THEMES_ID WHERE EDUCATE.fk_CATEGORIES_ID = $categoryId AND EDUCATE.STAGE = $stage ORDER BY THEMES.NUM", arrayOf())

        if (res != null){
            if (res.count > 0){
                res.moveToFirst()
                do{
                    item = ThemeClass()
                    item.id = res.getInt(res.getColumnIndexOrThrow("_ID"))
                    item.num = res.getInt(res.getColumnIndexOrThrow("NUM"))
                    item.guid = res.getString(res.getColumnIndexOrThrow("GUID"))
                    item.name = res.getString(res.getColumnIndexOrThrow("NAME"))
                    item.questionNum = res.getInt(res.getColumnIndexOrThrow("CNT"))
                    list.add(item)
                }while (res.moveToNext())
            }
        }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 167", e)
        appendLog(167, e.toString())
        // Unlike the other readers, an error drops any rows already read and returns a new empty
        // list; the finally block still closes the cursor and database.
        return ArrayList()
    } finally {
        res?.close()
        perfectCloseDb(db)
    }
    return list
}
/**
 * Percent rows are kept per stage by storing the stage number in DATA_BLOB, compared as text;
 * stage 2 matches DATA_BLOB '2'. It returns -1 when no row matches or the query fails.
 */
fun getStagePercentByCategoryGuid(context: Context, guid: String, stage: Int):Int{
    var res: Cursor? = null
    var result = -1
    val user = UserSqlite(context)
    val type = context.getString(R.string.CURRENT_CATEGORY_PERCENT_TYPE)

    val db = user.readableDatabase
    try {
        res = db.rawQuery("SELECT DATA as PERCENT FROM CONTENTS WHERE TYPE = '$type' AND GUID = ? AND DATA_BLOB = '$stage'", arrayOf(guid))

        if (res != null){
            if (res.count > 0){
                res.moveToFirst()
                result = res.getInt(res.getColumnIndexOrThrow("PERCENT"))
            }
        }

    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 168", e)
        appendLog(168, e.toString())
    } finally {
        res?.close()
        perfectCloseDb(db)
    }
    return result
}
fun getMaxEducateStageByCategoryId(context: Context, id: Int): Int {
    var res: Cursor? = null
    var result = -1
    val data = DataSqlite(context)
    val db = data.readableDatabase
    try {
        // An aggregate query always returns exactly one row, even when the category has no EDUCATE
        // rows, so the -1 default survives only when an exception is thrown.
        res = db.rawQuery("SELECT MAX(STAGE) as RESULT FROM EDUCATE WHERE fk_CATEGORIES_ID = $id", arrayOf())

        if (res != null){
            if (res.count > 0){
                res.moveToFirst()
                result = res.getInt(res.getColumnIndexOrThrow("RESULT"))
            }
        }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 169", e)
        appendLog(169, e.toString())
    } finally {
        res?.close()
        perfectCloseDb(db)
    }
    return result
}
/**
 * Deletes the stage, finish and percent rows for the GUID in one statement. Later reads then fall
 * back to their defaults: stage 1, not finished, and -1 percent.
 */
fun deleteEducateByCategory(context: Context, guid:String):Boolean{
    var result = false
    val user = UserSqlite(context)
    val stageType = context.getString(R.string.CURRENT_STAGE_TYPE)
    val finishType = context.getString(R.string.CATEGORY_FINISH_TYPE)
    val percentType = context.getString(R.string.CURRENT_CATEGORY_PERCENT_TYPE)

    val db = user.writableDatabase
    try {
        db.execSQL("DELETE FROM CONTENTS WHERE (TYPE = '$stageType' OR TYPE = '$finishType' OR TYPE = '$percentType') AND GUID = ?", arrayOf(guid))
        // This is set once execSQL returns, so it is also true when no rows matched.
        result = true
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 170", e)
        appendLog(170, e.toString())
    } finally {
        perfectCloseDb(db)
    }
    return result
}

// Answers as getTicketQuestions attaches them: an edited correct flag replaces the stored one,
// and SHUFFLE_PREF shuffles and renumbers them.
internal fun attachAnswers(question: QuestionClass, allAnswers: List<AnswerClass>, context: Context) {
    // addAll appends, so calling this twice on the same question lists each answer twice.
    question.answers.addAll(allAnswers.filter { it.fkQuestionId == question.id })
    // A single edited flag rewrites every answer's isTrue, including answers whose isTrueChange is
    // false. If A is stored as correct and only B is edited to correct, A becomes false and B
    // true.
    if (question.answers.any { it.isTrueChange }) question.answers.forEach { it.isTrue = it.isTrueChange }
    // The question counts as changed if its text was edited or any answer has an edited text or an
    // edited flag.
    question.isChange = question.isQuestionTextChange || question.answers.any { it.isChange || it.isTrueChange }
    if (getSharedPrefBoolean(context.getString(R.string.SHUFFLE_PREF), context)) {
        question.answers.shuffle()
        // Renumbering after the shuffle makes num follow the new order, 1 to n.
        question.answers.forEachIndexed { i, answer -> answer.num = i + 1 }
    }
}
