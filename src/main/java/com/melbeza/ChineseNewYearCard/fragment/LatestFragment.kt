/*
 * Loads the list of images for this screen and shows it as a two-column grid. When the device is
 * online, GetData fetches Constants.ROOT plus "?all" on a background thread, parses the JSON and
 * replaces the DBHelper main table with it. It then reads that table back on the main thread to
 * fill the grid, or shows one of three alerts in a shared alert layout. A click counts toward an
 * interstitial ad shared through MainActivity and Constants, then opens ViewImageSliderActivity on
 * the whole list.
 */
package com.melbeza.ChineseNewYearCard.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.AsyncTask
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
import com.melbeza.ChineseNewYearCard.utils.NetworkCheck
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

class LatestFragment : Fragment(), AdapterStationItem.OnItemClickListener {
    /**
     * Set in onCreateView and cleared in onDestroyView. The binding getter throws while it is
     * null, so code that can run after async work checks _binding first.
     */
    private var _binding: FragmentListBinding? = null
    lateinit var imageAdapter: AdapterStationItem
    private lateinit var layoutManager: GridLayoutManager
    var mHelper: DBHelper? = null
    /**
     * Holds the rows last read from the database. viewImage copies this same list to the slider
     * and looks up the clicked item in it, so it must match what the adapter shows.
     */
    var arrList: ArrayList<DBModel> = ArrayList()
    var logName: String = "itemclick"
    var TAG: String = "AdmobInterstitial"
    private val ID = -1
    private val binding get() = _binding!!
    private val LOG_TAG = "SplashActivity"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Created before GetData starts, because doInBackground and setDataToView both dereference
        // mHelper with !!.
        mHelper = DBHelper(requireContext())
        if (NetworkCheck.isConnect(requireContext())) {
            // The result code from doInBackground comes back to onPostExecute on the main thread,
            // which picks the grid or the server alert.
            GetData().execute(Constants.ROOT + "?all")
        } else {
            showNetworkError()
        }

    }

    /**
     * Each show method uses the same alert views, swapping only the drawable, title and message.
     * Each does nothing once the view has been destroyed.
     */
    private fun showNetworkError() {
        if (_binding != null) {
            binding.alertImage.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_network_error
                )
            )
            binding.alertTitle.text = getString(R.string.no_net_title)
            binding.alertMessage.text = getString(R.string.no_net_mess)
            binding.alertLayout.visibility = View.VISIBLE
        }
    }

    private fun showServerError() {
        if (_binding != null) {
            binding.alertImage.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_server_error
                )
            )
            binding.alertTitle.text = getString(R.string.can_not_connect_server_title)
            binding.alertMessage.text = getString(R.string.can_not_connect_server_message)
            binding.alertLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Used when the download succeeded but the database returned no rows.
     */
    private fun showImageError() {
        if (_binding != null) {
            binding.alertImage.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_image_error
                )
            )
            binding.alertTitle.text = getString(R.string.not_found_data_title)
            binding.alertMessage.text = getString(R.string.not_found_data_message)
            binding.alertLayout.visibility = View.VISIBLE
        }
    }

    /**
     * The grid is filled from the database, not from the parsed JSON, so it shows whatever the
     * table holds after GetData. Each call builds a new adapter.
     */
    private fun setDataToView() {
        if (_binding != null) {
            imageAdapter = AdapterStationItem(requireContext(), this)
            arrList = mHelper!!.mainList()
            if (arrList.size > 0) {
                layoutManager = GridLayoutManager(requireContext(), 2)
                binding.recyclerView.setHasFixedSize(true)
                // Turning off the item animator stops change animations when setData refreshes the
                // items.
                binding.recyclerView.itemAnimator = null
                binding.recyclerView.layoutManager = layoutManager
                binding.recyclerView.adapter = imageAdapter
                imageAdapter.setData(arrList)
            } else {
                showImageError()
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private inner class GetData : AsyncTask<String, Void, Int>() {
        override fun onPreExecute() {
            if (_binding != null) {
                binding.progress.visibility = View.VISIBLE
            }
        }

        /**
         * Returns 1 only when the server answered HTTP 200 and the body was read, and 0 for any
         * other status or any exception. A JSON error after the read still returns 1, so
         * onPostExecute then shows the grid or the image alert depending on what the table holds.
         */
        override fun doInBackground(vararg params: String): Int {
            var isSuccess = 0
            Log.d("898989", "URL : ${params[0]}")
            try {
                val url = URL(params[0])
                val connection = url.openConnection() as HttpURLConnection
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val result = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        result.append(line)
                    }
                    try {
                        // Old rows are removed before parsing starts. If the JSON then fails to
                        // parse, the table stays empty and setDataToView shows the image alert.
                        if (mHelper!!.mainList().size > 0) {
                            mHelper!!.ClearDataMain()
                        }
                        val response = JSONObject(result.toString())
                        val array = response.optJSONArray("response")
                        // The last valid index, so 0..size visits each element. For example, 3
                        // items give 0..2, and an empty array gives -1, so the loop does not run.
                        val size = array.length() - 1
                        for (i in 0..size) {
                            val objItem = array.optJSONObject(i)
                            val dbModel = DBModel()
                            // optString gives an empty string when a key is missing, so the row is
                            // still stored.
                            dbModel.image = objItem.optString("image")
                            dbModel.catalog = objItem.optString("cid")
                            if (ID == -1) {
                                mHelper?.addMain(dbModel)
                            } else {
                                dbModel.id = ID
                            }
                            Log.d(logName, "response : " + objItem.optString("image"))
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    // Reached only inside the HTTP_OK branch, after the body was fully read.
                    isSuccess = 1
                }
            } catch (ee: Exception) {
                Log.d(logName, ee.localizedMessage)
            }
            return isSuccess
        }

        override fun onPostExecute(isSuccess: Int) {
            if (_binding != null) {
                // The progress view is hidden before either outcome is shown.
                binding.progress.visibility = View.GONE
            }
            if (isSuccess == 1) {
                setDataToView()
            } else {
                showServerError()
            }
        }
    }

    /**
     * Clicks count up in the shared Constants.adsCount. For example, with adsShow 3 and the count
     * at 1, the first click sets it to 2 and the second to 3, and each opens the image. The third
     * click matches, shows the ad and resets the count to 1.
     */
    override fun onItemClick(dbModel: DBModel) {
        // The interstitial is shown once the click counter reaches adsShow, then the counter restarts
        if (Constants.adsCount == Constants.adsShow) {
            if (MainActivity.mInterstitialAd != null) {
                MainActivity.mInterstitialAd?.show(requireActivity())
                Constants.adsCount = 1
                // While the ad is on screen the image has not opened yet. It opens from
                // onAdDismissedFullScreenContent or onAdFailedToShowFullScreenContent.
                MainActivity.mInterstitialAd?.fullScreenContentCallback = object :
                    FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        val adRequest = AdRequest.Builder().build()
                        // Loads the next interstitial into the shared MainActivity field. If
                        // loading fails the field stays null, and the next click that reaches the
                        // threshold goes to the else branch and opens the image directly.
                        InterstitialAd.load(
                            requireContext(),
                            getString(R.string.admob_interstitial),
                            adRequest,
                            object : InterstitialAdLoadCallback() {
                                override fun onAdFailedToLoad(adError: LoadAdError) {
                                    Log.d(TAG, adError.message)
                                    MainActivity.mInterstitialAd = null
                                }

                                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                                    Log.d(TAG, "Ad was loaded.")
                                    MainActivity.mInterstitialAd = interstitialAd
                                }
                            })
                        viewImage(dbModel)
                        Log.d(TAG, "Ad was dismissed.")
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        // Called when fullscreen content failed to show.

                        viewImage(dbModel)
                        Log.d(TAG, "Ad failed to show.")
                    }

                    override fun onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        // Make sure to set your reference to null so you don't show it a second time.
                        Log.d(TAG, "Ad showed fullscreen content.")
                        // The shown ad is dropped from the shared field. A replacement arrives
                        // only through onAdLoaded after dismissal.
                        MainActivity.mInterstitialAd = null
                    }
                }
            } else {
                // Even with no loaded ad, the counter restarts, so the next ad is tried only after
                // another full round of clicks.
                Constants.adsCount = 1
                viewImage(dbModel)
                Log.d("TAG", "The interstitial ad wasn't ready yet.")
            }
        } else {
            Constants.adsCount = Constants.adsCount + 1
            viewImage(dbModel)
        }
        Log.d(logName, "item click :" + dbModel.image)
    }

    /**
     * Copies arrList into the shared Constants.curImageArray that the slider reads, and passes the
     * clicked item's position. indexOf uses equals and returns -1 if the item is not in arrList.
     */
    fun viewImage(data: DBModel) {
        Constants.curImageArray.clear()
        Constants.curImageArray.addAll(arrList)
        Constants.setCurPos(arrList.indexOf(data))

        startActivity(Intent(requireContext(), ViewImageSliderActivity::class.java))
    }
}
