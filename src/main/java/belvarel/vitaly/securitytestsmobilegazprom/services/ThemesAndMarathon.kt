/*
 * Reads questions, categories, themes and logic themes from the local SQLite database opened
 * through DataSqlite, and turns cursor rows into QuestionClass, CategoryClass, ThemeClass and
 * LogicThemeClass objects. The question loaders work in a fixed order. First they collect the
 * favorite, note and changed-question guid sets and the answers for the whole scope. Then they
 * open a readable database, walk the cursor row by row, flag each question against those sets,
 * swap in edited text where an edit exists, and attach the matching answers. Each function opens
 * its own database and, in finally, closes the cursor before passing the database to
 * perfectCloseDb. On an exception each logs a numbered code through Log.e and appendLog, and
 * returns either the rows built so far, an empty list or its default value. The functions keyed by
 * guid run several queries in a chain on one cursor variable and close each result before the next
 * rawQuery.
 */
package belvarel.vitaly.securitytestsmobilegazprom.services

import android.content.Context
import android.database.Cursor
import android.util.Log
import belvarel.vitaly.securitytestsmobilegazprom.classes.CategoryClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.ContentClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.LogicThemeClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.QuestionClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.ThemeClass
import belvarel.vitaly.securitytestsmobilegazprom.databases.DataSqlite

/**
 * Вернуть список вопросов
 * @param questionGuids - строка с вопросами
 * @return MutableList<QuestionClass> - List of QuestionClass
 */
fun getQuestionsByGuid(context: Context, questionGuids: String): MutableList<QuestionClass> {

    // Подготовим пустой лист
    val list = mutableListOf<QuestionClass>()

    // Все закладки и заметки
    val favorites = getFavoriteQuestionsGuid(context)
    val notes = getNoteQuestionsGuid(context)
    val changeQuestions = getChangeQuestionsGuid(context)
    // Answers for every requested guid are loaded in one call up front and matched to questions by
    // fkQuestionId in the loop, so the loop issues no answer query per question.
    val allAnswers = getAllAnswersByQuestionGuids(context, questionGuids)

    // Указатель
    val db = DataSqlite(context).readableDatabase
    // The cursor is a nullable var declared outside try, so finally can close it even when
    // rawQuery throws before any assignment.
    var c: Cursor? = null

    try {

        // Создадим запрос
        val query = "SELECT * FROM " +
                "QUESTIONS " +
                "WHERE GUID IN ('" + questionGuids + "')"
        // questionGuids is pasted between the single quotes of IN ('...'), so the caller must pass
        // the guids already joined with "','". For example, g1','g2 becomes IN ('g1','g2') and a
        // lone g1 becomes IN ('g1'). No bind arguments are used because the values are already in
        // the text.
        val args = arrayOf<String>()
        c = db.rawQuery(query, args)

        // Проверка на количество записей
        val recordCount = c?.count
        // The && short-circuits, so the !! on the count is only evaluated when c is non-null. A
        // zero count skips the loop, and the empty list is returned.
        if (c != null && recordCount!! > 0) {

            // Поставим курсор в нулевую позицию
            c.moveToFirst()

            // do-while fits here because moveToFirst has already placed the cursor on a row;
            // moveToNext returns false after the last row and ends the loop.
            do {
                // Создаем класс
                val questionClass = QuestionClass()

                // Заполняем данные
                questionClass.id = c.getInt(c.getColumnIndexOrThrow("_ID"))
                questionClass.name = c.getString(c.getColumnIndexOrThrow("NAME"))
                // searchName mirrors name here and again after an edited text is swapped in, so it
                // always holds the text that is finally stored in name.
                questionClass.searchName = questionClass.name
                questionClass.guid = c.getString(c.getColumnIndexOrThrow("GUID"))
                questionClass.data = c.getString(c.getColumnIndexOrThrow("DATA"))
                questionClass.linkId = c.getInt(c.getColumnIndexOrThrow("fk_NOTES_ID"))

                // Это наша закладка
                questionClass.isFavorite = questionClass.guid in favorites
                questionClass.isNoteExist = questionClass.guid in notes

                // Измененные вопросы
                questionClass.isQuestionTextChange = questionClass.guid in changeQuestions
                // An extra getChangeQuestion lookup runs only for guids in the changed set; an
                // empty string result keeps the database text.
                if (questionClass.isQuestionTextChange) {
                    // Получим изменения по вопросу
                    val changeQuestion = getChangeQuestion(context, questionClass.guid)
                    if (changeQuestion != "") {
                        questionClass.name = changeQuestion
                        questionClass.searchName = questionClass.name
                    }
                }

                // Ответы вопроса
                allAnswers.forEach {
                    // Every question scans the whole answer list, so the cost grows with questions
                    // times answers. The matching answer objects are added by reference, so the
                    // isTrue rewrite below also changes them inside allAnswers.
                    if (it.fkQuestionId == questionClass.id) {
                        questionClass.answers.add(it)
                    }
                }

                // Изменения в ответах (Правильность)
                val trueChanges = questionClass.answers.any { it.isTrueChange }
                // If any answer carries isTrueChange, the isTrue of every answer is replaced by
                // its isTrueChange, so unflagged answers become false. Example: A(isTrue=true,
                // isTrueChange=false) and B(isTrue=false, isTrueChange=true) end as A false and B
                // true. With no flag set, the stored correctness is kept.
                if (trueChanges) {
                    for (answer in questionClass.answers) {
                        answer.isTrue = answer.isTrueChange
                    }
                }

                // Есть ли изменения у вопроса
                if (questionClass.isQuestionTextChange) {
                    // isChange is only ever set to true here; when neither the text nor any answer
                    // changed, it keeps the value QuestionClass starts with.
                    questionClass.isChange = true
                } else if (questionClass.answers.any { it.isTrueChange || it.isChange }) {
                    questionClass.isChange = true
                }


                // Запишем в массив
                list.add(questionClass)

            } while (c.moveToNext())

        }

    } catch (e: Exception) {
        // After a failure mid-loop, the questions already added are still returned, with the error
        // logged under code 158.
        Log.e("TISOHRANA", "#error 158", e)
        appendLog(158, e.toString())
    } finally {
        c?.close()
        // The cursor is closed before the database is handed to perfectCloseDb.
        perfectCloseDb(db)
    }

    return list

}

