/*
 * Stores image rows in SQLite in two same-shaped tables, one for all images and one for favorites.
 * Each method opens the database through the helper into a shared field and runs one query or
 * write; list and write methods then close it again. Reads take columns by position 0, 1, 2,
 * matching the CREATE TABLE order of _id, image, catalog.
 */
package com.melbeza.ChineseNewYearCard.utils

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.melbeza.ChineseNewYearCard.model.DBModel

class DBHelper(context: Context) : SQLiteOpenHelper(context, DBModel.DATABASE_NAME, null, DBModel.DATABASE_VERSION) {
    private val TAG = javaClass.simpleName
    private var sqLiteDatabase: SQLiteDatabase? = null

    /**
     * Called by SQLiteOpenHelper only when the database file does not exist yet; both tables get
     * an AUTOINCREMENT key, so SQLite never reuses a deleted id.
     */
    override fun onCreate(db: SQLiteDatabase) {
        val createTableMain = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT, %s TEXT, %s TEXT)", DBModel.TABLE_MAIN, DBModel.Column.ID, DBModel.Column.IMAGE, DBModel.Column.CATALOG)
        Log.i(TAG, createTableMain)
        db.execSQL(createTableMain)
        val createTableFav = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT, %s TEXT, %s TEXT)", DBModel.TABLE_FAV, DBModel.Column.ID, DBModel.Column.IMAGE, DBModel.Column.CATALOG)
        Log.i(TAG, createTableFav)
        db.execSQL(createTableFav)
    }

    /**
     * Any version change drops both tables and recreates them, so all stored images and favorites
     * are lost.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS " + DBModel.TABLE_MAIN)
        db.execSQL("DROP TABLE IF EXISTS " + DBModel.TABLE_FAV)
        Log.i(TAG, "Upgrade Database from $oldVersion to $newVersion")
        onCreate(db)
    }

    /**
     * Checks favorites only, matching the image text exactly; the query limit is 1 because one
     * match is enough. A null cursor makes the !! throw.
     */
    fun Exists(searchItem: String) : Boolean{
        val columns = arrayOf(DBModel.Column.IMAGE)
        val selection = DBModel.Column.IMAGE + " =?"
        val selectionArgs = arrayOf(searchItem)
        var Exists: Boolean = false
        sqLiteDatabase = readableDatabase
        val cursor = sqLiteDatabase?.query(DBModel.TABLE_FAV, columns, selection, selectionArgs, null, null, null, "1")
        Exists = cursor?.count!! > 0
        cursor.close()
        return Exists
    }

    /**
     * Sorting by _id descending puts the newest insert first: with ids 1, 2, 3 the result is row
     * 3.
     */
    fun getMainLatest(): DBModel {
        sqLiteDatabase = readableDatabase
        val cursor = sqLiteDatabase?.query(DBModel.TABLE_MAIN, null, null, null, null, null, DBModel.Column.ID + " desc ")
        if (cursor?.moveToFirst() != true) return DBModel()
        val model = DBModel()
        model.id = cursor?.getLong(0)?.toInt()!!
        model.image = cursor.getString(1)
        model.catalog = cursor.getString(2)
        return model
    }

    /**
     * On an empty table moveToFirst leaves the cursor after the last row, so the loop exits at
     * once and an empty list is returned.
     */
    fun mainList(): ArrayList<DBModel> {
        val models = ArrayList<DBModel>()
        sqLiteDatabase = writableDatabase
        val cursor = sqLiteDatabase?.query(DBModel.TABLE_MAIN, null, null, null, null, null, null)
        cursor?.moveToFirst()
        do {
            if (cursor!!.isAfterLast) {
                break
            }
            val model = DBModel()
            model.id = cursor.getLong(0).toInt()
            model.image = cursor.getString(1)
            model.catalog = cursor.getString(2)

            models.add(model)
            cursor.moveToNext()
        } while (true)

        sqLiteDatabase?.close()
        return models
    }

    fun favList(): ArrayList<DBModel> {
        val models = ArrayList<DBModel>()
        sqLiteDatabase = writableDatabase
        val cursor = sqLiteDatabase?.query(DBModel.TABLE_FAV, null, null, null, null, null, null)
        cursor?.moveToFirst()
        do {
            if (cursor!!.isAfterLast) {
                break
            }
            val model = DBModel()
            model.id = cursor.getLong(0).toInt()
            model.image = cursor.getString(1)
            model.catalog = cursor.getString(2)

            models.add(model)
            cursor.moveToNext()
        } while (true)

        sqLiteDatabase?.close()
        return models
    }

    /**
     * The id is not written; SQLite assigns the next AUTOINCREMENT value, so dbModel.id is
     * ignored.
     */
    fun addMain(dbModel: DBModel) {
        sqLiteDatabase = writableDatabase
        val values = ContentValues()
        values.put(DBModel.Column.IMAGE, dbModel.image)
        values.put(DBModel.Column.CATALOG, dbModel.catalog)

        sqLiteDatabase?.insert(DBModel.TABLE_MAIN, null, values)
        sqLiteDatabase?.close()
    }

    /**
     * Adds a favorite without checking whether the same image is already stored.
     */
    fun addFav(dbModel: DBModel) {
        sqLiteDatabase = writableDatabase
        val values = ContentValues()
        values.put(DBModel.Column.IMAGE, dbModel.image)
        values.put(DBModel.Column.CATALOG, dbModel.catalog)

        sqLiteDatabase?.insert(DBModel.TABLE_FAV, null, values)
        sqLiteDatabase?.close()
    }

    /**
     * Looks up one main row by _id, passed as text; like getMainLatest, finding nothing yields a
     * blank DBModel with id 0 and null fields.
     */
    fun getMainList(id: String): DBModel {
        sqLiteDatabase = readableDatabase
        val cursor = sqLiteDatabase?.query(DBModel.TABLE_MAIN, null, DBModel.Column.ID + " = ? ", arrayOf(id), null, null, null, null)
        if (cursor?.moveToFirst() != true) return DBModel()
        val model = DBModel()
        model.id = cursor?.getLong(0)?.toInt()!!
        model.image = cursor.getString(1)
        model.catalog = cursor.getString(2)

        return model
    }

    /**
     * Removes every favorite row whose image equals name, so duplicates all go at once.
     */
    fun removeFav(name: String) {
        sqLiteDatabase = writableDatabase
        sqLiteDatabase?.delete(DBModel.TABLE_FAV, DBModel.Column.IMAGE + " = ?", arrayOf(name))
        sqLiteDatabase?.close()
    }

    /**
     * Empties the main table but keeps its AUTOINCREMENT counter, so later ids continue above the
     * old maximum.
     */
    fun ClearDataMain() {
        sqLiteDatabase = writableDatabase
        sqLiteDatabase?.delete(DBModel.TABLE_MAIN, null, null)
        sqLiteDatabase?.close()
    }

}
