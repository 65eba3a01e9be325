/*
 * Reads categories, category headers, answers, stages and tickets from the content database opened
 * through DataSqlite, and deletes progress from the user database opened through UserSqlite.
 * Functions that query or modify a database open their own handle, and in a finally block close
 * any Cursor and pass the handle to perfectCloseDb. Each failure is logged under the tag TISOHRANA
 * and sent to appendLog with its own error code. The function then returns a fallback: an empty or
 * partial list, false, a default pair or an unfilled object. Stage and ticket lists combine
 * question counts from the content database with progress from helpers such as
 * getStagePercentByCategoryGuid.
 */
package belvarel.vitaly.securitytestsmobilegazprom.services

import android.content.Context
import android.database.Cursor
import android.util.Log

import kotlin.Pair

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.AnswerClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.CategoryClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.ContentClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.StageClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.TicketClass
import belvarel.vitaly.securitytestsmobilegazprom.databases.DataSqlite
import belvarel.vitaly.securitytestsmobilegazprom.databases.UserSqlite

//получить список всех стадий по id категории и guid категории
fun getAllStagesByCategoryId(context: Context, id: Int, guid: String): MutableList<StageClass> {
    val result = arrayListOf<StageClass>()
    // These three values are read once before the loop and used for every stage. The stage count
    // comes from the category id, while progress and completion are looked up by the category
    // guid.
    val max = getMaxEducateStageByCategoryId(context, id)
    val current = getCurrentStageByCategoryGuid(context, guid)
    val isEducateFinish = isEducateFinishByCategoryGuid(context, guid)

    try {
        // There is one StageClass per stage from 1 to max. If max is below 1 the range is empty
        // and the list stays empty.
        for (i in 1..max) {
            val stage = StageClass()
            stage.num = i
            stage.themes.addAll(getAllEducateThemesByCategoryIdAndStage(context, id, i))

            // A stage is unlocked when education in the category is finished or its number is not
            // above current. For example, with max = 3, current = 2 and education not finished,
            // stages 1 and 2 are open and stage 3 is blocked.
            if (isEducateFinish) {
                stage.isBlock = false
            } else {
                stage.isBlock = i > current
            }
            // Blocked stages get bestResult -1 instead of a stored percent, so the percent lookup
            // runs only for open stages.
            if (stage.isBlock) {
                stage.bestResult = -1
            } else {
                stage.bestResult = getStagePercentByCategoryGuid(context, guid, i)
            }
            result.add(stage)
        }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 175", e)
        appendLog(175, e.toString())
        // Any failure discards the stages already built, so callers receive either all stages or
        // none.
        result.clear()
    }
    return result
}

//удалить статистику для текущей категории
fun clearCurrentCategoryStatistics(context: Context, guid: String): Boolean {
    val userSqLite = UserSqlite(context)
    val userDataBase = userSqLite.writableDatabase
    var result = false
    // Both deletes run in one transaction keyed by the category guid, so theme statistics and
    // overall statistics are removed together.
    try {
        userDataBase.beginTransaction()
        userDataBase.execSQL("DELETE FROM THEME_STATISTICS WHERE CATEGORY_GUID = ?", arrayOf(guid))

        userDataBase.execSQL("DELETE FROM STATISTICS WHERE CATEGORY_GUID = ?", arrayOf(guid))

        userDataBase.setTransactionSuccessful()
        userDataBase.endTransaction()
        // result becomes true only after the transaction has been marked successful and ended.
        result = true
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 176", e)
        appendLog(176, e.toString())
    } finally {
        perfectCloseDb(userDataBase)
    }
    return result
}