/**
 * Получить максимальное количество вопросов в категории
 */
fun getMaxQuestionCountByCategoryId(categoryId: Int, context: Context): Int {

    // Переменная
    var count = -1

    // Указатель
    val db = DataSqlite(context).readableDatabase
    var c: Cursor? = null

    try {

        // Создадим запрос
        val query = "SELECT COUNT(*) as CNT FROM " +
                "CATEGORIES_QUESTION " +
                "WHERE fk_CATEGORIES_ID = $categoryId"
        // COUNT(*) without GROUP BY always returns exactly one row, so a category with no linked
        // questions yields 0. The -1 set above survives only if the query or column lookup throws.
        // Example: three link rows for categoryId 4 give 3.
        val args = arrayOf<String>()
        c = db.rawQuery(query, args)

        // Проверка на количество записей
        val recordCount = c?.count
        if (c != null && recordCount!! > 0) {

            // Поставим курсор в нулевую позицию
            c.moveToFirst()

            count = c.getInt(c.getColumnIndexOrThrow("CNT"))

        }

    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 159", e)
        appendLog(159, e.toString())
    } finally {
        c?.close()
        perfectCloseDb(db)
    }

    // -1 signals a failed read, as distinct from 0 for an empty category.
    return count

}

/**
 * Список вопросов в разделах (Один блок)
 * В основном используется только для марафона
 * @param categoryId - ID категории
 * @param questionCount - Количество вопросов
 * @param themeExist - Тип категории
 */
