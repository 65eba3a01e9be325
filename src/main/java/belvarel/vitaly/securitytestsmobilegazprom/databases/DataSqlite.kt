package belvarel.vitaly.securitytestsmobilegazprom.databases

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import java.io.File
import java.io.FileOutputStream

class DataSqlite(private val mContext: Context)
    : SQLiteOpenHelper(mContext, DB_NAME, null, DB_VERSION) {

    /**
     * Set by onUpgrade, which runs while the database is being opened inside checkDatabase.
     */
    private var needUpdate = false

    init {
        // checkDatabase must run before needUpdate is read: opening the database is what may call
        // onUpgrade and set the flag.
        if (!checkDatabase() || needUpdate) {
            copyDatabase()
        }
    }

    /**
     * Asks for readableDatabase first so SQLite creates the file and its folder, closes it, then
     * overwrites that file with the bundled asset, which the next open reads.
     */
    private fun copyDatabase() {
        try {
//  Создаем пустую БД в папке приложения
            this.readableDatabase
            this.close()
//  Открыть локальный файл
            val databaseFile = mContext.getDatabasePath(DB_NAME)
//  Скопировать файл
            copyDatabase(databaseFile)
        } catch (e: Exception) {
            // A failed copy is only logged, and the app carries on with whatever file is on disk.
            Log.e("TISOHRANA", "Ошибка копирования файла базы данных - $DB_NAME", e)
        } finally {
            // Cleared even when the copy fails, so this instance does not copy again.
            if (needUpdate) {
                needUpdate = false
            }
        }
    }

    private fun checkDatabase(): Boolean {
//  Проверяем существует ли файл с БД в папке приложения
        val databaseFile = mContext.getDatabasePath(DB_NAME)
        // A file that exists but lacks CHECK_TABLE counts as missing and is replaced by the asset.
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
            // The connection is closed here so that copyDatabase can open the helper again and
            // overwrite the file.
            db.close()
//  Проверяем наличие таблицы "Блоки" в списке таблиц
            return tableList.contains(CHECK_TABLE)
        } catch (e: Exception) {
            // Any error while opening or reading is treated as an incorrect database, and the
            // method returns false.
            Log.e("ZKKOAP", "checkCorrect", e)
        }
        return false
    }

    /**
     * Copies the asset of the same name byte for byte over dbFile, 1024 bytes per read, until read
     * returns 0 or -1.
     */
    private fun copyDatabase(dbFile: File) {
//  Открываем локальную БД как входящий поток
        val myInput = mContext.assets.open(DB_NAME)
//  Открываем пустую базу данных как исходящий поток
        val myOutput = FileOutputStream(dbFile)
//  Перемещаем по 1Кб байт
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

//  Метод вызова, если версия БД изменилась
    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only an increase of DB_VERSION marks the file for replacement, and the replacement is
        // the copy from the assets.
        if(newVersion > oldVersion) {
//  Флагу обновления присвоить ИСТИНА
            needUpdate = true
        }
    }

//  Метод не используется
    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {}

    /**
     * Raising DB_VERSION is what makes installed copies be replaced by the asset.
     */
    companion object {
//  Последняя используемая версия файла БД
        private const val DB_VERSION = 5
//  Имя файла БД
        private const val DB_NAME = "gazprom_db.db"
//  Имя таблицы для проверки корректности БД
        private const val CHECK_TABLE = "BLOCKS"
    }
}
