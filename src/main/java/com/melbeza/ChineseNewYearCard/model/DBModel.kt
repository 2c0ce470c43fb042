/*
 * Holds one image row (id, image, catalog) and the database name, version, both table names and
 * column names that the SQLite helper uses to build and query its tables.
 */
package com.melbeza.ChineseNewYearCard.model

class DBModel {
    var id: Int = 0
    var image: String? = null
    var catalog: String? = null

    constructor()

    constructor(id: Int, image: String?, catalog: String?) {
        this.id = id
        this.image = image
        this.catalog = catalog
    }

    companion object {
        const val DATABASE_VERSION = 1
        const val DATABASE_NAME = "greeting.db"

        const val TABLE_MAIN = "allimage"
        const val TABLE_FAV = "favimage"
    }

    object Column {
        const val ID = "_id"
        const val IMAGE = "image"
        const val CATALOG = "catalog"
    }
}