fun getMarathonQuestionsByCategoryId(categoryId: Int, questionCount: Int, themeExist: Boolean, context: Context): MutableList<QuestionClass> {
    // Подготовим пустой лист
    val list = mutableListOf<QuestionClass>()

    // Все закладки и заметки
    val favorites = getFavoriteQuestionsGuid(context)
    val notes = getNoteQuestionsGuid(context)
    val changeQuestions = getChangeQuestionsGuid(context)
    // The full theme list is loaded once as a lookup table for theme names and guids; it is only
    // consulted when themeExist is true.
    val allThemes = getAllThemes(context)
    // Answers come from the whole category, because the random pick below can select any question
    // in it.
    val allAnswers = getAllAnswersByCategoryId(context, categoryId)

    // Указатель
    val db = DataSqlite(context).readableDatabase
    var c: Cursor? = null

    try {

        // Создадим запрос
        val query = "SELECT QUESTIONS._ID as QID, * FROM " +
                "QUESTIONS INNER JOIN CATEGORIES_QUESTION ON QUESTIONS._ID = CATEGORIES_QUESTION.fk_QUESTIONS_ID WHERE " +
                "CATEGORIES_QUESTION.fk_CATEGORIES_ID = $categoryId ORDER BY RANDOM() LIMIT $questionCount"

        // The join returns both tables' columns through *, so the question id is read through the
        // QID alias. ORDER BY RANDOM() LIMIT picks up to questionCount questions in a new order on
        // every call. For example, 20 requested from a category of 150 gives 20 random rows; 20
        // requested from 12 gives all 12.
        val args = arrayOf<String>()
        c = db.rawQuery(query, args)

        // Проверка на количество записей
        val recordCount = c?.count
        if (c != null && recordCount!! > 0) {

            // Поставим курсор в нулевую позицию
            c.moveToFirst()

            // Номер
            var num = 1

            do {
                // Создаем класс
                val questionClass = QuestionClass()

                // Заполняем данные
                questionClass.id = c.getInt(c.getColumnIndexOrThrow("QID"))
                // ids is the 1-based position in this random order, while num below is the
                // question's stored NUM column.
                questionClass.ids = num
                questionClass.name = c.getString(c.getColumnIndexOrThrow("NAME"))
                questionClass.guid = c.getString(c.getColumnIndexOrThrow("GUID"))
                questionClass.data = c.getString(c.getColumnIndexOrThrow("DATA"))
                questionClass.themeId = c.getInt(c.getColumnIndexOrThrow("fk_THEMES_ID"))
                questionClass.logicThemeId = c.getInt(c.getColumnIndexOrThrow("fk_LOGIC_THEMES_ID"))
                questionClass.linkId = c.getInt(c.getColumnIndexOrThrow("fk_NOTES_ID"))
                questionClass.num = c.getInt(c.getColumnIndexOrThrow("NUM"))

                // Это наша закладка
                questionClass.isFavorite = questionClass.guid in favorites
                questionClass.isNoteExist = questionClass.guid in notes

                // Измененные вопросы
                questionClass.isQuestionTextChange = questionClass.guid in changeQuestions
                if (questionClass.isQuestionTextChange) {

                    // Получим изменения по вопросу
                    val changeQuestion = getChangeQuestion(context, questionClass.guid)
                    // Only name is replaced here; this function never assigns searchName.
                    if (changeQuestion != "") {
                        questionClass.name = changeQuestion
                    }
                }

                // Темы
                if (themeExist && questionClass.themeId > 0) {
                    // first throws when no theme has this id. The catch below then stops the loop,
                    // and only the questions added before that point are returned. The list is
                    // searched twice for the same id, once for the name and once for the guid.
                    questionClass.themeTestName = allThemes.first { it.id == questionClass.themeId}.name
                    questionClass.themeGuid = allThemes.first { it.id == questionClass.themeId}.guid
                }

                // Answers are attached through attachAnswers with the category's answer list,
                // instead of the inline matching loop the other question loaders use.
                attachAnswers(questionClass, allAnswers, context)

                // Запишем в массив
                list.add(questionClass)
                // Advances the position counter that feeds ids for the next row.
                num += 1

            } while (c.moveToNext())

        }

    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 160", e)
        appendLog(160, e.toString())
    } finally {
        c?.close()
        perfectCloseDb(db)
    }

    return list

}

