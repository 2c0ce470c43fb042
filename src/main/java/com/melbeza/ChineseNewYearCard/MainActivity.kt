/*
 * Hosts the two card lists under a tab bar: selecting tab 0 puts a new LatestFragment into the
 * container and any other tab a new FavoriteFragment, each replacing whatever was shown. On a
 * fresh start the latest list appears at once, while after a recreation the fragment manager
 * restores the fragment it held. Creation also starts loading one interstitial ad, whose result
 * lands in the companion field.
 */
package com.melbeza.ChineseNewYearCard

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.tabs.TabLayout
import com.melbeza.ChineseNewYearCard.fragment.FavoriteFragment
import com.melbeza.ChineseNewYearCard.fragment.LatestFragment

class MainActivity : AppCompatActivity() {
    var TAG: String = "AdmobInterstitial"

    companion object {
        /**
         * Lives in the companion, so it outlives any one instance of the activity; null until a
         * load succeeds, and set back to null when a load fails.
         */
        var mInterstitialAd: InterstitialAd? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                showFragment(if (tab.position == 0) LatestFragment() else FavoriteFragment())
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })
        if (savedInstanceState == null) {
            showFragment(LatestFragment())
        }

        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(this, getString(R.string.admob_interstitial), adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.d(TAG, adError.message)
                mInterstitialAd = null
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                Log.d(TAG, "Ad was loaded.")
                mInterstitialAd = interstitialAd
            }
        })
    }

    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }
}