//удалить все данные пользователя
fun clearAllUserData(context: Context): Boolean {
    val userSqLite = UserSqlite(context)
    val userDataBase = userSqLite.writableDatabase
    var result = false
    try {
        // CONTENTS, STATISTICS and THEME_STATISTICS are emptied in one transaction, and true is
        // returned only when all three deletes complete.
        userDataBase.beginTransaction()

        userDataBase.execSQL("DELETE FROM CONTENTS", arrayOf<String>())

        userDataBase.execSQL("DELETE FROM STATISTICS", arrayOf<String>())

        userDataBase.execSQL("DELETE FROM THEME_STATISTICS", arrayOf<String>())

        userDataBase.setTransactionSuccessful()
        userDataBase.endTransaction()
        result = true
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 177", e)
        appendLog(177, e.toString())
    } finally {
        perfectCloseDb(userDataBase)
    }
    return result
}

//получить информацию о категории по guid
fun getCategoryByGuid(context: Context, guidCategory: String): CategoryClass {
    // A ContentClass is filled and returned as the CategoryClass result. When no row matches, or
    // reading fails, the object keeps whatever defaults ContentClass gives it.
    val result = ContentClass()
    val dataSqLite = DataSqlite(context)
    val dataBase = dataSqLite.readableDatabase
    var cursor: Cursor? = null
    try {
        cursor = dataBase.rawQuery("SELECT * FROM CATEGORIES WHERE GUID = ?", arrayOf(guidCategory))
        if (cursor != null) {
            if (cursor.count > 0) {
                // Only the first matching row is read, even if several categories share the guid.
                cursor.moveToFirst()
                result.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
                result.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
                // The search fields start as copies of the displayed names.
                result.searchName = result.name
                result.shortName = cursor.getString(cursor.getColumnIndexOrThrow("SHORT_NAME"))
                result.searchShortName = result.shortName
                result.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                result.num = cursor.getDouble(cursor.getColumnIndexOrThrow("DOUBLE_NUM"))
                result.fkBlockId = cursor.getInt(cursor.getColumnIndexOrThrow("fk_BLOCKS_ID"))
                result.headId = cursor.getInt(cursor.getColumnIndexOrThrow("fk_HEADERS_ID"))
                // Integer flag columns map to true for any non-zero value.
                result.isActual = cursor.getInt(cursor.getColumnIndexOrThrow("IS_ACTUAL")) != 0
                result.isThemeExist = cursor.getInt(cursor.getColumnIndexOrThrow("THEME_EXIST")) != 0
            }
        }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 178", e)
        appendLog(178, e.toString())
    } finally {
        cursor?.close()
        perfectCloseDb(dataBase)
    }
    return result
}

//Получить список всех заголовков категорий
fun getAllHeadCategories(context: Context): List<Pair<Int, String>> {
    // Index 0 is a fixed entry with id 0 labelled as all categories. HEADERS rows follow it in
    // query order.
    val result = arrayListOf<Pair<Int, String>>(Pair<Int, String>(0, "Все категории"))
    val dataSqLite = DataSqlite(context)
    val dataBase = dataSqLite.readableDatabase
    var cursor: Cursor? = null

    try {
        cursor = dataBase.rawQuery("SELECT * FROM HEADERS", arrayOf())

        cursor?.let {
            if (it.count > 0) {
                it.moveToFirst()
                do {
                    result.add(
                        Pair<Int, String>(
                            it.getInt(it.getColumnIndexOrThrow("_ID")),
                            it.getString(it.getColumnIndexOrThrow("NAME"))
                        )
                    )
                } while (it.moveToNext())
            }
        }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 179", e)
        appendLog(179, e.toString())
        // On failure the leading entry is dropped as well, so an empty list signals an error
        // rather than an empty table.
        result.clear()
    } finally {
        cursor?.close()
        perfectCloseDb(dataBase)
    }
    return result
}

