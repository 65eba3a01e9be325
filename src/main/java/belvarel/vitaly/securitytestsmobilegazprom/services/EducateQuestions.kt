/*
 * Builds the question list for one training stage of a category and records training progress in
 * the user database. The builder loads favorites, notes, changed questions, the category's answers
 * and all themes once, then for each requested theme works out where the stage's slice of
 * questions begins and reads that slice. Each question is then decorated with the user's state and
 * its answers, and the whole list is optionally shuffled and renumbered. The three save functions
 * share one upsert pattern on CONTENTS, keyed by guid and a type string, and each opens and closes
 * its own writable database.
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

//получение списка вопросов для этапа обучения по категории
fun getEducateQuestionsByCategoryId(categoryId: Int, stageNum: Int, themeList: MutableList<ThemeClass>, themeExist: Boolean, context: Context, noShuffle: Boolean = false): MutableList<QuestionClass>{
    // Everything the per-question loop needs is fetched up front, so building a question only does
    // in-memory lookups instead of further queries.
    val questionList = mutableListOf<QuestionClass>()
    val favoriteQuestions = getFavoriteQuestionsGuid(context)
    val notes = getNoteQuestionsGuid(context)
    val changeQuestions = getChangeQuestionsGuid(context)
    val allAnswers = getAllAnswersByCategoryId(context, categoryId)
    val allThemes = getAllThemes(context)
    val dataSqlite = DataSqlite(context)
    val db = dataSqlite.readableDatabase
    var cursor: Cursor? = null //инициализация курсора для поиска вопросов
    // Each cursor is closed before the variable takes the next query; the last one is closed in
    // finally, and the database is closed there too, even after an error.
    try{
        for (themeClass in themeList){
            var questionNumStart = 0 //стартовый номер вопроса из выбранной темы, от которого будут считаться все последующие номера
            cursor?.close()
            // An aggregate query gives one row, so the loop below reads the value once; it is the
            // lowest NUM of this theme within the category.
            cursor = db.rawQuery("SELECT MIN(NUM) as NUM FROM CATEGORIES_QUESTION WHERE fk_THEMES_ID = ${themeClass.id} AND fk_CATEGORIES_ID = $categoryId", arrayOf())
            if (cursor != null && cursor.count>0){
                cursor.moveToFirst()
                while (true){
                    questionNumStart = cursor.getInt(cursor.getColumnIndexOrThrow("NUM"))
                    if (!cursor.moveToNext()){
                        break
                    }
                }
            }
            var questionNumLimit = 0 //счетчик вопросов, которые ранее были задействованы в тренировке (прибавляется к стартовому номеру, чтобы не дублировать вопросы)
            cursor?.close()
            // Questions used by earlier stages are skipped by adding their count to the start.
            // Example: MIN(NUM)=1 and stages 1 and 2 took 5 questions each, so stage 3 reads from
            // NUM >= 11.
            cursor = db.rawQuery("SELECT SUM(QUESTION_COUNT) as NUM FROM EDUCATE WHERE fk_THEMES_ID = ${themeClass.id} AND fk_CATEGORIES_ID = $categoryId AND STAGE < $stageNum", arrayOf())
            if (cursor != null && cursor.count>0){
                cursor.moveToFirst()
                while (true){
                    questionNumLimit = cursor.getInt(cursor.getColumnIndexOrThrow("NUM"))
                    if (!cursor.moveToNext()){
                        break
                    }
                }
            }
            cursor?.close()
            // Ordering by NUM with LIMIT questionNum takes the next consecutive block of the
            // theme, so stages don't overlap as long as QUESTION_COUNT matches what each stage
            // took. The QID alias is needed because the join exposes the _ID of both tables.
            cursor = db.rawQuery("SELECT QUESTIONS._ID as QID, * FROM QUESTIONS INNER JOIN CATEGORIES_QUESTION ON QUESTIONS._ID = CATEGORIES_QUESTION.fk_QUESTIONS_ID WHERE CATEGORIES_QUESTION.fk_CATEGORIES_ID = $categoryId AND CATEGORIES_QUESTION.NUM >= ${questionNumStart + questionNumLimit} AND CATEGORIES_QUESTION.fk_THEMES_ID = ${themeClass.id} ORDER BY NUM LIMIT ${themeClass.questionNum}", arrayOf())
            if (cursor != null && cursor.count>0){
                cursor.moveToFirst()
                while (true){
                    val questionItem = QuestionClass()
                    questionItem.id = cursor.getInt(cursor.getColumnIndexOrThrow("QID"))
                    questionItem.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
                    questionItem.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                    questionItem.data = cursor.getString(cursor.getColumnIndexOrThrow("DATA"))
                    questionItem.themeId = cursor.getInt(cursor.getColumnIndexOrThrow("fk_THEMES_ID"))
                    questionItem.logicThemeId = cursor.getInt((cursor.getColumnIndexOrThrow("fk_LOGIC_THEMES_ID")))
                    questionItem.linkId = cursor.getInt(cursor.getColumnIndexOrThrow("fk_NOTES_ID"))
                    questionItem.num = cursor.getInt(cursor.getColumnIndexOrThrow("NUM"))
                    // These flags are plain membership checks by guid against the lists loaded
                    // before the loop.
                    questionItem.isFavorite = favoriteQuestions.contains(questionItem.guid)
                    questionItem.isNoteExist = notes.contains(questionItem.guid)
                    questionItem.isQuestionTextChange = changeQuestions.contains(questionItem.guid)
                    if (questionItem.isQuestionTextChange){
                        val newQuestionText = getChangeQuestion(context, questionItem.guid)
                        // An empty result means no custom text is stored, so the original question
                        // text is kept.
                        if (newQuestionText != ""){ //если кастомная версия вопроса уже существует - подменяем текст главной версии на кастомную версию
                            questionItem.name = newQuestionText
                        }
                    }
                    if (themeExist && questionItem.themeId > 0) {
                        // If no loaded theme has this id, first() throws; the outer catch then
                        // ends building, so later questions are not added and the shuffle and
                        // numbering are skipped.
                        questionItem.themeTestName = allThemes.first {it.id == questionItem.themeId}.name
                        questionItem.themeGuid = allThemes.first {it.id == questionItem.themeId}.guid
                    }
                    // Every answer of the category is scanned for each question, keeping those
                    // whose fkQuestionId matches this question's id.
                    for (answerItem in allAnswers){ //создаем список прикрепленных к вопросу ответов
                        if (answerItem.fkQuestionId == questionItem.id){
                            questionItem.answers.add(answerItem)
                        }
                    }
                    //(ВАЖНО!) проверка на наличие в БД данных об измененном смысле ответа. Если данные об измененном смысле ответа существуют - перезаписываем настоящие данные, такими как в БД.
                    if (questionItem.answers.any { it.isTrueChange }){
                        for (answer in questionItem.answers){
                            answer.isTrue = answer.isTrueChange
                        }
                    }

                    //определяем, является ли вопрос измененным (измененный текст вопроса либо изменен смысл хотя бы одного из прикрепленных к нему ответов). Если да - помечаем телом класса
                    if (!questionItem.isQuestionTextChange){
                        if (questionItem.answers.any { it.isTrueChange || it.isChange}){
                            questionItem.isChange = true
                        }
                    }
                    else{
                        questionItem.isChange = true
                    }
                    // The setting is read again for each question. After shuffling, answers are
                    // renumbered 1..n so num reflects the order shown.
                    if (getSharedPrefBoolean(context.getString(R.string.SHUFFLE_PREF), context)){
                        questionItem.answers.shuffle()
                        var i = 1
                        for (answer in questionItem.answers){
                            answer.num = i
                            i++
                        }
                    }
                    questionList.add(questionItem)
                    if (!cursor.moveToNext()){
                        break
                    }
                }
            }
        }
        // With noShuffle the list keeps theme order, then NUM order within each theme.
        if (!noShuffle){
            questionList.shuffle()
        }
        // Numbering happens after the shuffle, so ids runs 1..n in the order the user will see.
        questionList.forEachIndexed{index, item ->
            item.ids = index + 1// номер вопроса берется из порядка вопросов в тренировке, а не из установленного при наполнении БД
        }

    }
    catch (ex: Exception){
        // On any error the list is returned as built so far, not cleared, so callers may get fewer
        // questions than requested.
        Log.e("TISOHRANA", "#error 171", ex)
        appendLog(171, "$ex")
    }
    finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return questionList
}

/**
 * Stores the percent for one stage in its own row: the stage number goes into DATA_BLOB and the
 * percent into DATA, both as text, so each guid has one row per stage. The result starts true and
 * becomes false only if an exception is caught.
 */
