/*
 * Holds process-wide shared state: paths built from a native-supplied string, the current image
 * list with its position, and two ad counters.
 */
package com.melbeza.ChineseNewYearCard.utils

import android.util.Base64
import com.melbeza.ChineseNewYearCard.model.DBModel

object Constants {

    private external fun mainconfig() : String

    lateinit var MAINCONFIG : String
    lateinit var CATALOG : String
    lateinit var ROOT : String

   /**
    * Runs on first access to Constants; the library must load before mainconfig() is called, or
    * that call fails.
    */
   init {
       // The base address comes Base64-encoded from the native "keys" library
       System.loadLibrary("keys")
       val bytes = Base64.decode(mainconfig(), Base64.DEFAULT)
       MAINCONFIG = String(bytes)
       CATALOG = MAINCONFIG + "/categories/"
       ROOT = MAINCONFIG + "/api.php"
   }
    var curImageArray: ArrayList<DBModel> = ArrayList()
    var adsCount = 4
    var adsShow = 4
    private var curPos: Int = 0
    fun getCurPos(): Int {
        return curPos
    }
    fun setCurPos(curPos: Int) {
        Constants.curPos = curPos
    }
}
