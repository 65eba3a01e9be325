/*
 * Reads and edits user notes and question data held in two SQLite databases: UserSqlite keeps
 * notes in CONTENTS, and DataSqlite keeps questions, answers and their category links. getAllNotes
 * builds a display list for one category from four sources: global notes, question notes whose
 * GUIDs come from getAllQuestionGuidByCategoryId, per-question header rows from
 * getAllNotesHeadByGuid, and a trailing EMPTY row. It then sorts the list with NotesComparator and
 * numbers each row. getQuestionByGuid assembles one question with its answers, overlaying the
 * user's edits gathered by helper lookups. Each function opens its own database, closes cursors
 * and database in finally, and on an exception logs a numbered code via Log.e and appendLog, then
 * returns its default or partly filled result.
 */
package belvarel.vitaly.securitytestsmobilegazprom.services

import android.content.Context
import android.database.Cursor
import android.util.Log
import java.util.Calendar
import java.util.Date
import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.AnswerClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.NoteClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.NotesComparator
import belvarel.vitaly.securitytestsmobilegazprom.classes.QuestionClass
import belvarel.vitaly.securitytestsmobilegazprom.databases.DataSqlite
import belvarel.vitaly.securitytestsmobilegazprom.databases.UserSqlite
import belvarel.vitaly.securitytestsmobilegazprom.enums.NoteTypeEnum

/**
 * Replaces a note's text and timestamp by _ID, and a null date stands for the current time.
 * Returns true whenever execSQL does not throw, including when no row has that _ID.
 */
fun updateNote(context: Context, id: Int, text: String, date: Date?): Boolean {
    val db = UserSqlite(context).writableDatabase
    val dateAdd = date ?: Calendar.getInstance().time
    // The converted value is spliced into the statement without quotes, so it has to be a literal
    // SQLite accepts as written.
    val dateBlob = convertDateForSQLite(dateAdd)
    var isSuccessfully = false
    try {
        // Doubling single quotes keeps the text inside the quoted SQL literal, so it's becomes
        // 'it''s'.
        val data = text.replace("'", "''")
        db.execSQL(
            "UPDATE CONTENTS SET DATA = '$data', DATA_BLOB = $dateBlob " +
                    "WHERE _ID = $id",
            arrayOf()
        )

        isSuccessfully = true
    } catch (ex: java.lang.Exception) {
        Log.e("TISOHRANA", "#error 140", ex)
        appendLog(140, ex.toString())
    } finally {
        // Runs on success and failure alike; if execSQL threw, isSuccessfully is still false here.
        perfectCloseDb(db)
    }
    return isSuccessfully
}

/**
 * The category's question GUIDs are loaded first through their own DataSqlite connection, before
 * the user database is opened.
 */
