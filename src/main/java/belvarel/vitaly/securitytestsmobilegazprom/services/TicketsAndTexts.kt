/*
 * Reads questions, answers, notes and category names from the content database opened through
 * DataSqlite, and clears test progress rows from the user database opened through UserSqlite. Each
 * function opens its own handle and runs its query inside try. Its finally block closes the cursor
 * and passes the handle to perfectCloseDb, so callers never hold a connection. Any exception is
 * logged with its own number through Log.e and appendLog, and the caller gets an empty list, an
 * empty string, null or false instead. getTicketQuestions builds one ticket by merging stored rows
 * with the favorite, note and change lists loaded beforehand, then shuffles answers and questions.
 */
package belvarel.vitaly.securitytestsmobilegazprom.services

import android.content.Context
import android.util.Log

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.AnswerClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.LinkClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.QuestionClass
import belvarel.vitaly.securitytestsmobilegazprom.databases.DataSqlite
import belvarel.vitaly.securitytestsmobilegazprom.databases.UserSqlite

//QUERYS BEGIN



//получить список вопросов билета
fun getTicketQuestions(categoryId: Int, stageNum: Int, themeExist: Boolean, questionCount: Int, context: Context): MutableList<QuestionClass> {
    // The favorite, note and change lists, the answers and the themes are all loaded before the
    // database is opened, so each row needs only in-memory lookups.
    val result: MutableList<QuestionClass> = mutableListOf()

    //избранное все
    val favoriteQuestionsGuids = getFavoriteQuestionsGuid(context)
    //заметки все
    val noteQuestionsGuids = getNoteQuestionsGuid(context)
    //все изменения для Questions
    val changeQuestionGuids = getChangeQuestionsGuid(context)
    //все ответы
    val allAnswers = getAllAnswersByCategoryId(context, categoryId)

    val allThemes = getAllThemes(context)

    // A stored size of -1 means the preference is unset, and 20 is used. The ticket offset comes
    // from this size, but the row limit comes from questionCount. Example: stageNum 3 with size 20
    // selects rows with NUM > 40, ordered by NUM, at most questionCount of them.
    var count = getSharedPrefInt(context.getString(R.string.TICKET_SIZE_PREF), context)
    if (count == -1) {
        count = 20
    }

    val dbHelper = DataSqlite(context)
    val db = dbHelper.readableDatabase
    var cursor: android.database.Cursor? = null
    try {
        //сам вопрос и ответы
        cursor = db.rawQuery("SELECT QUESTIONS._ID as QID, * FROM QUESTIONS INNER JOIN CATEGORIES_QUESTION ON QUESTIONS._ID = CATEGORIES_QUESTION.fk_QUESTIONS_ID " +
                "WHERE CATEGORIES_QUESTION.fk_CATEGORIES_ID = $categoryId AND CATEGORIES_QUESTION.NUM > ${(stageNum - 1)*count} ORDER BY NUM LIMIT $questionCount", arrayOf<String>())
        //result
        if (cursor != null && cursor.count > 0) {
            // The do-while reads every row only after count > 0 has been checked, so an empty
            // result never touches the cursor.
            cursor.moveToFirst()
            do {
                val question = QuestionClass()
                question.id = cursor.getInt(cursor.getColumnIndexOrThrow("QID"))
                question.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
                question.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                question.data = cursor.getString(cursor.getColumnIndexOrThrow("DATA"))
                question.themeId = cursor.getInt(cursor.getColumnIndexOrThrow("fk_THEMES_ID"))
                question.logicThemeId = cursor.getInt(cursor.getColumnIndexOrThrow("fk_LOGIC_THEMES_ID"))
                question.linkId = cursor.getInt(cursor.getColumnIndexOrThrow("fk_NOTES_ID"))
                question.num = cursor.getInt(cursor.getColumnIndexOrThrow("NUM"))
                // The flags are set by membership of the guid in each list; a guid that is in none
                // of them leaves both flags at their defaults.
                if (favoriteQuestionsGuids.contains(question.guid)) {
                    question.isFavorite = true
                }
                if (noteQuestionsGuids.contains(question.guid)) {
                    question.isNoteExist = true
                }

                //Если для текста вопроса есть изменение в таблице
                if (changeQuestionGuids.contains(question.guid)) {
                    question.isQuestionTextChange = true
                    // An empty replacement text keeps the stored name, but the question is still
                    // marked as changed.
                    val newQuestionText = getChangeQuestion(context, question.guid)
                    if (newQuestionText != "") {
                        question.name = newQuestionText
                    }
                }

                //для высисления пустых тем не нужно
                if (themeExist) {
                    //если тема вопроса доступна для имени
                    if (question.themeId > 0) {
                        //получить имя темы
                        question.themeTestName = allThemes.first { it.id == question.themeId }.name
                        // A themeId of zero or less, or themeExist being false, skips the lookup.
                        // A themeId with no matching theme makes first throw, and the catch below
                        // then ends the whole loop.
                        question.themeGuid = allThemes.first { it.id == question.themeId }.guid
                    }
                }

                //ответы для вопроса
                allAnswers.filter { it.fkQuestionId == question.id }.forEach { answer ->
                    question.answers.add(answer)
                }

                //Если для правильного ответа есть изменение в таблице
                if (question.answers.any { it.isTrueChange }) {
                    //ЗАмен
                    question.answers.forEach { answer ->
                        answer.isTrue = answer.isTrueChange
                    }
                }

                //Признак ошибок -> если есть изменения
                if (!question.isQuestionTextChange) {
                    // Before this point, if any answer carried isTrueChange, every answer's isTrue
                    // was overwritten with its isTrueChange. That replaces the whole set of
                    // correct answers: if A was correct and only B is flagged, A becomes false and
                    // B true. isChange is set when the question text or any answer text or
                    // correctness changed.
                    if (question.answers.any { it.isChange || it.isTrueChange }) {
                        question.isChange = true
                    }
                }
                else {
                    question.isChange = true
                }

                //настройка на случайный порядое в ответах
                // Answers are renumbered from 1 after shuffling so the shown numbers follow the
                // new order; without shuffling they keep the NUM values read from the database.
                if (getSharedPrefBoolean(context.getString(R.string.SHUFFLE_PREF), context)) {
                    //перемешать ответы
                    question.answers.shuffle()
                    //настроить нумерацию ответов
                    var i = 1
                    // The answer objects come from the shared allAnswers list, so shuffling and
                    // renumbering change those objects in place.
                    question.answers.forEach { answer ->
                        answer.num = i
                        i++
                    }
                }
                result.add(question)
            } while (cursor.moveToNext())
        }
        //перемешать список
        result.shuffle()

        //ids
        var i = 1
        // ids numbers the questions 1..n in their shuffled order, while num keeps the NUM value
        // read from the database.
        result.forEach { item ->
            item.ids = i
            i++
        }
    } catch (ex: Exception) {
        // When an exception occurs mid-loop, the questions added so far are returned unshuffled
        // and without ids.
        Log.e("TISOHRANA", "#error 184", ex)
        appendLog(184, ex.toString())
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return result
}

//Удалить все статистики по тестам
fun deleteAllTicketStatistic(context: Context) : Boolean {
    // Stays false unless the delete statement finishes without throwing.
    var result = false
    val dbHelper = UserSqlite(context)
    val db = dbHelper.writableDatabase
    try {
        // The three TYPE values come from string resources and are put into the SQL inside quotes,
        // so one statement removes every row of these three types from CONTENTS.
        db.execSQL("DELETE FROM CONTENTS WHERE TYPE = '${context.getString(R.string.CURRENT_STAGE_TYPE)}' " +
                "OR TYPE = '${context.getString(R.string.CATEGORY_FINISH_TYPE)}' OR TYPE = '${context.getString(R.string.CURRENT_CATEGORY_PERCENT_TYPE)}'", arrayOf<String>())
        result = true
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 185", ex)
        appendLog(185, ex.toString())
    } finally {
        perfectCloseDb(db)
    }
    return result
}

//получить класс заметка по ид
fun getLinkById(context: Context, id: Int): LinkClass? {
    // Stays null when no note has this id. Because of the INNER JOIN, it also stays null when the
    // note's fk_LINKS_ID matches no LINKS row, or when an error occurs.
    var result: LinkClass? = null
    val dbHelper = DataSqlite(context)
    val db = dbHelper.readableDatabase
    var cursor: android.database.Cursor? = null
    try {
        cursor = db.rawQuery("SELECT NOTES._ID as QID, NOTES.NAME as MAIN_NAME, NOTES.DATA as DATA, LINKS._ID as LINK_ID, LINKS.NAME as LINK_NAME, LINKS.SMALL_NAME as LINK_SMALL_NAME, " +
                "LINKS.LINK as LINK FROM NOTES INNER JOIN LINKS ON NOTES.fk_LINKS_ID = LINKS._ID WHERE NOTES._ID = $id", arrayOf<String>())
        //result
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            // Only the first joined row is read. The constructor takes, in order: note id, note
            // name, note data, link id, link name, link short name and link.
            result = LinkClass(cursor.getInt(cursor.getColumnIndexOrThrow("QID")), cursor.getString(cursor.getColumnIndexOrThrow("MAIN_NAME")),
                cursor.getString(cursor.getColumnIndexOrThrow("DATA")), cursor.getInt(cursor.getColumnIndexOrThrow("LINK_ID")),
                cursor.getString(cursor.getColumnIndexOrThrow("LINK_NAME")), cursor.getString(cursor.getColumnIndexOrThrow("LINK_SMALL_NAME")),
                cursor.getString(cursor.getColumnIndexOrThrow("LINK")))
        }
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 186", ex)
        appendLog(186, ex.toString())
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return result
}

//получить наименование всех тем имеющихяся
fun getCategoryNamesWithThemes(context: Context) : List<String> {
    // Collects SHORT_NAME of every category whose THEME_EXIST is 1, in the order the query returns
    // them; the list is empty when none match.
    val tempList: MutableList<String> = mutableListOf()
    val dbHelper = DataSqlite(context)
    val db = dbHelper.readableDatabase
    var cursor: android.database.Cursor? = null
    try {
        cursor = db.rawQuery("SELECT * FROM CATEGORIES WHERE THEME_EXIST = 1", arrayOf<String>())
        //result
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                tempList.add(cursor.getString(cursor.getColumnIndexOrThrow("SHORT_NAME")))
            } while (cursor.moveToNext())
        }
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 187", ex)
        appendLog(187, ex.toString())
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return tempList
}