fun savePercentEducateStage(context: Context, guid: String, stage: Int, percent: Int): Boolean{
    val userSqlite = UserSqlite(context)
    val db = userSqlite.writableDatabase
    var result = true
    var cursor: Cursor? = null //инициализация курсора для поиска существующей записи
    try{
        // The lookup must use the same three keys as the UPDATE; otherwise a second row for the
        // same stage would be inserted.
        cursor = db.rawQuery("SELECT * FROM CONTENTS WHERE GUID = ? AND TYPE = ? AND DATA_BLOB = ?", arrayOf(guid, context.getString(R.string.CURRENT_CATEGORY_PERCENT_TYPE), "$stage"))
        if (cursor != null && cursor.count > 0) {
            db.execSQL("UPDATE CONTENTS SET DATA = ? WHERE GUID = ? AND TYPE = ? AND DATA_BLOB = ?", arrayOf<Any>("$percent", guid, context.getString(R.string.CURRENT_CATEGORY_PERCENT_TYPE), "$stage"))
        }
        else {
            db.execSQL("INSERT INTO CONTENTS (DATA, DATA_BLOB, GUID, TYPE) VALUES (?,?,?,?)", arrayOf<Any>("$percent", "$stage", guid, context.getString(R.string.CURRENT_CATEGORY_PERCENT_TYPE)))
        }
    }
    catch (ex: Exception){
        Log.e("TISOHRANA", "#error 172", ex)
        appendLog(172, "$ex")
        result = false
    }
    finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return result
}