/**
 * Категория по ID
 * @param categoryId - ID категории
 * @return CategoryClass
 */
fun getCategoryById(context: Context, categoryId: Int): CategoryClass {

    // Создание класса
    val category = ContentClass()

    // Указатель
    val db = DataSqlite(context).readableDatabase
    // If no row matches or the query fails, the object is returned with only the values its
    // constructor gives it.
    var c: Cursor? = null

    try {

        // Создадим запрос
        val query = "SELECT * FROM " +
                "CATEGORIES " +
                "WHERE _ID = $categoryId"

        val args = arrayOf<String>()
        c = db.rawQuery(query, args)

        // Проверка на количество записей
        val recordCount = c?.count
        if (c != null && recordCount!! > 0) {

            // Поставим курсор в нулевую позицию
            c.moveToFirst()

            // Заполняем данные
            category.id = c.getInt(c.getColumnIndexOrThrow("_ID"))
            category.name = c.getString(c.getColumnIndexOrThrow("NAME"))
            category.searchName = category.name

            category.shortName = c.getString(c.getColumnIndexOrThrow("SHORT_NAME"))
            category.searchShortName = category.shortName
            category.guid = c.getString(c.getColumnIndexOrThrow("GUID"))
            // The order number is read from the DOUBLE_NUM column as a double, unlike the integer
            // NUM used for questions and themes.
            category.num = c.getDouble(c.getColumnIndexOrThrow("DOUBLE_NUM"))
            category.fkBlockId = c.getInt(c.getColumnIndexOrThrow("fk_BLOCKS_ID"))
            category.headId = c.getInt(c.getColumnIndexOrThrow("fk_HEADERS_ID"))
            // Integer flag columns become booleans, so any non-zero value counts as true.
            category.isActual = c.getInt(c.getColumnIndexOrThrow("IS_ACTUAL")) != 0
            // The same THEME_EXIST column decides, in getQuestionsByCategoryGuidAndThemeGuid,
            // whether questions are filtered by theme.
            category.isThemeExist = c.getInt(c.getColumnIndexOrThrow("THEME_EXIST")) != 0

        }

    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 161", e)
        appendLog(161, e.toString())
    } finally {
        c?.close()
        perfectCloseDb(db)
    }

    return category
}

/**
 * Все названия тем
 */
fun getAllThemes(context: Context): MutableList<ThemeClass> {

    // Указатель
    val db = DataSqlite(context).readableDatabase
    // list is a var because the catch swaps it for a fresh empty list.
    var list = mutableListOf<ThemeClass>()
    var c: Cursor? = null

    try {

        // Every theme is returned with no filter; getMarathonQuestionsByCategoryId uses this list
        // to look up themes by id.
        val query = "SELECT * FROM THEMES"

        val args = arrayOf<String>()
        c = db.rawQuery(query, args)

        // Проверка на количество записей
        val recordCount = c?.count
        if (c != null && recordCount!! > 0) {

            // Поставим курсор в нулевую позицию
            c.moveToFirst()

            do {
                // Создаем класс
                val theme = ThemeClass()
                theme.id = c.getInt(c.getColumnIndexOrThrow("_ID"))
                theme.num = c.getInt(c.getColumnIndexOrThrow("NUM"))
                theme.guid = c.getString(c.getColumnIndexOrThrow("GUID"))
                theme.name = c.getString(c.getColumnIndexOrThrow("NAME"))

                // Запишем в массив
                list.add(theme)

            } while (c.moveToNext())

        }

    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 162", e)
        appendLog(162, e.toString())
        // A partly filled list is thrown away on error, so callers get either every theme or none.
        list = mutableListOf()
    } finally {
        c?.close()
        perfectCloseDb(db)
    }

    return list
}

/**
 * Получить все темы категории
 */
