package belvarel.vitaly.securitytestsmobilegazprom.databases

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import java.io.File
import java.io.FileOutputStream

/**
 * Same copy-from-assets scheme as DataSqlite, but with no version-driven replacement, so an
 * existing file that has CONTENTS is kept.
 */
class UserSqlite(private val mContext: Context) : SQLiteOpenHelper(mContext, DB_NAME, null, DB_VERSION) {

    init {
        // The file is copied only when it is absent or has no CONTENTS table.
        if (!checkDatabase()) {
            copyDatabase()
        }
    }

    /**
     * Opening readableDatabase first makes SQLite create the file and its folder; it is closed
     * before the asset is written over it, so the next open reads the copy.
     */
    private fun copyDatabase() {
        try {
//  Создаем пустую БД в папке приложения
            this.readableDatabase
            this.close()
//  Путь к файлу БД в папке приложения
            val databaseFile = mContext.getDatabasePath(DB_NAME)
            copyDatabase(databaseFile)
        } catch (e: Exception) {
            // A failed copy is only logged, and the app keeps the file as it is.
            Log.e("TISOHRANA", "Ошибка копирования файла базы данных - $DB_NAME", e)
        }
    }

    private fun checkDatabase(): Boolean {
//  Проверяем существует ли файл с БД в папке приложения
        val databaseFile = mContext.getDatabasePath(DB_NAME)
        return databaseFile.exists() && checkCorrect()
    }

    private fun checkCorrect(): Boolean {
//  Проверяем корректность БД
        try {
//  Открываем БД
            val db = this.readableDatabase
//  Выбираем все таблицы
            val cursor = db.rawQuery("SELECT * FROM sqlite_master where type='table'", arrayOf())
//  Список для имен таблиц
            val tableList = ArrayList<String>()
//  Заполняем список таблицами
            if (cursor.count > 0) {
                cursor.moveToFirst()
                do {
//  Запоминаем таблицу
                    val tableName = cursor.getString(cursor.getColumnIndexOrThrow("name"))
//  Добавляем в список таблиц
                    tableList.add(tableName)
                } while (cursor.moveToNext())
            }
//  Закрываем подключение
            cursor.close()
            // The connection is closed before any copy, so the file is not held open while it is
            // overwritten.
            db.close()
//  Проверяем наличие таблицы "Содержание" в списке таблиц
            return tableList.contains(CHECK_TABLE)
        } catch (e: Exception) {
            // Any error counts as an incorrect database, so the asset is copied.
            Log.e("TISOHRANA", "checkCorrect", e)
        }
        return false
    }

    /**
     * Copies the asset byte for byte over dbFile, 1024 bytes per read, until read returns 0 or -1.
     */
    private fun copyDatabase(dbFile: File) {
//  Открываем локальную БД как входящий поток
        val myInput = mContext.assets.open(DB_NAME)
//  Открываем пустую базу данных как исходящий поток
        val myOutput = FileOutputStream(dbFile)
        val buffer = ByteArray(1024)
        var size: Int
        while (myInput.read(buffer).also { size = it } > 0) {
            myOutput.write(buffer, 0, size)
        }
//  Закрываем потоки
        myOutput.flush()
        myOutput.close()
        myInput.close()
    }

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {}

    /**
     * Empty on purpose: a higher DB_VERSION does not replace this file.
     */
    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
//  Имя таблицы для проверки корректности БД
        private const val CHECK_TABLE = "CONTENTS"
//  Имя файла БД
        private const val DB_NAME = "user_security.db"
//  Последняя используемая версия файла БД
        private const val DB_VERSION = 1
    }
}
