/*
 * Reads and writes category and per-question user data in two SQLite databases. Categories come
 * from DataSqlite. Notes, the saved current category and edited question and answer text all live
 * in the CONTENTS table of UserSqlite, told apart by the TYPE column. Each function opens its own
 * database, runs its statements in a try block, and in finally closes any cursor and passes the
 * database to perfectCloseDb. A caught exception is logged, recorded through appendLog under that
 * function's own number, and the function returns whatever result it held at that point.
 */
package belvarel.vitaly.securitytestsmobilegazprom.services

import android.content.Context
import android.database.Cursor
import android.util.Log
import java.util.Calendar
import java.util.Date
import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.CategoryClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.NoteClass
import belvarel.vitaly.securitytestsmobilegazprom.databases.DataSqlite
import belvarel.vitaly.securitytestsmobilegazprom.databases.UserSqlite
import belvarel.vitaly.securitytestsmobilegazprom.enums.NoteTypeEnum

/**
 * Builds the category list for filtering, marks which categories are fixed and numbers them in
 * display order; on an exception it returns the categories read so far.
 */
fun getFilterCategories(context: Context): MutableList<CategoryClass> {
    val categories: MutableList<CategoryClass> = mutableListOf()
    val fixedCategories = getFixContents(context)
    // When old is true the IS_ACTUAL filter is left out, so categories that are no longer current
    // are listed too.
    val old = getSharedPrefBooleanInvertDefault(context.getString(R.string.OLD_CATEGORY_PREF), context)

    val db = DataSqlite(context).readableDatabase

    var cursor: Cursor? = null
    try {
        cursor = db.rawQuery("SELECT * FROM CATEGORIES " +
                (if (old) "" else "WHERE IS_ACTUAL = 1") +
                " ORDER BY DOUBLE_NUM", arrayOf())

        // An empty result leaves the list empty; moveToFirst is needed because the do block reads
        // the current row before the first moveToNext.
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                val category = CategoryClass()
                category.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
                category.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
                // The search fields start as copies of the display names; searchConcatName joins
                // both, e.g. shortName "A1" and name "Fire" give "A1 Fire".
                category.searchName = category.name
                category.shortName = cursor.getString(cursor.getColumnIndexOrThrow("SHORT_NAME"))
                category.searchShortName = category.shortName
                category.searchConcatName = "${category.shortName} ${category.name}"
                category.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                category.num = cursor.getDouble(cursor.getColumnIndexOrThrow("DOUBLE_NUM"))
                category.fkBlockId = cursor.getInt(cursor.getColumnIndexOrThrow("fk_BLOCKS_ID"))
                category.isActual = cursor.getInt(cursor.getColumnIndexOrThrow("IS_ACTUAL")) != 0
                category.isThemeExist = cursor.getInt(cursor.getColumnIndexOrThrow("THEME_EXIST")) != 0
                // A category counts as fixed only if its guid appears among the values
                // getFixContents returned.
                category.isFixCategory = fixedCategories.contains(category.guid)

                categories.add(category)
            } while (cursor.moveToNext())
        }

        // Fixed categories first, then by number
        categories.sortWith(compareBy<CategoryClass>({ !it.isFixCategory }, { it.num }))

        // ids are assigned after sorting, starting at 1. Because false sorts before true, a fixed
        // category with num 5.0 gets ids 1 and a non-fixed one with num 1.0 gets ids 2.
        var ids = 1
        categories.forEach { category ->
            category.ids = ids++
        }

    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 120", e)
        appendLog(120, e.toString())
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return categories
}

/**
 * Stores guid as the single current-category value: the SELECT only checks whether a row of that
 * TYPE exists, then the code updates it or inserts one.
 */