fun getAllThemesByCategoryId(context: Context, categoryId: Int): MutableList<ThemeClass> {

    // Указатель
    val db = DataSqlite(context).readableDatabase
    val list = mutableListOf<ThemeClass>()
    var c: Cursor? = null

    try {

        // The join keeps only themes that have link rows in this category. GROUP BY THEMES.GUID
        // gives one row per theme, and CNT counts that theme's link rows. Example: a theme linked
        // to 3 questions of category 7 gets questionNum 3, and a theme with none is left out. Rows
        // are sorted by THEMES.NUM.
        val query = "SELECT THEMES._ID, THEMES.GUID, THEMES.NUM, THEMES.NAME, COUNT(*) as CNT FROM " +
                "THEMES INNER JOIN CATEGORIES_QUESTION ON THEMES._ID = CATEGORIES_QUESTION.fk_THEMES_ID " +
                "WHERE CATEGORIES_QUESTION.fk_CATEGORIES_ID = $categoryId GROUP BY THEMES.GUID ORDER BY THEMES.NUM"

        val args = arrayOf<String>()
        c = db.rawQuery(query, args)

        // Проверка на количество записей
        val recordCount = c?.count
        if (c != null && recordCount!! > 0) {

            // Поставим курсор в нулевую позицию
            c.moveToFirst()

            do {
                // Создаем класс
                val theme = ThemeClass()
                theme.id = c.getInt(c.getColumnIndexOrThrow("_ID"))
                theme.num = c.getInt(c.getColumnIndexOrThrow("NUM"))
                theme.guid = c.getString(c.getColumnIndexOrThrow("GUID"))
                theme.name = c.getString(c.getColumnIndexOrThrow("NAME"))
                theme.questionNum = c.getInt(c.getColumnIndexOrThrow("CNT"))

                // Запишем в массив
                list.add(theme)

            } while (c.moveToNext())

        }

    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 163", e)
        appendLog(163, e.toString())
        // The return inside catch still runs finally first, so the cursor and database are closed
        // before the empty list is returned.
        return mutableListOf()
    } finally {
        c?.close()
        perfectCloseDb(db)
    }

    return list
}

/**
 * Получить список вопросов по категории и теме.
 * Если у категории нет тем, то возвращаются все вопросы категории
 */