fun getAllNotes(context: Context, categoryId: Int): MutableList<NoteClass> {
    val notes = mutableListOf<NoteClass>()
    //получаем все guid вопросов в данной категории
    val allQuestionsInThisCategory = getAllQuestionGuidByCategoryId(context, categoryId)
    val db = UserSqlite(context).readableDatabase
    var cursor: Cursor? = null
    try {
        //сначала поместим все глобальные заметки
        cursor = db.rawQuery(
            "SELECT * FROM CONTENTS WHERE TYPE = '${context.getString(R.string.QUESTION_NOTE_GLOBAL)}' " +
                    "ORDER BY DATA_BLOB DESC", arrayOf()
        )
        // The global header row is added only when at least one global note exists, so an empty
        // result adds no header.
        if (cursor != null && cursor.count > 0) {
            val headGlobalNotes = NoteClass().apply {
                type = NoteTypeEnum.HEAD
                isGlobal = true
                data = "Общие заметки"
            }
            notes.add(headGlobalNotes)
            cursor.moveToFirst()
            do {
                // originalData keeps the raw text, while data and searchData carry the bullet
                // prefix used for display and searching.
                val note = NoteClass().apply {
                    id = cursor!!.getInt(cursor!!.getColumnIndexOrThrow("_ID"))
                    this.data = cursor!!.getString(cursor!!.getColumnIndexOrThrow("DATA"))
                    dateAdd = getDateFromSQLite(cursor!!.getString(cursor!!.getColumnIndexOrThrow(
                        "DATA_BLOB")))
                    originalData = data
                    data = "\u2022 $originalData"
                    searchData = data
                    isGlobal = true
                }
                notes.add(note)
            } while (cursor.moveToNext())
        }
        // Closed here because the variable is reassigned next, and finally only closes the last
        // cursor it holds.
        cursor?.close()
        //потом заметки к вопросам
        cursor = db.rawQuery(
            "SELECT * FROM CONTENTS WHERE TYPE = '${context.getString(R.string.QUESTION_NOTE)}' " +
                    "ORDER BY DATA_BLOB DESC", arrayOf()
        )
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                //заметка должна относиться к данной категории (дабы не получить чужой список)
                if (allQuestionsInThisCategory.contains(cursor.getString(cursor.getColumnIndexOrThrow("GUID")))) {
                    // A note is kept only when its GUID is among this category's questions, so a
                    // GUID from another category is skipped. The check is a linear list search per
                    // row.
                    val note = NoteClass().apply {
                        id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
                        this.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                        this.data = cursor.getString(cursor.getColumnIndexOrThrow("DATA"))
                        dateAdd =
                            getDateFromSQLite(cursor.getString(cursor.getColumnIndexOrThrow("DATA_BLOB")))
                        originalData = data
                        data = "\u2022 $originalData"
                        searchData = data
                    }
                    notes.add(note)
                }
            } while (cursor.moveToNext())
        }

        //а теперь добавим к этим заметкам заголовки вопросов с номером, по одному на вопрос
        val noteQuestionGuids = notes.asSequence()
            .filter { it.type == NoteTypeEnum.QUESTION && !it.isGlobal }
            .map { note -> note.guid }
            .toSet()
        // Skipping an empty set avoids building a query with an empty IN () list.
        if (noteQuestionGuids.isNotEmpty()) {
            // For GUIDs a and b this yields 'a','b', which is spliced directly into the IN clause
            // of the header query.
            val arrayString =
                "'" + noteQuestionGuids.joinToString("','") + "'"    //'guid1','guid2','guid3',..
            notes.addAll(getAllNotesHeadByGuid(context, arrayString, categoryId))
        }
        //подставим нужный номер вопроса заметке
        val headNotes = notes.asSequence()
            .filter { it.type == NoteTypeEnum.HEAD && !it.isGlobal }
            .toList()
        // Each non-global QUESTION note copies num from the header sharing its GUID. If no header
        // matches, the !! throws, and the catch below returns the list as built so far, unsorted
        // and without the EMPTY row.
        notes.forEach { note ->
            if (note.type == NoteTypeEnum.QUESTION && !note.isGlobal) {
                note.num = (headNotes.find { it.guid == note.guid })!!.num
            }
        }


        // The EMPTY marker is appended before sorting, so where it ends up depends on
        // NotesComparator.
        val lastPosition = NoteClass()
        lastPosition.type = NoteTypeEnum.EMPTY
        notes.add(lastPosition)

        notes.sortWith(NotesComparator())

        // Positions are assigned after sorting, so ids follow display order: 0, 1, 2 and so on.
        var num = 0
        notes.forEach { it.ids = num++ }


    } catch (ex: java.lang.Exception) {
        Log.e("TISOHRANA", "#error 141", ex)
        appendLog(141, ex.toString())
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return notes
}

/**
 * Produces one HEAD row per question whose GUID is in arrayString and which is linked to
 * categoryId. arrayString must already be a quoted, comma-separated list.
 */
private fun getAllNotesHeadByGuid(
    context: Context,
    arrayString: String,
    categoryId: Int
): MutableList<NoteClass> {
    val notes = mutableListOf<NoteClass>()
    val db = DataSqlite(context).readableDatabase
    var cursor: Cursor? = null
    try {
        // The QID alias ensures that the id read below is QUESTIONS._ID, whatever other _ID
        // columns the join's * adds.
        cursor = db.rawQuery(
            "SELECT QUESTIONS._ID as QID, * FROM QUESTIONS " +
                    "INNER JOIN CATEGORIES_QUESTION ON CATEGORIES_QUESTION.fk_QUESTIONS_ID = QUESTIONS._ID " +
                    "WHERE QUESTIONS.GUID IN ($arrayString) AND CATEGORIES_QUESTION.fk_CATEGORIES_ID = $categoryId",
            arrayOf()
        )
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                val note = NoteClass().apply {
                    id = cursor.getInt(cursor.getColumnIndexOrThrow("QID"))
                    this.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                    num = cursor.getInt(cursor.getColumnIndexOrThrow("NUM"))
                    type = NoteTypeEnum.HEAD
                    // A question with NUM 7 gives textNum "7" and the header text "Вопрос № 7".
                    textNum = "$num"
                    data = "Вопрос № $textNum"
                }
                notes.add(note)
            } while (cursor.moveToNext())
        }

    } catch (ex: java.lang.Exception) {
        Log.e("TISOHRANA", "#error 142", ex)
        appendLog(142, ex.toString())
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return notes
}

/**
 * Collects the GUIDs of every question linked to category id through CATEGORIES_QUESTION. It
 * returns an empty list when there are none or when the query fails.
 */
fun getAllQuestionGuidByCategoryId(context: Context, id: Int): MutableList<String> {
    val listGuid = mutableListOf<String>()
    val db = DataSqlite(context).readableDatabase
    var cursor: Cursor? = null
    try {
        cursor = db.rawQuery(
            "SELECT GUID FROM QUESTIONS " +
                    "WHERE _ID IN (SELECT fk_QUESTIONS_ID FROM CATEGORIES_QUESTION " +
                    "WHERE fk_CATEGORIES_ID = $id)",
            arrayOf()
        )
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                listGuid.add(cursor.getString(cursor.getColumnIndexOrThrow("GUID")))
            } while (cursor.moveToNext())
        }

    } catch (ex: java.lang.Exception) {
        Log.e("TISOHRANA", "#error 143", ex)
        appendLog(143, ex.toString())
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return listGuid
}