/**
 * Keeps a single current-stage row per guid. The existence check picks between update and insert,
 * so repeated calls overwrite DATA instead of adding rows.
 */
fun saveCurrentEducateStage(context: Context, guid: String, stage: Int): Boolean{
    val userSqlite = UserSqlite(context)
    val db = userSqlite.writableDatabase
    var result = false
    var cursor: Cursor? = null //инициализация курсора для поиска существующей записи
    try{
        cursor = db.rawQuery("SELECT * FROM CONTENTS WHERE GUID = ? AND TYPE = ?", arrayOf(guid, context.getString(R.string.CURRENT_STAGE_TYPE)))
        if (cursor != null && cursor.count > 0) {
            db.execSQL("UPDATE CONTENTS SET DATA = ? WHERE GUID = ? AND TYPE = ?", arrayOf<Any>("$stage", guid, context.getString(R.string.CURRENT_STAGE_TYPE)))
        }
        else {
            db.execSQL("INSERT INTO CONTENTS (DATA, GUID, TYPE) VALUES (?,?,?)", arrayOf<Any>("$stage", guid, context.getString(R.string.CURRENT_STAGE_TYPE)))
        }
        // This is reached only when both the query and the write succeed, so false means the stage
        // was not saved.
        result = true
    }
    catch (ex: Exception){
        Log.e("TISOHRANA", "#error 173", ex)
        appendLog(173, "$ex")
    }
    finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return result
}

/**
 * Marks the category as finished by storing the literal '1' in DATA under the finish type, again
 * one row per guid.
 */
fun saveFinishEducate(context: Context, guid: String): Boolean{
    val userSqlite = UserSqlite(context)
    val db = userSqlite.writableDatabase
    var result = false
    var cursor: Cursor? = null //инициализация курсора для поиска существующей записи
    try{
        cursor = db.rawQuery("SELECT * FROM CONTENTS WHERE GUID = ? AND TYPE = ?", arrayOf(guid, context.getString(R.string.CATEGORY_FINISH_TYPE)))
        if (cursor != null && cursor.count > 0) {
            db.execSQL("UPDATE CONTENTS SET DATA = '1' WHERE GUID = ? AND TYPE = ?", arrayOf<Any>(guid, context.getString(R.string.CATEGORY_FINISH_TYPE)))
        }
        else {
            db.execSQL("INSERT INTO CONTENTS (DATA, GUID, TYPE) VALUES ('1',?,?)", arrayOf<Any>(guid, context.getString(R.string.CATEGORY_FINISH_TYPE)))
        }
        // As in saveCurrentEducateStage, true is returned only after the update or insert has run
        // without throwing.
        result = true
    }
    catch (ex: Exception){
        Log.e("TISOHRANA", "#error 174", ex)
        appendLog(174, "$ex")
    }
    finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return result
}