suspend fun getQuestionsByCategoryGuidAndThemeGuid(context: Context, categoryGuid: String, themeGuid: String): MutableList<QuestionClass> {
    // Подготовим пустой лист
    val list = mutableListOf<QuestionClass>()

    // Все закладки и заметки
    val favorites = getFavoriteQuestionsGuid(context)
    val notes = getNoteQuestionsGuid(context)
    val changeQuestions = getChangeQuestionsGuid(context)
    // The category is resolved by guid through getCategoryByGuid only to load its answers; the try
    // block below looks the same category up again for its id and THEME_EXIST flag.
    val allAnswers = getAllAnswersByCategoryId(context, getCategoryByGuid(context, categoryGuid).id)

    // Указатель
    val db = DataSqlite(context).readableDatabase
    var c: Cursor? = null

    try {

        // Создадим запрос
        val query = "SELECT * FROM CATEGORIES WHERE GUID = ?"

        // The guid goes in as a bound argument, not as pasted text.
        val args = arrayOf(categoryGuid)
        c = db.rawQuery(query, args)

        // Проверка на количество записей
        val recordCount = c?.count
        if (c != null && recordCount!! > 0) {

            // Поставим курсор в нулевую позицию
            c.moveToFirst()

            // The category's THEME_EXIST flag decides whether themeGuid filters the questions at
            // all.
            val isTheme = c.getInt(c.getColumnIndexOrThrow("THEME_EXIST")) != 0
            val categoryId = c.getInt(c.getColumnIndexOrThrow("_ID"))
            var questionQuery = ""
            var questionArgs = arrayOf<String>()

            if (isTheme) {
                questionQuery = "SELECT QUESTIONS._ID as QID, * FROM " +
                        "QUESTIONS INNER JOIN CATEGORIES_QUESTION ON QUESTIONS._ID = CATEGORIES_QUESTION.fk_QUESTIONS_ID " +
                        "INNER JOIN THEMES ON QUESTIONS.fk_THEMES_ID = THEMES._ID " +
                        "WHERE CATEGORIES_QUESTION.fk_CATEGORIES_ID = $categoryId AND THEMES.GUID = ? ORDER BY NUM"
                // themeGuid is bound to the ? in the theme-filtered query.
                questionArgs = arrayOf(themeGuid)
            } else {
                // Without themes, themeGuid is ignored and every question linked to the category
                // is returned in NUM order.
                questionQuery = "SELECT QUESTIONS._ID as QID, * FROM " +
                        "QUESTIONS INNER JOIN CATEGORIES_QUESTION ON QUESTIONS._ID = CATEGORIES_QUESTION.fk_QUESTIONS_ID " +
                        "WHERE CATEGORIES_QUESTION.fk_CATEGORIES_ID = $categoryId ORDER BY NUM"
            }

            // The category cursor is closed before c is reassigned, because finally can only close
            // whichever cursor c holds last.
            c.close()
            c = db.rawQuery(questionQuery, questionArgs)

            // Проверка на количество записей
            val questionRecordCount = c?.count
            if (c != null && questionRecordCount!! > 0) {

                // Поставим курсор в нулевую позицию
                c.moveToFirst()

                do {
                    // Создаем класс
                    val questionClass = QuestionClass()

                    // Заполняем данные
                    questionClass.id = c.getInt(c.getColumnIndexOrThrow("QID"))
                    questionClass.num = c.getInt(c.getColumnIndexOrThrow("NUM"))
                    questionClass.name = c.getString(c.getColumnIndexOrThrow("NAME"))
                    questionClass.searchName = questionClass.name
                    questionClass.guid = c.getString(c.getColumnIndexOrThrow("GUID"))
                    questionClass.data = c.getString(c.getColumnIndexOrThrow("DATA"))
                    questionClass.linkId = c.getInt(c.getColumnIndexOrThrow("fk_NOTES_ID"))

                    // Это наша закладка
                    questionClass.isFavorite = questionClass.guid in favorites
                    questionClass.isNoteExist = questionClass.guid in notes

                    // Измененные вопросы
                    val index = changeQuestions.indexOf(questionClass.guid)
                    if (index != -1) {
                        questionClass.isQuestionTextChange = true
                        // Получим изменения по вопросу
                        val changeQuestion = getChangeQuestion(context, questionClass.guid)
                        if (changeQuestion != "") {
                            questionClass.name = changeQuestion
                            questionClass.searchName = questionClass.name
                        }
                    }

                    // Ответы вопроса
                    allAnswers.forEach {
                        if (it.fkQuestionId == questionClass.id) {
                            questionClass.answers.add(it)
                        }
                    }

                    // Изменения в ответах (Правильность)
                    val trueChanges = questionClass.answers.any { it.isTrueChange }
                    if (trueChanges) {
                        for (answer in questionClass.answers) {
                            answer.isTrue = answer.isTrueChange
                        }
                    }

                    // Есть ли изменения у вопроса
                    questionClass.isChange = if (questionClass.isQuestionTextChange) {
                        true
                    } else {
                        questionClass.answers.any { it.isTrueChange } || questionClass.answers.any { it.isChange }
                    }

                    // Запишем в массив
                    list.add(questionClass)

                } while (c.moveToNext())

            }

        }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 164", e)
        appendLog(164, e.toString())
    } finally {
        c?.close()
        perfectCloseDb(db)
    }

    return list
}

/**
 * Получить список вопросов по логической теме и категории
 */
