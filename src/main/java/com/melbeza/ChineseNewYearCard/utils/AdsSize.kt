package com.melbeza.ChineseNewYearCard.utils

import android.app.Activity
import android.view.View
import com.google.android.gms.ads.AdSize

object AdsSize {
    // The adaptive banner size for the container's width (the screen's width before it is laid out)
    fun getAdSize(activity: Activity, container: View): AdSize {
        val displayMetrics = activity.resources.displayMetrics
        var adWidthPixels = container.width.toFloat()
        if (adWidthPixels == 0f) {
            adWidthPixels = displayMetrics.widthPixels.toFloat()
        }
        // The SDK takes dp. For example, 1080 px at density 2.75 gives 392 dp, with the fraction
        // dropped.
        val adWidth = (adWidthPixels / displayMetrics.density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth)
    }
}