fun updateSaveCategory(context: Context, guid: String): Boolean {
    var result = false

    val db = UserSqlite(context).writableDatabase

    var cursor: Cursor? = null
    try {
        cursor = db.rawQuery("SELECT * " +
                " FROM CONTENTS" +
                " WHERE TYPE = '${context.getString(R.string.CURRENT_CATEGORY)}'", arrayOf())

        if (cursor != null && cursor.count > 0) {
            // If several rows of this TYPE exist, the update overwrites all of them.
            db.execSQL("UPDATE CONTENTS SET GUID = ?" +
                " WHERE TYPE = '${context.getString(R.string.CURRENT_CATEGORY)}'", arrayOf(guid))
        } else {
            db.execSQL("INSERT INTO CONTENTS (TYPE,GUID) VALUES ('${context.getString(R.string.CURRENT_CATEGORY)}',?)", arrayOf(guid))
        }
        result = true
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 121", e)
        appendLog(121, e.toString())
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return result
}

/**
 * COUNT(*) always yields one row, so the result is 0 only when no notes match or the query failed.
 */
fun getNoteCount(context: Context, guid: String): Int {
    var result = 0

    val db = UserSqlite(context).readableDatabase

    var cursor: Cursor? = null
    try {
        cursor = db.rawQuery("SELECT COUNT(*) as CNT " +
                " FROM CONTENTS " +
                " WHERE TYPE = '${context.getString(R.string.QUESTION_NOTE)}'" +
                " AND GUID = ?", arrayOf(guid))
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            result = cursor.getInt(cursor.getColumnIndexOrThrow("CNT"))

        }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 122", e)
        appendLog(122, e.toString())
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return result
}

/**
 * Returns the DATA text of every note for the guid, sorted by the stored date value in DATA_BLOB,
 * descending.
 */
fun getNotesByGuid(context: Context, guid: String): List<String> {
    val result: MutableList<String> = mutableListOf()

    val db = UserSqlite(context).readableDatabase

    var cursor: Cursor? = null
    try {
        cursor = db.rawQuery("SELECT DATA " +
                " FROM CONTENTS " +
                " WHERE TYPE = '${context.getString(R.string.QUESTION_NOTE)}'" +
                " AND GUID = ?" +
                " ORDER BY DATA_BLOB DESC", arrayOf(guid))
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                result.add(cursor.getString(cursor.getColumnIndexOrThrow("DATA")))
            } while (cursor.moveToNext())
        }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 123", e)
        appendLog(123,e.toString())
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return result
}

/**
 * Adds one note row for guid; date defaults to the current time when it is null.
 */
fun saveNote(context: Context, text: String, guid: String, date: Date? = null): Boolean {
    var result = false

    val db = UserSqlite(context).writableDatabase
    var currentDate = date
    if (currentDate == null)
        currentDate = Calendar.getInstance().time
    val dateStr = convertDateForSQLite(currentDate)
    try {
        // Single quotes in text are doubled so they stay inside the literal, e.g. it's becomes
        // it''s. dateStr is inserted without quotes, so convertDateForSQLite must return something
        // SQLite accepts as a value.
        db.execSQL("INSERT INTO CONTENTS (TYPE,GUID,DATA,DATA_BLOB) VALUES " +
            "('${context.getString(R.string.QUESTION_NOTE)}',?,'${text.replace("'","''")}'," +
                "$dateStr)", arrayOf(guid))
        result = true
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 124", e)
        appendLog(124,e.toString())
    } finally {
        perfectCloseDb(db)
    }
    return result
}

/**
 * Removes every note for the guid and returns true even when no row matched.
 */
fun deleteNotes(context: Context, guid: String): Boolean {
    var result = false

    val db = UserSqlite(context).writableDatabase

    try {
        db.execSQL("DELETE FROM CONTENTS" +
                " WHERE TYPE = '${context.getString(R.string.QUESTION_NOTE)}'" +
                " AND GUID = ?", arrayOf(guid))
        result = true
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 125", e)
        appendLog(125,e.toString())
    } finally {
        perfectCloseDb(db)
    }

    return result
}

/**
 * Returns full note rows for the guid in _ID order. Each row is typed as QUESTION because only
 * QUESTION_NOTE rows are selected.
 */
fun getNotesForUndo(context: Context, guid: String): MutableList<NoteClass> {
    val result: MutableList<NoteClass> = mutableListOf()

    val db = UserSqlite(context).readableDatabase

    var cursor: Cursor? = null
    try {
        cursor = db.rawQuery("SELECT * " +
                " FROM CONTENTS " +
                " WHERE TYPE = '${context.getString(R.string.QUESTION_NOTE)}'" +
                " AND GUID = ?" +
                " ORDER BY _ID", arrayOf(guid))
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                val note = NoteClass()
                note.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
                note.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                note.data = cursor.getString(cursor.getColumnIndexOrThrow("DATA"))
                // DATA_BLOB holds the string that saveNote wrote, so it is parsed back with
                // getDateFromSQLite.
                note.dateAdd = getDateFromSQLite(cursor.getString(cursor.getColumnIndexOrThrow("DATA_BLOB")))
                note.type = NoteTypeEnum.QUESTION

                result.add(note)
            } while (cursor.moveToNext())
        }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 126", e)
        appendLog(126,e.toString())
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return result
}