suspend fun getQuestionsByLogicThemeGuid(context: Context, categoryGuid: String, logicThemeGuid: String): MutableList<QuestionClass> {
    // Подготовим пустой лист
    val list = mutableListOf<QuestionClass>()

    // Все закладки и заметки
    val favorites = getFavoriteQuestionsGuid(context)
    val notes = getNoteQuestionsGuid(context)
    val changeQuestions = getChangeQuestionsGuid(context)
    val allAnswers = getAllAnswersByCategoryId(context, getCategoryByGuid(context, categoryGuid).id)

    // Указатель
    val db = DataSqlite(context).readableDatabase
    var c: Cursor? = null

    try {

        // Создадим запрос
        val query = "SELECT _ID FROM CATEGORIES WHERE GUID = ?"

        val args = arrayOf(categoryGuid)
        c = db.rawQuery(query, args)

        // Проверка на количество записей
        val recordCount = c?.count
        // An unknown category guid leaves the list empty and skips the question query.
        if (c != null && recordCount!! > 0) {

            // Поставим курсор в нулевую позицию
            c.moveToFirst()

            val categoryId = c.getInt(c.getColumnIndexOrThrow("_ID"))
            var questionQuery = ""

            // Joining LOGIC_THEMES lets the logic theme be matched by guid. Only questions that
            // are both linked to the category and assigned to that logic theme are returned,
            // ordered by NUM.
            questionQuery = "SELECT QUESTIONS._ID as QID, * FROM " +
                    "QUESTIONS INNER JOIN CATEGORIES_QUESTION ON QUESTIONS._ID = CATEGORIES_QUESTION.fk_QUESTIONS_ID " +
                    "INNER JOIN LOGIC_THEMES ON QUESTIONS.fk_LOGIC_THEMES_ID = LOGIC_THEMES._ID " +
                    "WHERE CATEGORIES_QUESTION.fk_CATEGORIES_ID = $categoryId AND LOGIC_THEMES.GUID = ? ORDER BY NUM"

            val questionArgs = arrayOf(logicThemeGuid)
            // The category cursor is closed before c is reassigned, so finally closes only the
            // question cursor.
            c.close()
            c = db.rawQuery(questionQuery, questionArgs)

            // Проверка на количество записей
            val questionRecordCount = c?.count
            if (c != null && questionRecordCount!! > 0) {

                // Поставим курсор в нулевую позицию
                c.moveToFirst()

                do {
                    // Создаем класс
                    val questionClass = QuestionClass()

                    // Заполняем данные
                    questionClass.id = c.getInt(c.getColumnIndexOrThrow("QID"))
                    questionClass.num = c.getInt(c.getColumnIndexOrThrow("NUM"))
                    questionClass.name = c.getString(c.getColumnIndexOrThrow("NAME"))
                    questionClass.searchName = questionClass.name
                    questionClass.guid = c.getString(c.getColumnIndexOrThrow("GUID"))
                    questionClass.data = c.getString(c.getColumnIndexOrThrow("DATA"))
                    questionClass.linkId = c.getInt(c.getColumnIndexOrThrow("fk_NOTES_ID"))

                    // Это наша закладка
                    questionClass.isFavorite = questionClass.guid in favorites
                    questionClass.isNoteExist = questionClass.guid in notes

                    // Измененные вопросы
                    val index = changeQuestions.indexOf(questionClass.guid)
                    if (index != -1) {
                        questionClass.isQuestionTextChange = true
                        // Получим изменения по вопросу
                        val changeQuestion = getChangeQuestion(context, questionClass.guid)
                        if (changeQuestion != "") {
                            questionClass.name = changeQuestion
                            questionClass.searchName = questionClass.name
                        }
                    }

                    // Ответы вопроса
                    allAnswers.forEach {
                        if (it.fkQuestionId == questionClass.id) {
                            questionClass.answers.add(it)
                        }
                    }

                    // Изменения в ответах (Правильность)
                    val trueChanges = questionClass.answers.any { it.isTrueChange }
                    if (trueChanges) {
                        for (answer in questionClass.answers) {
                            answer.isTrue = answer.isTrueChange
                        }
                    }

                    // Есть ли изменения у вопроса
                    questionClass.isChange = if (questionClass.isQuestionTextChange) {
                        true
                    } else {
                        questionClass.answers.any { it.isTrueChange } || questionClass.answers.any { it.isChange }
                    }

                    // Запишем в массив
                    list.add(questionClass)

                } while (c.moveToNext())

            }

        }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 165", e)
        appendLog(165, e.toString())
    } finally {
        c?.close()
        perfectCloseDb(db)
    }

    return list
}

