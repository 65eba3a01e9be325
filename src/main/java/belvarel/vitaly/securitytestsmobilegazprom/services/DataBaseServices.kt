/*
 * Reads and updates the app's test content through two SQLite helpers. DataSqlite supplies blocks
 * and categories, and this code only reads it. UserSqlite holds the user's rows in CONTENTS, where
 * TYPE tells favourites apart from the chosen category, along with the test statistics. Each
 * function opens its own database and, in a finally block, closes its cursor and then the database
 * through perfectCloseDb, so no connection outlives a call. getContents combines both sources by
 * reading favourite GUIDs from the user database before it reads the categories. Failures are
 * logged with a numeric code via appendLog and turned into a fallback value rather than thrown.
 */
package belvarel.vitaly.securitytestsmobilegazprom.services

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.google.gson.Gson
import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.CategoryClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.ContentClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.StatisticClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.TestClass
import belvarel.vitaly.securitytestsmobilegazprom.comparators.ContentComparator
import belvarel.vitaly.securitytestsmobilegazprom.databases.DataSqlite
import belvarel.vitaly.securitytestsmobilegazprom.databases.UserSqlite
import belvarel.vitaly.securitytestsmobilegazprom.enums.ContentEnum

/**
 * Any exception from ending the transaction or closing is logged under code 101 and swallowed.
 * Callers can therefore call it from finally without masking their own result or error.
 */