//получить заголовок категории по _ID
fun getHeadCategory(context: Context, id: Int): Pair<Int, String> {
    val dataSqLite = DataSqlite(context)
    val dataBase = dataSqLite.readableDatabase
    var cursor: Cursor? = null
    // This default pair is returned both when no header has the id and when the query fails.
    var result = Pair(0, "ошибка фильтра")
    try {
        // The id is an Int, so it is formatted straight into the SQL text.
        cursor = dataBase.rawQuery("SELECT * FROM HEADERS WHERE _ID = $id", arrayOf())

        cursor?.let {
            if (it.count > 0) {
                it.moveToFirst()
                result = Pair<Int, String>(
                    first = it.getInt(it.getColumnIndexOrThrow("_ID")),
                    second = it.getString(it.getColumnIndexOrThrow("NAME"))
                )
            }
        }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 180", e)
        appendLog(180, e.toString())
        result = Pair(0, "ошибка фильтра")
    } finally {
        cursor?.close()
        perfectCloseDb(dataBase)
    }
    return result
}
//получить список всех вариантов ответов для категории по id категории
fun getAllAnswersByCategoryId(context: Context, categoryId: Int): List<AnswerClass> {
    val result = arrayListOf<AnswerClass>()
    // Both sets of changed answer ids are loaded before the content query, so each row needs only
    // membership checks. The extra getChangeAnswer lookup runs only for answers marked as changed.
    val changeAnswerIds = getChangeAnswersId(context)
    val changeTrueAnswerIds = getChangeTrueAnswersId(context)
    val dataSqLite = DataSqlite(context)
    val dataBase = dataSqLite.readableDatabase
    var cursor: Cursor? = null
    try {
        // The subquery takes every question linked to the category in CATEGORIES_QUESTION, so the
        // result holds all answers of all those questions.
        cursor = dataBase.rawQuery(
            "SELECT * FROM ANSWERS WHERE fk_QUESTIONS_ID IN " +
                    "(SELECT fk_QUESTIONS_ID FROM CATEGORIES_QUESTION WHERE fk_CATEGORIES_ID = $categoryId)",
            arrayOf()
        )
        if (cursor != null) {
            if (cursor.count > 0) {
                cursor.moveToFirst()
                do {
                    val answer = AnswerClass()
                    answer.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
                    answer.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
                    answer.searchName = answer.name
                    answer.num = cursor.getInt(cursor.getColumnIndexOrThrow("NUM"))
                    answer.fkQuestionId = cursor.getInt(cursor.getColumnIndexOrThrow("fk_QUESTIONS_ID"))
                    answer.isTrue = cursor.getInt(cursor.getColumnIndexOrThrow("IS_TRUE")) != 0
                    answer.isChange = answer.id in changeAnswerIds
                    // A changed answer takes its replacement text, and its search copy does too.
                    // If the replacement is empty, the stored text stays.
                    if(answer.isChange){
                        val changedText = getChangeAnswer(context, answer.id)
                        if(changedText != ""){
                            answer.name = changedText
                            answer.searchName = answer.name
                        }
                    }
                    // isTrueChange is only a flag taken from the second id set; IS_TRUE from the
                    // database is left as read.
                    answer.isTrueChange = answer.id in changeTrueAnswerIds
                    result.add(answer)
                } while (cursor.moveToNext())
            }
        }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 181", e)
        // Unlike the header list, answers read before a failure are still returned.
        appendLog(181, e.toString())
    } finally {
        cursor?.close()
        perfectCloseDb(dataBase)
    }
    return result
}