/**
 * Логические темы
 * @param categoryGuid - гуид категории
 * @param themeGuid - гуид темы
 * return MutableList<LogicThemeClass>
 */
suspend fun getLogicThemesByCategoryGuidAndThemeGuid(context: Context, categoryGuid: String, themeGuid: String): MutableList<LogicThemeClass> {
    // Подготовим пустой лист
    val list = mutableListOf<LogicThemeClass>()

    // Указатель
    val db = DataSqlite(context).readableDatabase
    var c: Cursor? = null

    try {

        // id Категории
        val query = "SELECT _ID FROM CATEGORIES WHERE GUID = ?"
        val args = arrayOf(categoryGuid)
        c = db.rawQuery(query, args)

        // Проверка на количество записей
        val recordCount = c?.count
        // Three lookups run in a chain: category id by guid, theme id by guid, then the logic
        // themes. An empty result at any step returns an empty list.
        if (c != null && recordCount!! > 0) {

            // Поставим курсор в нулевую позицию
            c.moveToFirst()

            // id категории
            val categoryId = c.getInt(c.getColumnIndexOrThrow("_ID"))

            // id Темы
            val themeQuery = "SELECT _ID FROM THEMES WHERE GUID = ?"
            c.close()
            // The theme is looked up by guid across all themes, with no check that it belongs to
            // this category; the final query applies the category filter.
            c = db.rawQuery(themeQuery, arrayOf(themeGuid))

            // Проверка на количество записей
            val themeRecordCount = c?.count
            if (c != null && themeRecordCount!! > 0) {

                // Поставим курсор в нулевую позицию
                c.moveToFirst()

                // id Темы
                val themeId = c.getInt(c.getColumnIndexOrThrow("_ID"))


                var logicThemeQuery = ""

                // Logic themes are reached through questions that are linked to the category and
                // have this theme. GROUP BY LOGIC_THEMES.GUID collapses the many questions of one
                // logic theme into a single row, and LID carries its id. Example: five questions
                // sharing two logic themes yield two rows, sorted by LOGIC_THEMES.NUM.
                logicThemeQuery = "SELECT LOGIC_THEMES._ID as LID, LOGIC_THEMES.GUID, LOGIC_THEMES.NAME, LOGIC_THEMES.NUM FROM " +
                        "LOGIC_THEMES INNER JOIN QUESTIONS ON LOGIC_THEMES._ID = QUESTIONS.fk_LOGIC_THEMES_ID " +
                        "INNER JOIN CATEGORIES_QUESTION ON QUESTIONS._ID = CATEGORIES_QUESTION.fk_QUESTIONS_ID " +
                        "WHERE CATEGORIES_QUESTION.fk_CATEGORIES_ID = $categoryId AND QUESTIONS.fk_THEMES_ID = $themeId GROUP BY LOGIC_THEMES.GUID ORDER BY LOGIC_THEMES.NUM"

                val logicThemeArgs = arrayOf<String>()
                c.close()
                c = db.rawQuery(logicThemeQuery, logicThemeArgs)

                // Проверка на количество записей
                val logicThemeRecordCount = c?.count
                if (c != null && logicThemeRecordCount!! > 0) {

                    // Поставим курсор в нулевую позицию
                    c.moveToFirst()

                    do {
                        // Создаем класс
                        val logicTheme = LogicThemeClass()

                        // Заполняем данные
                        logicTheme.id = c.getInt(c.getColumnIndexOrThrow("LID"))
                        logicTheme.num = c.getInt(c.getColumnIndexOrThrow("NUM"))
                        logicTheme.name = c.getString(c.getColumnIndexOrThrow("NAME"))
                        logicTheme.guid = c.getString(c.getColumnIndexOrThrow("GUID"))

                        // Запишем в массив
                        list.add(logicTheme)

                    } while (c.moveToNext())

                }
            }


        }

    } catch (e: Exception) {
        // On error, the logic themes already added are returned, with the error logged under code
        // 166.
        Log.e("TISOHRANA", "#error 166", e)
        appendLog(166, e.toString())
    } finally {
        c?.close()
        perfectCloseDb(db)
    }

    return list
}