/**
 * isChange picks the statement, so the caller must know whether an edited-text row already exists.
 * Getting this wrong either updates nothing while still returning true, or inserts a second row
 * for the guid.
 */
fun updateQuestionText(context: Context, guid: String, text: String, isChange: Boolean): Boolean {
    var result = false

    val db = UserSqlite(context).writableDatabase

    try {
        if (isChange) {
            db.execSQL("UPDATE CONTENTS SET DATA = '${text.replace("'","''")}'" +
                            " WHERE GUID = ?" +
                            " AND TYPE = '${context.getString(R.string.CHANGE_QUESTION_TYPE)}'", arrayOf(guid))
        } else {
            // Unlike notes, this row is keyed only by GUID and TYPE and carries no date.
            db.execSQL("INSERT INTO CONTENTS (GUID,DATA,TYPE) VALUES (?,'${text.replace("'","''")}','${context.getString(R.string.CHANGE_QUESTION_TYPE)}')", arrayOf(guid))
        }
        result = true
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 127", e)
        appendLog(127,e.toString())
    } finally {
        perfectCloseDb(db)
    }

    return result
}

/**
 * Same update-or-insert rule as updateQuestionText, but keyed by an answer id that is stored as
 * text in GUID, e.g. id 42 becomes GUID '42'.
 */
fun updateAnswerText(context: Context, id: Int, text: String, isChange: Boolean): Boolean {
    var result = false

    val db = UserSqlite(context).writableDatabase

    try {
        if (isChange) {
            db.execSQL("UPDATE CONTENTS SET DATA = '${text.replace("'","''")}'" +
                            " WHERE GUID = '${id}'" +
                            " AND TYPE = '${context.getString(R.string.CHANGE_ANSWER_TYPE)}'", arrayOf<String>())
        } else {
            db.execSQL("INSERT INTO CONTENTS (GUID,DATA,TYPE) VALUES ('${id}','${text.replace("'","''")}'," +
                    "'${context.getString(R.string.CHANGE_ANSWER_TYPE)}')", arrayOf<String>())
        }
        result = true
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 128", e)
        appendLog(128,e.toString())
    } finally {
        perfectCloseDb(db)
    }

    return result
}

/**
 * Marks id as the chosen answer among the ids in list. It deletes the CHANGE_TRUE_TYPE rows of all
 * of them, then inserts one row for id.
 */
fun updateAnswerTrue(context: Context, id: Int, list: List<Int>): Boolean {
    var result = false

    val db = UserSqlite(context).writableDatabase

    try {
        db.beginTransaction()

        // joinToString puts quotes between the items, so list [3, 4, 5] yields IN ('3','4','5'),
        // matching how answer ids are stored as text.
        db.execSQL("DELETE FROM CONTENTS" +
                " WHERE TYPE = '${context.getString(R.string.CHANGE_TRUE_TYPE)}'" +
                " AND GUID IN ('${list.joinToString("','")}')", arrayOf<String>())

        db.execSQL("INSERT INTO CONTENTS (GUID,TYPE) VALUES ('$id'," +
            "'${context.getString(R.string.CHANGE_TRUE_TYPE)}')", arrayOf<String>())

        // The delete and the insert commit together only when this line is reached; an exception
        // in either statement skips it.
        db.setTransactionSuccessful()
        db.endTransaction()
        result = true
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 129", e)
        appendLog(129,e.toString())
    } finally {
        perfectCloseDb(db)
    }

    return result
}

/**
 * Returns the edited question text for the guid from the first matching row, or the initial empty
 * string when there is none or the query fails.
 */
fun getChangeQuestion(context: Context, guid: String): String {
    var result = ""

    val db = UserSqlite(context).readableDatabase

    var cursor: Cursor? = null
    try {
        cursor = db.rawQuery("SELECT DATA " +
                " FROM CONTENTS " +
                " WHERE TYPE = '${context.getString(R.string.CHANGE_QUESTION_TYPE)}'" +
                " AND GUID = ?", arrayOf(guid))
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            result = cursor.getString(cursor.getColumnIndexOrThrow("DATA"))
        }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 130", e)
        appendLog(130,e.toString())
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return result
}