//получить список всех ответов по списку guid вопросов
fun getAllAnswersByQuestionGuids(context: Context, guids: String): List<AnswerClass> {
    val result = arrayListOf<AnswerClass>()
    val changeAnswerIds = getChangeAnswersId(context)
    val changeTrueAnswerIds = getChangeTrueAnswersId(context)
    val dataSqLite = DataSqlite(context)
    val dataBase = dataSqLite.readableDatabase
    var cursor: Cursor? = null
    try {
        // guids is placed between one pair of single quotes. To pass several values the caller
        // must join them with a quote-comma-quote separator: for example, g1','g2 yields IN
        // ('g1','g2').
        cursor = dataBase.rawQuery(
            "SELECT * FROM ANSWERS WHERE fk_QUESTIONS_ID IN " +
                    "(SELECT _ID FROM QUESTIONS WHERE GUID IN ('$guids'))",
            arrayOf()
        )
        if (cursor != null) {
            if (cursor.count > 0) {
                cursor.moveToFirst()
                do {
                    val answer = AnswerClass()
                    answer.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
                    answer.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
                    answer.searchName = answer.name
                    answer.num = cursor.getInt(cursor.getColumnIndexOrThrow("NUM"))
                    answer.fkQuestionId = cursor.getInt(cursor.getColumnIndexOrThrow("fk_QUESTIONS_ID"))
                    answer.isTrue = cursor.getInt(cursor.getColumnIndexOrThrow("IS_TRUE")) != 0
                    answer.isChange = answer.id in changeAnswerIds
                    // Same override rule as for category answers: a non-empty replacement text
                    // replaces both the name and its search copy.
                    if(answer.isChange){
                        val changedText = getChangeAnswer(context, answer.id)
                        if(changedText != ""){
                            answer.name = changedText
                            answer.searchName = answer.name
                        }
                    }
                    answer.isTrueChange = answer.id in changeTrueAnswerIds
                    result.add(answer)
                } while (cursor.moveToNext())
            }
        }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 182", e)
        appendLog(182, e.toString())
    } finally {
        cursor?.close()
        perfectCloseDb(dataBase)
    }
    return result
}

//получить список сгенерированных билетов по id категории
fun getAllTicketByCategoryGuid(context: Context, guid: String, id: Int): MutableList<TicketClass> {
    val result = arrayListOf<TicketClass>()
    // A stored TICKET_SIZE_PREF value of -1 falls back to 20 questions per ticket.
    val maxQuestions: Int = getSharedPrefInt(context.getString(R.string.TICKET_SIZE_PREF), context)
    val ticketSize = if (maxQuestions != -1) maxQuestions else 20
    val dataSqLite = DataSqlite(context)
    val dataBase = dataSqLite.readableDatabase
    var cursor: Cursor? = null
    try {
        cursor = dataBase.rawQuery(
            "SELECT COUNT(*) as RESULT FROM CATEGORIES_QUESTION WHERE fk_CATEGORIES_ID = $id",
            arrayOf()
        )
        // total stays 0 when no count row comes back, which yields no tickets.
        var total = 0
        if (cursor != null) {
            if (cursor.count > 0) {
                cursor.moveToFirst()
                total = cursor.getInt(cursor.getColumnIndexOrThrow("RESULT"))
            }
        }
        // The ticket count is total / ticketSize with integer division. For example, 45 questions
        // with ticketSize = 20 give 2 tickets. With fewer than ticketSize questions no ticket is
        // produced.
        val fullTicketCount = total / ticketSize
        val lastTicketId = if (fullTicketCount % ticketSize > ticketSize - 1) fullTicketCount + 1 else fullTicketCount
        //последний билет получает остаток вопросов
        for(ticketId in 1..lastTicketId){
            // Each ticket carries its number, its question count and the percent stored for the
            // stage with the same number, so ticket n reports the progress recorded for stage n.
            result.add(TicketClass(ticketId,
                when(ticketId){
                    // The last ticket takes ticketSize plus the remainder. For example, total = 45
                    // and ticketSize = 20 give tickets of 20 and 25 questions.
                    lastTicketId -> if(total % ticketSize > ticketSize - 1) total % ticketSize else (total % ticketSize) + ticketSize
                    else -> ticketSize},
                getStagePercentByCategoryGuid(context, guid, ticketId)))
        }
    } catch (e: Exception) {
        // Tickets added before a failure stay in the returned list.
        Log.e("TISOHRANA", "#error 183", e)
        appendLog(183, e.toString())
    } finally {
        cursor?.close()
        perfectCloseDb(dataBase)
    }
    return result
}