internal fun perfectCloseDb(db: SQLiteDatabase) {
    try {
        // A transaction that a failed statement left open is ended, so rolled back, before the
        // close
        if (db.inTransaction()) db.endTransaction()
        db.close()
    } catch (e: Exception) {
        Log.e("TISOHRANA", "Ошибка закрытия базы данных", e)
        appendLog(101,e.toString())
    }
}
//Получить из базы данных актуальную базу
fun getDatabaseActual(context: Context): String {
    val db: SQLiteDatabase = DataSqlite(context).readableDatabase
    var cursor: Cursor? = null
    try {
        // Only the NAME of the BLOCKS row with _ID 1 is returned. An empty table or any exception
        // falls through to the fixed text at the end, so callers always get a string.
        cursor = db.rawQuery("SELECT NAME FROM BLOCKS WHERE _ID = 1", arrayOf())
        if (cursor != null)
            if (cursor.count > 0) {
                cursor.moveToFirst()
                return cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
            }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 102", e)
        appendLog(102,e.toString())
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return "ошибка загрузки"
}
//Получаем все категории
fun getContents(context: Context): List<ContentClass> {
    val result = ArrayList<ContentClass>()
    // Favourite GUIDs are loaded before the data database is opened. getFixContents opens and
    // closes the user database itself and yields an empty list on error, in which case every
    // category counts as not favourite.
    val fixContents = getFixContents(context)
    val oldCategories =
        getSharedPrefBooleanInvertDefault(context.getString(R.string.OLD_CATEGORY_PREF), context)
    val testJson = getSharedPrefString(context.getString(R.string.JSON_EXAM_PREF), context)
    // A saved exam JSON supplies the category of an unfinished test. Without it categoryId stays
    // 0, and because ids are compared only when categoryId is above 0, no row then gets
    // isSaveExist.
    val categoryId: Int = if (testJson != null)
        Gson().fromJson(testJson, TestClass::class.java).categoryId
    else 0
    val db: SQLiteDatabase = DataSqlite(context).readableDatabase
    var cursor: Cursor? = null
    try {
        // When categoryHeadId is set, only categories under that header are read. The
        // oldCategories flag decides whether rows with IS_ACTUAL = 0 are also included. In every
        // case rows come back ordered by DOUBLE_NUM.
        cursor = if (categoryHeadId != null)
            db.rawQuery(
                "SELECT * FROM CATEGORIES " +
                        (if (oldCategories) "WHERE fk_HEADERS_ID = $categoryHeadId"
                        else "WHERE IS_ACTUAL = 1 AND fk_HEADERS_ID = $categoryHeadId") +
                                " ORDER BY DOUBLE_NUM", arrayOf()
            )
        else
            db.rawQuery(
                "SELECT * FROM CATEGORIES " +
                        (if (oldCategories) ""
                        else "WHERE IS_ACTUAL = 1") +
                                " ORDER BY DOUBLE_NUM", arrayOf()
            )
        if (cursor != null)
            if (cursor.count > 0) {
                cursor.moveToFirst()
                do {
                    //Устанавливаем данные категории
                    val cc = ContentClass()
                    cc.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
                    if (categoryId > 0 && cc.id == categoryId) {
                        cc.isSaveExist = true
                    }
                    cc.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
                    cc.searchName = cc.name
                    cc.shortName = cursor.getString(cursor.getColumnIndexOrThrow("SHORT_NAME"))
                    cc.searchShortName = cc.shortName
                    cc.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                    cc.num = cursor.getDouble(cursor.getColumnIndexOrThrow("DOUBLE_NUM"))
                    cc.fkBlockId = cursor.getInt(cursor.getColumnIndexOrThrow("fk_BLOCKS_ID"))
                    cc.headId = cursor.getInt(cursor.getColumnIndexOrThrow("fk_HEADERS_ID"))
                    cc.typeText = cursor.getString(cursor.getColumnIndexOrThrow("TYPE_NAME"))
                    cc.isActual =
                        cursor.getInt(cursor.getColumnIndexOrThrow("IS_ACTUAL")) != 0
                    cc.isThemeExist =
                        cursor.getInt(cursor.getColumnIndexOrThrow("THEME_EXIST")) != 0

                    //Если данных категорий избранное, то переносим их в Избранное
                    cc.isFix = fixContents.contains(cc.guid)
                    result.add(cc)
                } while (cursor.moveToNext())
            }
        //Добавляем заголовок актуальных категорий
        if (result.any { !it.isFix && it.isActual }) {
            val headerCn = ContentClass()
            headerCn.name = "Актуальные категории:"
            headerCn.contentType = ContentEnum.REGULAR_HEAD
            result.add(headerCn)
        }
        //Добавляем заголовок устаревших категорий
        if (result.any { !it.isFix && !it.isActual }) {
            val headerCn = ContentClass()
            headerCn.name = "Устаревшие категории:"
            headerCn.contentType = ContentEnum.OLD_HEAD
            headerCn.isActual = false
            result.add(headerCn)
        }
        //Добавляем заголовок избранных категорий
        if (result.any { it.isFix }) {
            val headerCn = ContentClass()
            headerCn.name = "Избранные категории:"
            headerCn.contentType = ContentEnum.FIX_HEAD
            result.add(headerCn)
        }
        // Placing the headers among their rows is left entirely to ContentComparator. Before this
        // call all headers sit at the end of the list.
        result.sortWith(ContentComparator())
        // ids numbers the final display order from 1. For example, two actual categories and one
        // favourite give three rows plus two headers, so ids 1 to 5 follow the sorted order, not
        // the database _ID.
        var i = 1
        for (cn in result) {
            cn.ids = i
            i++
        }
    } catch (e: Exception) {
        // On an error the list built so far is returned as is, possibly without headers, sorting
        // or ids.
        Log.e("TISOHRANA", "#error 103", e)
        appendLog(103,e.toString())
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return result
}

//Получение только избранных категорий
internal fun getFixContents(context: Context): List<String> {
    // Only GUIDs of CONTENTS rows whose TYPE equals the FAVORITE_TYPE resource string are
    // collected, in query order. An error discards any partial list and returns an empty one.
    val db: SQLiteDatabase = UserSqlite(context).readableDatabase
    val result = ArrayList<String>()
    var cursor: Cursor? = null
    try {
        cursor =
            db.rawQuery(
                "SELECT GUID FROM CONTENTS WHERE TYPE = '" + context.getString(
                    R.string.FAVORITE_TYPE
                ) + "'", arrayOf()
            )
        if (cursor != null)
            if (cursor.count > 0) {
                cursor.moveToFirst()
                do {
                    result.add(cursor.getString(cursor.getColumnIndexOrThrow("GUID")))
                } while (cursor.moveToNext())
            }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 104", e)
        appendLog(104,e.toString())
        return ArrayList()
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return result
}
//Удаляем категорию из Избранных категорий
fun removeFromFixContent(context: Context, guid: String): Boolean {
    // true means only that the statement ran without an exception. Deleting a GUID that is not a
    // favourite still returns true.
    val db: SQLiteDatabase = UserSqlite(context).writableDatabase
    return try {
        db.execSQL("DELETE FROM CONTENTS WHERE TYPE = '" + context.getString(R.string.FAVORITE_TYPE) + "' AND GUID = ?", arrayOf(guid))
        true
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 105", e)
        appendLog(105,e.toString())
        false
    } finally {
        perfectCloseDb(db)
    }
}
//Добавляем категорию в список Избранных категорий
fun addFixContent(context: Context, guid: String): Boolean {
    // No check for an existing row is made here, so whether a repeated insert fails or adds a
    // second row depends on the CONTENTS schema. getContents only tests membership, so a repeated
    // GUID would not change its result.
    val db: SQLiteDatabase = UserSqlite(context).writableDatabase
    return try {
        db.execSQL(
            "INSERT INTO CONTENTS (TYPE,GUID) VALUES ('" +
                    context.getString(R.string.FAVORITE_TYPE) + "',?)", arrayOf(guid)
        )
        true
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 106", e)
        appendLog(106,e.toString())
        false
    } finally {
        perfectCloseDb(db)
    }
}
//Получаем статистику категории
fun getCategoryStatistic(context: Context, guid: String): MutableList<StatisticClass> {
    // One list is built from two sources: a StatisticClass for each STATISTICS row, then one
    // summed entry for the category's theme statistics. Each entry is kept only when its first
    // count is above 0.
    val db: SQLiteDatabase = UserSqlite(context).readableDatabase
    val result = ArrayList<StatisticClass>()
    var cursor: Cursor? = null
    try {
        cursor = db.rawQuery(
            "SELECT TEST_COUNT as TEST, ACCEPT_COUNT as ACCEPT FROM STATISTICS WHERE " +
                    "CATEGORY_GUID = ?", arrayOf(guid)
        )
        if (cursor != null)
            if (cursor.count > 0) {
                cursor.moveToFirst()
                do {
                    val test = cursor.getInt(cursor.getColumnIndexOrThrow("TEST"))
                    val accept = cursor.getInt(cursor.getColumnIndexOrThrow("ACCEPT"))
                    if (test > 0)
                        result.add(StatisticClass(test, accept))
                } while (cursor.moveToNext())
            }
        // The first cursor is closed here because finally only closes whichever cursor the
        // variable holds last.
        cursor?.close()
        // As an aggregate, this query yields one row. For example, theme rows (5,3) and (4,4) add
        // StatisticClass(9,7) after the per-test entries.
        cursor = db.rawQuery(
            "SELECT SUM(QUESTION_COUNT) as QUESTION, " +
                    "SUM(ACCEPT_COUNT) as ACCEPT FROM THEME_STATISTICS WHERE " +
                    "CATEGORY_GUID = ?", arrayOf(guid)
        )
        if (cursor != null)
            if (cursor.count > 0) {
                cursor.moveToFirst()
                do {
                    val test = cursor.getInt(cursor.getColumnIndexOrThrow("QUESTION"))
                    val accept = cursor.getInt(cursor.getColumnIndexOrThrow("ACCEPT"))
                    if (test > 0)
                        result.add(StatisticClass(test, accept))
                } while (cursor.moveToNext())
            }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 107", e)
        appendLog(107,e.toString())
        // An error discards the entries read so far and returns an empty list.
        return ArrayList()
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return result
}
//Очищаем всю статистику категорий и тем
fun clearCategoryStatistics(context: Context): Boolean {
    val db: SQLiteDatabase = UserSqlite(context).writableDatabase
    try {
        // Both tables are cleared inside one transaction, so either both deletes take effect or
        // neither does.
        db.beginTransaction()
        db.execSQL("DELETE FROM THEME_STATISTICS", arrayOf())
        db.execSQL("DELETE FROM STATISTICS", arrayOf())
        db.setTransactionSuccessful()
        // If a delete throws, perfectCloseDb in finally ends the open transaction, which rolls it
        // back.
        db.endTransaction()
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 108", e)
        appendLog(108,e.toString())
        return false
    } finally {
        perfectCloseDb(db)
    }
    return true
}
//Получаем категорию которую выбрал пользователь для тестирования
fun getCurrentCategory(context: Context): CategoryClass {
    // The chosen GUID comes from the user database. Without one, the category flagged IS_DEFAULT =
    // 1 is used instead. Only the first matching row is read.
    val guid: String? = getSaveCategory(context)
    // This object keeps its default fields when no row matches or the query fails. Unlike
    // getContents, this function does not fill TYPE_NAME, isFix or isSaveExist.
    val result = ContentClass()
    result.let {
        val db: SQLiteDatabase = DataSqlite(context).readableDatabase
        var cursor: Cursor? = null
        try {
            cursor = if (guid == null)
                db.rawQuery("SELECT * FROM CATEGORIES WHERE IS_DEFAULT = 1", arrayOf())
            else
                db.rawQuery("SELECT * FROM CATEGORIES WHERE GUID = ?", arrayOf(guid))
            if (cursor != null)
                if (cursor.count > 0) {
                    cursor.moveToFirst()
                    result.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
                    result.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
                    result.searchName = result.name
                    result.shortName =
                        cursor.getString(cursor.getColumnIndexOrThrow("SHORT_NAME"))
                    result.searchShortName = result.shortName
                    result.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                    result.num = cursor.getDouble(cursor.getColumnIndexOrThrow("DOUBLE_NUM"))
                    result.fkBlockId =
                        cursor.getInt(cursor.getColumnIndexOrThrow("fk_BLOCKS_ID"))
                    result.headId =
                        cursor.getInt(cursor.getColumnIndexOrThrow("fk_HEADERS_ID"))
                    result.isActual =
                        cursor.getInt(cursor.getColumnIndexOrThrow("IS_ACTUAL")) != 0
                    result.isThemeExist =
                        cursor.getInt(cursor.getColumnIndexOrThrow("THEME_EXIST")) != 0
                }
        } catch (e: Exception) {
            Log.e("TISOHRANA", "#error 109", e)
            appendLog(109,e.toString())
        } finally {
            cursor?.close()
            perfectCloseDb(db)
        }
    }
    return result
}
//Получаем GUID категории которую пользователь выбрал для тестирования
private fun getSaveCategory(context: Context): String? {
    val db: SQLiteDatabase = UserSqlite(context).readableDatabase
    var cursor: Cursor? = null
    try {
        // Only the first CONTENTS row of the CURRENT_CATEGORY type counts. Having no such row and
        // hitting an error both give null, which getCurrentCategory treats as no choice made.
        cursor = db.rawQuery(
            "SELECT GUID FROM CONTENTS WHERE TYPE = '" + context.getString(
                R.string.CURRENT_CATEGORY
            ) + "'", arrayOf()
        )
        if (cursor != null)
            if (cursor.count > 0) {
                cursor.moveToFirst()
                return cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
            }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 110", e)
        appendLog(110,e.toString())
        return null
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return null
}
