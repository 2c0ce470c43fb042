/*
 * Shows the images of Constants.curImageArray in a swipeable ViewPager2, starting at
 * Constants.getCurPos(), and keeps the selected image and its catalog id in the companion fields
 * image and cid. Those two fields drive the favourite toggle in DBHelper and the share path.
 * Sharing runs through checkPermission, an optional explanation dialog, onRequestPermissionsResult
 * and nextAfterPermission; shareImageGif then downloads the file through Glide on a worker thread
 * and opens a share chooser on the main thread. Closing runs through closeBtn, which shows a
 * loaded interstitial first, because onBackPressed ignores back until isCanBack is set. A banner
 * AdView follows the activity's pause, resume and destroy calls.
 */
package com.melbeza.ChineseNewYearCard

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.melbeza.ChineseNewYearCard.databinding.ActivityImgviewSliderBinding
import com.melbeza.ChineseNewYearCard.model.DBModel
import com.melbeza.ChineseNewYearCard.utils.AdsSize
import com.melbeza.ChineseNewYearCard.utils.Constants
import com.melbeza.ChineseNewYearCard.utils.DBHelper
import java.util.concurrent.ExecutionException
import kotlin.math.abs

class ViewImageSliderActivity : AppCompatActivity() {
    private lateinit var binding: ActivityImgviewSliderBinding
    private lateinit var adView: AdView
    private lateinit var adViewContainer: FrameLayout
    /**
     * Null until the load callback delivers an ad, and set back to null once it has been shown;
     * loadInterstitialAd skips loading while it holds an ad.
     */
    var interstitialAd: InterstitialAd? = null
    /**
     * Gate read by onBackPressed; only closeBtn sets it to true, so back does nothing until the
     * close path has run.
     */
    var isCanBack = false

    /**
     * Index of the page last reported by onPageSelected.
     */
    private var posImageSelect = 0
    /**
     * Pending action for nextAfterPermission; 1 means share, and it is not reset after sharing.
     */
    private var selectBtn = 0

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the request made from the
     * permission dialog.
     */
    private val REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124
    val dbHelper = DBHelper(this)

    /**
     * Static state shared by every instance. Both lateinit fields are assigned only in
     * onPageSelected, so reading them before any page is selected throws
     * UninitializedPropertyAccessException.
     */
    companion object {
        lateinit var image: String
        lateinit var cid: String
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityImgviewSliderBinding.inflate(layoutInflater)
        setContentView(binding.root)

        //ViewPage
        setUpViewPage()

        // Records share as the pending action before checkPermission, because nextAfterPermission
        // acts only when selectBtn is 1.
        binding.btnShare.setOnClickListener {
            selectBtn = 1
            checkPermission()
        }

        binding.btnClose.setOnClickListener {
            closeBtn()
        }

        // Toggles the favourite keyed by the current image name, then calls checkFav so the
        // button's icon and label match the database again.
        binding.btnFav.setOnClickListener {
            if (dbHelper.Exists(image)) {
                dbHelper.removeFav(image)
                checkFav()
                Snackbar.make(binding.rootView, getString(R.string.remove_from_fav), Snackbar.LENGTH_SHORT).show()
            } else {
                // A favourite row stores the image name together with the catalog id of the page
                // it came from.
                val models = DBModel()
                models.image = image
                models.catalog = cid
                dbHelper.addFav(models)
                checkFav()
                Snackbar.make(binding.rootView, getString(R.string.add_to_fav), Snackbar.LENGTH_SHORT).show()
            }
        }

        adViewContainer = findViewById(R.id.adViewContainer)
        //Admob
        adView = AdView(this)
        adViewContainer.addView(adView)
        adView.adUnitId = getString(R.string.admob_banner)
        // The banner size is computed from the container view by AdsSize.
        adView.setAdSize(AdsSize.getAdSize(this, adViewContainer))
        val adRequest = AdRequest.Builder()
            .build()
        adView.loadAd(adRequest)
        // Starts loading the interstitial early so closeBtn can usually show it.
        loadInterstitialAd()
    }