/**
 * Deletes the CONTENTS row with this _ID. Returns true whenever execSQL does not throw, even if no
 * row was removed.
 */
fun deleteNote(context: Context, id: Int): Boolean {
    var isSuccessfully = false
    val db = UserSqlite(context).writableDatabase
    try {
        db.execSQL(
            "DELETE FROM CONTENTS WHERE _ID = '$id'",
            arrayOf()
        )
        isSuccessfully = true
    } catch (ex: java.lang.Exception) {
        Log.e("TISOHRANA", "#error 144", ex)
        appendLog(144, ex.toString())
    } finally {
        perfectCloseDb(db)
    }
    return isSuccessfully
}

/**
 * The five change and marker lookups run before DataSqlite is opened, and their results are then
 * matched against this question and its answers.
 */
fun getQuestionByGuid(context: Context, guid: String): QuestionClass {
    val question = QuestionClass()
    val favoriteQuestions = getFavoriteQuestionsGuid(context)   //все вопросы, помеченные как избранные
    val noteQuestions = getNoteQuestionsGuid(context)   //все вопросы, помеченные с заметками
    val changeQuestions =
        getChangeQuestionsGuid(context)   //все вопросы, помеченные с пользовательскими изменениями
    val changeAnswers =
        getChangeAnswersId(context)    //все ответы, помеченные с пользовательскими изменениями
    val changeTrueAnswers =
        getChangeTrueAnswersId(context)    //все ответы, отметка о правильности которых была изменена
    val db = DataSqlite(context).readableDatabase
    var cursor: Cursor? = null
    var cursorAnswer: Cursor? = null
    try {
        //данные самого вопроса
        cursor = db.rawQuery(
            "SELECT * FROM QUESTIONS WHERE GUID = ?",
            arrayOf(guid)
        )
        // Only the first matching row is read. With no row, the default QuestionClass is returned
        // early, and finally still closes the cursor and database.
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            question.apply {
                id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
                name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
                searchName = name
                this.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                data = cursor.getString(cursor.getColumnIndexOrThrow("DATA"))
                linkId = cursor.getInt(cursor.getColumnIndexOrThrow("fk_NOTES_ID"))
                isFavorite =
                    favoriteQuestions.contains(this.guid)   //в списке избранных ли данный вопрос
                isNoteExist =
                    noteQuestions.contains(this.guid)   //в списке заметок ли данный вопрос
                isQuestionTextChange =
                    changeQuestions.contains(this.guid)   //в списке изменений ли данный вопрос
                //если менялось - меняем текст вопроса
                if (isQuestionTextChange) {
                    // An empty override text leaves the stored name in place.
                    val changeText = getChangeQuestion(context, this.guid)
                    if (changeText != "") {
                        this.name = changeText
                        searchName = name
                    }
                }
            }
        } else
            return question

        //данные ответов
        cursorAnswer = db.rawQuery(
            "SELECT * FROM ANSWERS WHERE fk_QUESTIONS_ID = ${question.id} ORDER BY NUM",
            arrayOf()
        )
        // Answers are read in NUM order, so question.answers keeps that order.
        if (cursorAnswer != null && cursorAnswer.count > 0) {
            cursorAnswer.moveToFirst()
            do {
                val item = AnswerClass()
                item.apply {
                    id = cursorAnswer.getInt(cursorAnswer.getColumnIndexOrThrow("_ID"))
                    name = cursorAnswer.getString(cursorAnswer.getColumnIndexOrThrow("NAME"))
                    searchName = name
                    num = cursorAnswer.getInt(cursorAnswer.getColumnIndexOrThrow("NUM"))
                    isTrue =
                        cursorAnswer.getInt(cursorAnswer.getColumnIndexOrThrow("IS_TRUE")) != 0
                    // Answer edits are matched by answer _ID, not by GUID.
                    isChange = changeAnswers.contains(id)
                    if (isChange) {
                        val changeText = getChangeAnswer(context, id)
                        if (changeText != "") {
                            name = changeText
                            searchName   = name
                        }
                    }
                    isTrueChange = changeTrueAnswers.contains(id)
                }
                question.answers.add(item)
            } while (cursorAnswer.moveToNext())
        }

        //если пользователь менял отметки правильности - берём их вместо исходных
        if (question.answers.any { it.isTrueChange }) {
            // Once any answer has a changed mark, every answer's isTrue becomes its isTrueChange
            // flag. For answers A, B and C with only B changed, B becomes true and A and C false,
            // whatever IS_TRUE holds.
            question.answers.forEach { it.isTrue = it.isTrueChange }
        }
        // isChange is true when the question text changed or when any answer's text or mark
        // changed.
        if (!question.isQuestionTextChange) {
            if (question.answers.any { it.isTrueChange || it.isChange })
                question.isChange = true
        } else question.isChange = true

    } catch (ex: java.lang.Exception) {
        Log.e("TISOHRANA", "#error 145", ex)
        appendLog(145, ex.toString())
    } finally {
        cursor?.close()
        cursorAnswer?.close()
        perfectCloseDb(db)
    }

    return question
}
