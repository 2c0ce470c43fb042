/*
 * Lists the user's favourite images from DBHelper.favList in a two-column grid, or shows an alert
 * when there are none, and reloads that list whenever the fragment resumes. A tap goes through a
 * shared counter in Constants that decides whether MainActivity's static interstitial ad is shown
 * first. Every path ends in viewImage, which copies the list into Constants.curImageArray with the
 * tapped index and opens ViewImageSliderActivity. The ad load callbacks write the next ad back
 * into MainActivity.mInterstitialAd for later taps.
 */
package com.melbeza.ChineseNewYearCard.fragment

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.melbeza.ChineseNewYearCard.MainActivity
import com.melbeza.ChineseNewYearCard.R
import com.melbeza.ChineseNewYearCard.ViewImageSliderActivity
import com.melbeza.ChineseNewYearCard.adapter.AdapterStationItem
import com.melbeza.ChineseNewYearCard.databinding.FragmentListBinding
import com.melbeza.ChineseNewYearCard.model.DBModel
import com.melbeza.ChineseNewYearCard.utils.Constants
import com.melbeza.ChineseNewYearCard.utils.DBHelper

class FavoriteFragment : Fragment(), AdapterStationItem.OnItemClickListener {

    /**
     * This is set in onCreateView, and the other methods check it for null before touching views
     * through binding.
     */
    private var _binding: FragmentListBinding? = null
    lateinit var imageAdapter: AdapterStationItem

    private lateinit var layoutManager: GridLayoutManager
    var mHelper: DBHelper? = null
    /**
     * Holds the list last read from the database; viewImage also uses it as the slider's contents,
     * so it must match what the adapter shows.
     */
    var arrList: ArrayList<DBModel> = ArrayList()

    var adsMobTag = "AdmobInterstitial"
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (_binding != null) {
            binding.progress.visibility = View.VISIBLE
        }
        // Both onViewCreated and onResume call getDatabase, so on first show the list is read
        // twice.
        getDatabase()
    }

    /**
     * Builds a fresh helper and adapter on every call, so each reload shows the current favourites
     * rather than adding them to the earlier adapter's items.
     */
    private fun getDatabase() {
        if (_binding != null) {
            try {
                mHelper = DBHelper(requireContext())

                arrList = mHelper!!.favList()
                binding.progress.visibility = View.GONE
                if (arrList.size > 0) {
                    binding.recyclerView.visibility = View.VISIBLE
                    binding.alertLayout.visibility = View.GONE
                    Log.d("789789", "fav size : " + arrList.size)

                    imageAdapter = AdapterStationItem(requireContext(), this)
                    layoutManager = GridLayoutManager(requireContext(), 2)
                    binding.recyclerView.setHasFixedSize(true)
                    binding.recyclerView.itemAnimator = null
                    binding.recyclerView.layoutManager = layoutManager
                    binding.recyclerView.adapter = imageAdapter
                    imageAdapter.setData(arrList)

                } else {
                    binding.recyclerView.visibility = View.GONE
                    showNoFavAlert()
                }
            } catch (e: IndexOutOfBoundsException) {
                showNoFavAlert()
            }
        }
    }

    private fun showNoFavAlert() {
        if (_binding != null) {
            binding.alertImage.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_no_fav
                )
            )
            binding.alertTitle.setText(getString(R.string.not_found_fav_title))
            binding.alertMessage.setText(getString(R.string.not_found_fav_message))
            binding.alertLayout.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        getDatabase()
    }

    override fun onItemClick(dbModel: DBModel) {
        // Example: if adsShow were 3 and the counter at 1, two taps raise it to 3 and open the
        // image directly; the third tap finds the two equal and tries the ad, putting the counter
        // back to 1.
        if (Constants.adsCount == Constants.adsShow) {
            if (MainActivity.mInterstitialAd != null) {
                MainActivity.mInterstitialAd?.show(requireActivity())
                Constants.adsCount = 1
                // This callback is what opens the image after the ad; without it the tap would
                // show the ad but never reach viewImage.
                MainActivity.mInterstitialAd?.fullScreenContentCallback =
                    object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            // Once the ad is dismissed, a new interstitial is requested for the
                            // next turn, and the image opens without waiting for that load to
                            // finish.
                            var adRequest = AdRequest.Builder().build()

                            InterstitialAd.load(
                                requireContext(),
                                getString(R.string.admob_interstitial),
                                adRequest,
                                object : InterstitialAdLoadCallback() {
                                    override fun onAdFailedToLoad(adError: LoadAdError) {
                                        Log.d(adsMobTag, adError.message)
                                        MainActivity.mInterstitialAd = null
                                    }

                                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                                        Log.d(adsMobTag, "Ad was loaded.")
                                        MainActivity.mInterstitialAd = interstitialAd
                                    }
                                })
                            viewImage(dbModel)
                            Log.d(adsMobTag, "Ad was dismissed.")
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            super.onAdFailedToShowFullScreenContent(adError)
                            viewImage(dbModel)
                            Log.d(adsMobTag, "Ad failed to show.")
                        }

                        override fun onAdShowedFullScreenContent() {
                            Log.d(adsMobTag, "Ad showed fullscreen content.")
                            // Clearing the shared ad once it is shown keeps it from being shown
                            // twice; a later turn finds null unless the dismiss handler's load has
                            // finished.
                            MainActivity.mInterstitialAd = null
                        }
                    }

            } else {
                // With no ad ready the turn is still spent: the counter resets and the image opens
                // straight away.
                Constants.adsCount = 1
                viewImage(dbModel)
                Log.d("TAG", "The interstitial ad wasn't ready yet.")
            }
        } else {
            Constants.adsCount += 1
            viewImage(dbModel)
        }

    }

    fun viewImage(data: DBModel) {

        Constants.curImageArray.clear()
        Constants.curImageArray.addAll(arrList)

        // The clicked model is the same object the adapter received from arrList, so indexOf gives
        // its grid position.
        Constants.setCurPos(arrList.indexOf(data))

        val intent = Intent(requireContext(), ViewImageSliderActivity::class.java)
        startActivity(intent)
    }
}