//найти текст ответа по id
fun getAnswerText(context: Context, id: Int): String {
    // Returns an empty string when no answer has this id, so callers cannot tell a missing answer
    // from an empty name.
    var result = ""
    val dbHelper = DataSqlite(context)
    val db = dbHelper.readableDatabase
    var cursor: android.database.Cursor? = null
    try {
        cursor = db.rawQuery("SELECT NAME FROM ANSWERS WHERE _ID = $id", arrayOf<String>())
        //result
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            result = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
        }
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 188", ex)
        appendLog(188, ex.toString())
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return result
}

//найти текст вопроса по гуиду
fun getQuestionText(context: Context, guid: String): String {
    var result = ""
    val dbHelper = DataSqlite(context)
    val db = dbHelper.readableDatabase
    var cursor: android.database.Cursor? = null
    try {
        // The guid is passed as a bind argument rather than written into the SQL, and only the
        // first matching row's NAME is used.
        cursor = db.rawQuery("SELECT NAME FROM QUESTIONS WHERE GUID = ?", arrayOf(guid))
        //result
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            result = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
        }
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 189", ex)
        appendLog(189, ex.toString())
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return result
}

//все ответы по ид вопроса (для написания своего)
fun getAllEmptyAnswersByQuestionId(context: Context, questionId: Int): List<AnswerClass> {
    // Both change-id lists are fetched first, so each answer row is checked with an in-memory
    // membership test.
    val result: MutableList<AnswerClass> = mutableListOf()

    //все изменения для Aswers
    val changeAnswerIds = getChangeAnswersId(context)
    //все изменения для TrueAswers
    val changeTrueAnswerIds = getChangeTrueAnswersId(context)

    val dbHelper = DataSqlite(context)
    val db = dbHelper.readableDatabase
    var cursor: android.database.Cursor? = null
    try {
        //ответы по id вопроса
        cursor = db.rawQuery("SELECT * FROM ANSWERS WHERE fk_QUESTIONS_ID = $questionId ORDER BY NUM", arrayOf<String>())
        //result
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                val answer = AnswerClass()
                answer.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
                answer.num = cursor.getInt(cursor.getColumnIndexOrThrow("NUM"))
                answer.fkQuestionId = cursor.getInt(cursor.getColumnIndexOrThrow("fk_QUESTIONS_ID"))
                // Any nonzero IS_TRUE value counts as a correct answer.
                answer.isTrue = cursor.getInt(cursor.getColumnIndexOrThrow("IS_TRUE")) != 0
                answer.isChange = answer.id in changeAnswerIds
                // name and searchName are set only when the answer has a change with a non-empty
                // replacement text; otherwise they are not assigned here.
                if (answer.isChange) {
                    val newAnswerName = getChangeAnswer(context, answer.id)
                    if (newAnswerName != "") {
                        answer.name = newAnswerName
                        answer.searchName = answer.name
                    }
                }
                // The correctness-change flag is recorded separately from the text change and does
                // not change isTrue here.
                answer.isTrueChange = answer.id in changeTrueAnswerIds

                result.add(answer)
            } while (cursor.moveToNext())
        }
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 190", ex)
        appendLog(190, ex.toString())
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return result
}

//создание бд
fun phantomCreateDb(context: Context) {
    // Each helper's readableDatabase is opened and closed at once, twice in a row, so the only
    // effect is whatever the helpers do when their database is opened.
    var db = DataSqlite(context).readableDatabase
    perfectCloseDb(db)
    db = DataSqlite(context).readableDatabase
    perfectCloseDb(db)
    db = UserSqlite(context).readableDatabase
    perfectCloseDb(db)
    db = UserSqlite(context).readableDatabase
    perfectCloseDb(db)
}

//QUERYS END
