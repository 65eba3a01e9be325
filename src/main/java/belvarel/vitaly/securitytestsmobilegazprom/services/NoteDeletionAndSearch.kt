/*
 * Deletes stored notes and runs a text search over questions and answers, each function opening
 * its own SQLite helper and closing the database in a finally block. The search reads original
 * rows from DataSqlite and overlays edited texts from the getChange* helpers, so an edited
 * question or answer is matched and shown by its edited text rather than its stored one. Failures
 * are logged under fixed error codes and turned into a false or partial return rather than thrown.
 */
package belvarel.vitaly.securitytestsmobilegazprom.services

import android.content.Context
import android.database.Cursor
import android.util.Log
import org.apache.commons.lang3.StringUtils
import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.SearchClass
import belvarel.vitaly.securitytestsmobilegazprom.databases.DataSqlite
import belvarel.vitaly.securitytestsmobilegazprom.databases.UserSqlite
import belvarel.vitaly.securitytestsmobilegazprom.enums.SearchEnum

/**
 * Deletes rows of type QUESTION_NOTE whose GUID is in the comma-separated list, plus every
 * QUESTION_NOTE_GLOBAL row regardless of GUID, and returns true only if the statement ran without
 * throwing.
 */
fun deleteNotesByCategory(context: Context, guids: String): Boolean {
    val userSqlite = UserSqlite(context)
    val database = userSqlite.writableDatabase
    var result = false
    try {
        // Each item is stripped of spaces and single quotes, so "'a', 'b'" becomes ["a", "b"]; an
        // empty input still yields one empty GUID.
        val guidList = guids.split(",").map { it.trim(' ', '\'') }
        // One "?" per GUID, e.g. two GUIDs give "?,?", so the bound argument count matches the IN
        // list.
        val placeholders = guidList.joinToString(",") { "?" }
        database.execSQL("DELETE FROM CONTENTS WHERE (TYPE = ?" +
                " AND GUID IN ($placeholders)) OR TYPE = ?",
                arrayOf<Any>(context.getString(R.string.QUESTION_NOTE), *guidList.toTypedArray(),
                        context.getString(R.string.QUESTION_NOTE_GLOBAL)))
        result = true
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 146", e)
        appendLog(146, e.toString())
    } finally {
        perfectCloseDb(database)
    }
    return result
}

/**
 * Position 0 searches questions and answers, 1 only questions, 2 only answers; any other value
 * returns an empty list.
 */
