// Stand-in for the Google Mobile Ads SDK, which is not served: only the members the app calls.
// It loads no ad: a banner stays empty and every load answers "no fill".
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

/**
 * This stub's adaptive height is always 50 whatever the width, while the SDK derives it from the
 * device and width.
 */
class AdSize(val width: Int, val height: Int) {
    companion object {
        // A banner as wide as asked, of the standard banner height
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize = AdSize(width, 50)
    }
}

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null
    private var size: AdSize? = null
    var isPaused = false
        private set
    var isDestroyed = false
        private set

    fun setAdSize(adSize: AdSize) {
        size = adSize
    }

    fun getAdSize(): AdSize? = size

    // No ad is ever filled: the banner stays empty
    fun loadAd(adRequest: AdRequest) {
    }

    fun pause() {
        isPaused = true
    }

    fun resume() {
        isPaused = false
    }

    fun destroy() {
        isDestroyed = true
    }
}

open class AdError(val code: Int, val message: String, val domain: String)

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
}
