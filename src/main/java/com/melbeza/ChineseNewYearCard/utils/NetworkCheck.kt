/*
 * Answers true only when ConnectivityManager reports an active network and that network is
 * connected; no active network gives false.
 */
package com.melbeza.ChineseNewYearCard.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkCheck {
    fun isConnect(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }
}