fun getSearchResult(context: Context, searchText: String, spinnerPosition: Int): MutableList<SearchClass> {
    val searchResult = mutableListOf<SearchClass>()
    // Edited questions are keyed by GUID and edited answers by _ID, so the two passes below match
    // on different columns.
    val questionsGuidList = getChangeQuestionsGuid(context)
    val answersIdList = getChangeAnswersId(context)

    val dbSqlite = DataSqlite(context)
    val database = dbSqlite.readableDatabase
    var cursor: Cursor? = null
    try {
        if (spinnerPosition == 0 || spinnerPosition == 1) {
            cursor = database.rawQuery("SELECT * FROM QUESTIONS " + "WHERE NAME LIKE ?", arrayOf("%$searchText%"))
            if (cursor != null && cursor.count > 0) {
                cursor.moveToFirst()
                do {
                    val searchClass = SearchClass()
                    searchClass.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
                    searchClass.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                    // An edited question is kept only if its edited text still contains the search
                    // text; otherwise the row is skipped even though the stored NAME matched.
                    if (questionsGuidList.contains(searchClass.guid)) {
                        searchClass.name = getChangeQuestion(context, searchClass.guid)
                        if (searchClass.name != null && !searchClass.name.isNullOrBlank() && searchClass.name!!.contains(searchText, true)) {
                            searchClass.isChanged = true
                        } else {
                            // In a do-while, continue jumps to the moveToNext() condition, so the
                            // loop still advances past the skipped row.
                            continue
                        }
                    } else {
                        searchClass.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
                    }
                    searchClass.type = SearchEnum.QUESTION
                    // Counts case-insensitive occurrences for ranking, e.g. "Fire and fire"
                    // searched with "FIRE" gives 2.
                    searchClass.repeatCount = StringUtils.countMatches(searchClass.name!!.lowercase(), searchText.lowercase())
                    searchResult.add(searchClass)
                } while (cursor.moveToNext())
            }
            // Changed questions whose original text did not match the search
            val changedGuidsThatNotContainInDb: MutableList<String> = mutableListOf()
            // Collects edited questions whose GUID is not yet in the results, i.e. ones whose
            // stored text did not match the LIKE query but whose edit might.
            for (guid in questionsGuidList) {
                if (!(searchResult.map { it.guid }.contains(guid))) {
                    changedGuidsThatNotContainInDb.add(guid)
                }
            }
            for (guid in changedGuidsThatNotContainInDb) {
                // The previous cursor is closed before the variable is reassigned, since only the
                // last one is closed in finally.
                cursor?.close()
                cursor = database.rawQuery("SELECT * FROM QUESTIONS WHERE GUID = ?", arrayOf(guid))
                if (cursor != null && cursor.count > 0) {
                    cursor.moveToFirst()
                    do {
                        val changedQuestion = getChangeQuestion(context, guid)
                        if (changedQuestion != null && !changedQuestion.isNullOrBlank() && changedQuestion.contains(searchText, true)) {
                            val searchClass = SearchClass()
                            searchClass.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
                            searchClass.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                            searchClass.name = changedQuestion
                            searchClass.isChanged = true
                            searchClass.type = SearchEnum.QUESTION
                            searchClass.repeatCount = StringUtils.countMatches(searchClass.name!!.lowercase(), searchText.lowercase())
                            searchResult.add(searchClass)
                        }
                    } while (cursor.moveToNext())
                }
            }
        }
        if (spinnerPosition == 0 || spinnerPosition == 2) {
            cursor?.close()
            cursor = database.rawQuery("SELECT * FROM ANSWERS WHERE NAME LIKE ?", arrayOf("%$searchText%"))
            if (cursor != null && cursor.count > 0) {
                cursor.moveToFirst()
                do {
                    val searchClass = SearchClass()
                    searchClass.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
                    // Same overlay rule as for questions, keyed by the answer's _ID instead of
                    // GUID.
                    if (answersIdList.contains(searchClass.id)) {
                        searchClass.name = getChangeAnswer(context, searchClass.id)
                        if (searchClass.name != null && !searchClass.name.isNullOrBlank() && searchClass.name!!.contains(searchText, true)) {
                            searchClass.isChanged = true
                        } else {
                            continue
                        }
                    } else {
                        searchClass.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
                    }
                    searchClass.type = SearchEnum.ANSWER
                    searchClass.repeatCount = StringUtils.countMatches(searchClass.name!!.lowercase(), searchText.lowercase())
                    searchResult.add(searchClass)
                } while (cursor.moveToNext())
            }
            // Changed answers whose original text did not match the search
            val changedIdsThatNotContainInDb: MutableList<Int> = mutableListOf()
            // Edited answers not already in the results get a second lookup by _ID so a match in
            // the edited text alone is still found.
            for (id in answersIdList) {
                if (!(searchResult.map { it.id }.contains(id))) {
                    changedIdsThatNotContainInDb.add(id)
                }
            }
            for (id in changedIdsThatNotContainInDb) {
                cursor?.close()
                cursor = database.rawQuery("SELECT * FROM ANSWERS WHERE _ID = $id", arrayOf())
                if (cursor != null && cursor.count > 0) {
                    cursor.moveToFirst()
                    do {
                        val changedAnswer = getChangeAnswer(context, id)
                        if (changedAnswer != null && !changedAnswer.isNullOrBlank() && changedAnswer.contains(searchText, true)) {
                            val searchClass = SearchClass()
                            // Answer results carry no GUID; only the id identifies them.
                            searchClass.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
                            searchClass.name = changedAnswer
                            searchClass.isChanged = true
                            searchClass.type = SearchEnum.ANSWER
                            searchClass.repeatCount = StringUtils.countMatches(searchClass.name!!.lowercase(), searchText.lowercase())
                            searchResult.add(searchClass)
                        }
                    } while (cursor.moveToNext())
                }
            }
        }
        // Results from both passes are ranked together by match count, highest first; ties keep
        // their insertion order because the sort is stable.
        if (searchResult.size > 1) {
            searchResult.sortByDescending { it.repeatCount }
        }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 147", e)
        appendLog(147, e.toString())
    } finally {
        // Closes whichever cursor was opened last, then the database, on both success and failure.
        cursor?.close()
        perfectCloseDb(database)
    }
    return searchResult
}