    /**
     * When an interstitial is loaded, shows it and leaves the screen once it has been shown or has
     * failed to show; dismissal itself does nothing. Without an ad, it unlocks back and leaves at
     * once.
     */
    private fun closeBtn() {
        if (interstitialAd != null) {
            interstitialAd!!.show(this)
            interstitialAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    isCanBack = true
                    onBackPressed()
                }
                override fun onAdShowedFullScreenContent() {
                    // Drops the shown ad so the same instance is never shown again.
                    interstitialAd = null
                    isCanBack = true
                    onBackPressed()
                }
                override fun onAdDismissedFullScreenContent() {
                }
            }
        } else {
            isCanBack = true
            onBackPressed()
        }
    }

    private fun setUpViewPage() {
        val adapterViewPager2 = ViewPager2Adapter(this)
        binding.viewPager2.adapter = adapterViewPager2
        binding.viewPager2.offscreenPageLimit = 1

        val nextItemVisiblePx = resources.getDimension(R.dimen.viewpager_next_item_visible)
        val currentItemHorizontalMarginPx =
            resources.getDimension(R.dimen.viewpager_current_item_horizontal_margin)
        // Shift applied per unit of page offset. For example, with 20 px of next item visible and
        // a 16 px margin, pageTranslationX is 36: the page at position 1 moves −36 px with scaleY
        // 0.75, the current page (position 0) is unchanged, and position −1 moves +36 px with
        // scaleY 0.75.
        val pageTranslationX = nextItemVisiblePx + currentItemHorizontalMarginPx
        val pageTransformer = ViewPager2.PageTransformer { page: View, position: Float ->
            page.translationX = -pageTranslationX * position
            page.scaleY = 1 - (0.25f * abs(position))
        }
        binding.viewPager2.setPageTransformer(pageTransformer)

        val itemDecoration = HorizontalMarginItemDecoration(
            this,
            R.dimen.viewpager_current_item_horizontal_margin
        )
        binding.viewPager2.addItemDecoration(itemDecoration)

        // Updates the shared image and cid on every page change. It indexes curImageArray by page
        // position, so the adapter's page count must not exceed that array's size.
        binding.viewPager2.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                posImageSelect = position
                // String templates turn a null image or catalog into the text "null" instead of
                // failing.
                image = "${Constants.curImageArray[position].image}"
                cid = "${Constants.curImageArray[position].catalog}"
                checkFav()
            }
        })

        // Registering the callback first lets the jump to the starting page update image, cid and
        // the favourite button.
        binding.viewPager2.setCurrentItem(Constants.getCurPos(), true)
    }

    /**
     * Chooses the hover or the normal icon and label from whether the current image is already
     * stored as a favourite.
     */
    @SuppressLint("SetTextI18n")
    private fun checkFav() {
        if (dbHelper.Exists(image)) {
            binding.btnFav.icon = ContextCompat.getDrawable(this, R.drawable.ic_fav_hover)
            binding.btnFav.text = getString(R.string.fav_hover)
        } else {
            binding.btnFav.icon = ContextCompat.getDrawable(this, R.drawable.ic_fav_normal)
            binding.btnFav.text = getString(R.string.fav_normal)
        }
    }

    //load interstitial_admob
    private fun loadInterstitialAd() {
        if (interstitialAd != null)
            return
        val interstitialAdLoad = AdRequest.Builder().build()
        InterstitialAd.load(this, getString(R.string.admob_interstitial),interstitialAdLoad, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.d("admob_conf", adError.message)
                interstitialAd = null
            }
            override fun onAdLoaded(ad: InterstitialAd) {
                Log.d("admob_conf", "Ad was loaded.")
                interstitialAd = ad
            }
        })
    }

    /**
     * listPermissionCheck collects the permission constants not yet granted, and
     * listPermissionNeed their readable names in the same order. Below API level 33 it checks
     * write and read external storage; from 33 it checks READ_MEDIA_IMAGES only.
     */
    private fun checkPermission() {
        //request permission
        val listPermissionCheck: MutableList<String> = ArrayList()
        val listPermissionNeed: MutableList<String> = ArrayList()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) { //Android 12
            if (addPermission(
                    listPermissionCheck,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                listPermissionNeed.add(getString(R.string.permission_writeexternal))
            }
            if (addPermission(
                    listPermissionCheck,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            ) {
                listPermissionNeed.add(getString(R.string.permission_readexternal))
            }
        } else {
            if (addPermission(listPermissionCheck, Manifest.permission.READ_MEDIA_IMAGES)) {
                listPermissionNeed.add(getString(R.string.permission_readexternal))
            }
        }
        val permsNeed = StringBuilder()
        // Both lists always grow together, so the inner check repeats the outer one; when nothing
        // is missing, sharing proceeds directly.
        if (listPermissionCheck.size > 0) {
            if (listPermissionNeed.size > 0) {
                permsNeed.append(getString(R.string.permission_need))
                permsNeed.append(listPermissionNeed[0])
                // Builds the message as the prefix, then the first name, then each further name
                // followed by a space. For the names A and B the result is prefix + "A" + "B ".
                for (i in 1 until listPermissionNeed.size) permsNeed.append("" + listPermissionNeed[i] + " ")
                //show dialog permission
                val dialogPermission = Dialog(this)
                dialogPermission.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialogPermission.setContentView(R.layout.dialog_permission)
                dialogPermission.setCancelable(true)
                val window = dialogPermission.window
                window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                val tvMessage = dialogPermission.findViewById<TextView>(R.id.message)
                tvMessage.text = permsNeed
                val btnClose = dialogPermission.findViewById<MaterialButton>(R.id.button_left)
                btnClose.text = getString(R.string.cancel)
                btnClose.setOnClickListener { dialogPermission.dismiss() }
                val btnNextProgress = dialogPermission.findViewById<MaterialButton>(R.id.button_right)
                btnNextProgress.text = getString(R.string.next_progress)
                // The outcome arrives in onRequestPermissionsResult, which decides between sharing
                // and the settings dialog.
                btnNextProgress.setOnClickListener {
                    requestPermissions(
                        listPermissionCheck.toTypedArray(),
                        REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS
                    )
                    dialogPermission.dismiss()
                }
                dialogPermission.setCanceledOnTouchOutside(false)
                // Overrides the earlier setCancelable(true), so only the two buttons close this
                // dialog.
                dialogPermission.setCancelable(false)
                dialogPermission.show()
            } else {
                nextAfterPermission()
            }
        } else {
            nextAfterPermission()
        }
    }

    private fun nextAfterPermission(){
        if (selectBtn == 1){
            val path = Constants.CATALOG + cid + "/" + image
            shareImageMore(path)
        }
    }

    /**
     * Adds the permission to the list and returns true only when it is not currently granted.
     */
    private fun addPermission(
        permissionsList: MutableList<String>,
        permission: String
    ): Boolean {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission)
            return true
        }
        return false
    }

    @SuppressLint("MissingSuperCall")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS -> {
                // Results are keyed by permission name, so a permission missing from the answer
                // reads as null and counts as denied.
                val perms: MutableMap<String, Int> = HashMap()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    perms[Manifest.permission.POST_NOTIFICATIONS] =
                        PackageManager.PERMISSION_GRANTED
                }
                // Answers from the request overwrite any pre-filled entry.
                for (i in permissions.indices) perms[permissions[i]] = grantResults[i]
                val listCheck = ArrayList<Boolean>()
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) { //Android 12
                    val checkPerWRITE = perms[Manifest.permission.WRITE_EXTERNAL_STORAGE]
                    listCheck.add(checkPerWRITE != null && checkPerWRITE == PackageManager.PERMISSION_GRANTED)
                    val checkPerREAD = perms[Manifest.permission.READ_EXTERNAL_STORAGE]
                    listCheck.add(checkPerREAD != null && checkPerREAD == PackageManager.PERMISSION_GRANTED)
                } else {
                    val checkPerREAD = perms[Manifest.permission.READ_MEDIA_IMAGES]
                    listCheck.add(checkPerREAD != null && checkPerREAD == PackageManager.PERMISSION_GRANTED)
                }
                // Any denied permission leads to the settings dialog. For example, below API 33
                // with write granted and read denied, listCheck is [true, false].
                if (listCheck.contains(false)) {
                    showDialogAppPermissionSetting()
                } else {
                    nextAfterPermission()
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Explains that the permission must be granted by hand, with an animation loaded by Glide from
     * a raw resource. The right-hand button opens this app's details page in system settings
     * through a package: URI. Nothing rechecks permissions on return, so the user has to tap share
     * again.
     */
    private fun showDialogAppPermissionSetting() {
        val dialogPermission = Dialog(this)
        dialogPermission.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogPermission.setContentView(R.layout.dialog_permission)
        dialogPermission.setCancelable(false)
        val window = dialogPermission.window
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val imagePermision = dialogPermission.findViewById<ImageView>(R.id.imagepermision)
        Glide.with(this)
            .load(R.raw.permisstion_setting)
            .into(imagePermision)
        val tvMessage = dialogPermission.findViewById<TextView>(R.id.message)
        tvMessage.text = getString(R.string.dialog_permission_message_image)
        val btnClose = dialogPermission.findViewById<MaterialButton>(R.id.button_left)
        btnClose.text = getString(R.string.cancel)
        btnClose.setOnClickListener { dialogPermission.dismiss() }
        val btnNextProgress = dialogPermission.findViewById<MaterialButton>(R.id.button_right)
        btnNextProgress.text = getString(R.string.next_progress)
        btnNextProgress.setOnClickListener {
            dialogPermission.dismiss()
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.Builder().scheme("package").opaquePart(packageName).build()
            )
            startActivity(intent)
        }
        dialogPermission.show()
    }

    /**
     * Passes an empty package name, which leaves the chooser open to every app that accepts the
     * intent.
     */
    private fun shareImageMore(path: String) {
        shareImageGif(path, "")
    }

    /**
     * Glide's blocking get() cannot run on the main thread, so the download happens on a new
     * Thread and only the URI and intent work moves back to the UI thread. An ExecutionException
     * ends the thread with no share and no message.
     */
    private fun shareImageGif(urlImage: String,packagename: String) {
        Thread {
            val file = try {
                Glide.with(this)
                    .downloadOnly()
                    .load(urlImage)
                    .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    .get()
            } catch (e: ExecutionException) {
                return@Thread
            }
            this@ViewImageSliderActivity.runOnUiThread {
                // The authority must match a FileProvider declared by the app, and the downloaded
                // file must lie inside that provider's configured paths, or getUriForFile throws.
                val rsuri : Uri = FileProvider.getUriForFile(this,"com.melbeza.ChineseNewYearCard.provider",file)
                share(rsuri,packagename)
            }
        }.start()
    }

    /**
     * Sends the image URI with the app name as subject and text. A non-empty packagename limits
     * the intent to that app, and the chooser is always shown.
     */
    private fun share(result: Uri, packagename: String) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "image/*"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name))
        shareIntent.putExtra(Intent.EXTRA_STREAM, result)
        if (packagename != "") {
            shareIntent.setPackage(packagename)
        }
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)))
    }

    /**
     * Swallows back until isCanBack is true, then hands it to the dispatcher so normal back
     * handling finishes the activity.
     */
    override fun onBackPressed() {
        if (isCanBack) {
            onBackPressedDispatcher.onBackPressed()
        }
    }

    /**
     * Pauses the banner before the activity pauses and resumes it after, mirroring the lifecycle
     * order.
     */
    override fun onPause() {
        adView.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        adView.resume()
    }

    override fun onDestroy() {
        // Releases the banner before the activity is torn down.
        adView.destroy()
        super.onDestroy()
    }
}
