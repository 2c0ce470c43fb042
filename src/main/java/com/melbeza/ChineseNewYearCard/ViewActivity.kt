/*
 * Shows one card image, picked by the catalog and image names passed in the launching intent, and
 * lets the user share it or mark it as a favourite. onCreate reads the two extras, loads the
 * picture with Glide from Constants.CATALOG followed by catalog/image, and wires each share
 * button. Sharing downloads the same URL again as a Bitmap, writes it as a PNG under the app's
 * external pictures folder and passes it on through a FileProvider content Uri. The options menu
 * shows either the add action or the remove action, depending on whether DBHelper finds the image
 * name. The two actions swap the inflated menu in place through the menu field that
 * onCreateOptionsMenu stores.
 */
package com.melbeza.ChineseNewYearCard

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.snackbar.Snackbar
import com.melbeza.ChineseNewYearCard.model.DBModel
import com.melbeza.ChineseNewYearCard.utils.Constants
import com.melbeza.ChineseNewYearCard.utils.DBHelper

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class ViewActivity : AppCompatActivity() {

    var mTitle: TextView? = null
    /**
     * Filled from the "image" and "catalog" extras; both stay null when the intent carries no
     * extras, yet the share handlers still build the URL from them.
     */
    private var imageStr: String? = null
    private var catalogStr: String? = null

    /**
     * Fixed at -1, so the add action always takes the insert branch.
     */
    private val ID = -1
    /**
     * Saved in onCreateOptionsMenu so the add and remove handlers can clear the menu and
     * re-inflate it; it is null until the menu has been created.
     */
    var menu : Menu? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)

        val extras = intent.extras
        if (extras != null) {
            imageStr = extras.getString("image")
            catalogStr = extras.getString("catalog")
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The default title is hidden because the text is shown in the toolbar's own toolbar_title
        // view instead.
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)

        mTitle = toolbar.findViewById(R.id.toolbar_title)
        mTitle!!.text = getString(R.string.toolbar_title)

        // The thumbnail is loaded only when both names arrived, so a missing extra leaves the
        // ImageView empty rather than requesting a broken path.
        if (imageStr != null && catalogStr != null) {
            Glide.with(this)
                .load(Constants.CATALOG + catalogStr + "/" + imageStr)
                .into(findViewById<ImageView>(R.id.thumb))
        }
        // Every targeted share button follows the same pattern: check whether the given package is
        // installed, then share straight to it, or show a short Snackbar naming the missing app.
        val fb = findViewById<ImageButton>(R.id.share_facebook)
        fb.setOnClickListener {

            val appinstall =
                appInstalledOrNot("com.facebook.katana")

            if (appinstall) {
                // Do whatever we want to do if application installed
                shareImage(
                    Constants.CATALOG + catalogStr + "/" + imageStr,
                    this, "com.facebook.katana"
                )
            } else {
                // Do whatever we want to do if application not installed
                Snackbar.make(findViewById<RelativeLayout>(R.id.rootView), "Facebook ไม่ได้ติดตั้ง", Snackbar.LENGTH_SHORT).show()

            }

        }

        val line = findViewById<ImageButton>(R.id.share_line)
        line.setOnClickListener {

            val appinstall =
                appInstalledOrNot("jp.naver.line.android")

            if (appinstall) {
                // Do whatever we want to do if application installed
                shareImage(
                    Constants.CATALOG + catalogStr + "/" + imageStr,
                    this, "jp.naver.line.android"
                )
            } else {
                // Do whatever we want to do if application not installed
                Snackbar.make(findViewById<RelativeLayout>(R.id.rootView), "LINE ไม่ได้ติดตั้ง", Snackbar.LENGTH_SHORT).show()

            }

        }

        val instagram = findViewById<ImageButton>(R.id.share_instagram)
        instagram.setOnClickListener {

            val appinstall =
                appInstalledOrNot("com.instagram.android")

            if (appinstall) {
                // Do whatever we want to do if application installed
                shareImage(
                    Constants.CATALOG + catalogStr + "/" + imageStr,
                    this, "com.instagram.android"
                )
            } else {
                // Do whatever we want to do if application not installed
                Snackbar.make(findViewById<RelativeLayout>(R.id.rootView), "Instagram ไม่ได้ติดตั้ง", Snackbar.LENGTH_SHORT).show()

            }

        }

        val whatapp = findViewById<ImageButton>(R.id.share_whatapp)
        whatapp.setOnClickListener {

            val appinstall =
                appInstalledOrNot("com.whatsapp")

            if (appinstall) {
                // Do whatever we want to do if application installed
                shareImage(
                    Constants.CATALOG + catalogStr + "/" + imageStr,
                    this, "com.whatsapp"
                )
            } else {
                // Do whatever we want to do if application not installed
                Snackbar.make(findViewById<RelativeLayout>(R.id.rootView), "Whatsapp ไม่ได้ติดตั้ง", Snackbar.LENGTH_SHORT).show()

            }

        }

        val twitter = findViewById<ImageButton>(R.id.share_twitter)
        twitter.setOnClickListener {

            val appinstall =
                appInstalledOrNot("com.twitter.android")

            if (appinstall) {
                // Do whatever we want to do if application installed
                shareImage(
                    Constants.CATALOG + catalogStr + "/" + imageStr,
                    this, "com.twitter.android"
                )
            } else {
                // Do whatever we want to do if application not installed
                Snackbar.make(findViewById<RelativeLayout>(R.id.rootView), "twitter ไม่ได้ติดตั้ง", Snackbar.LENGTH_SHORT).show()

            }

        }


        // No package is set for this button, so the system chooser offers every app that accepts
        // an image share.
        val shareMore = findViewById<ImageButton>(R.id.share_more)
        shareMore.setOnClickListener {
            shareImageMore(Constants.CATALOG + catalogStr + "/" + imageStr, this)
        }

    }


    /**
     * getApplicationInfo throws NameNotFoundException when no package has that name; that
     * exception is the only signal turned into false.
     */
    private fun appInstalledOrNot(uri: String): Boolean {
        val pm = packageManager
        var app_installed = false
        try {
            pm.getApplicationInfo(uri, 0)
            app_installed = true
        } catch (e: PackageManager.NameNotFoundException) {
            app_installed = false
        }

        return app_installed
    }


    /**
     * Glide loads the bitmap asynchronously, so the intent is built only in onResourceReady. If
     * the load fails, nothing happens and the user gets no feedback.
     */
    private fun shareImage(url: String, context: Context, packagename: String) {
        Glide.with(this)
            .asBitmap()
            .load(url)
            .into(object : CustomTarget<Bitmap>() {

                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    val share = Intent(Intent.ACTION_SEND)
                    share.type = "image/*"
                    // getLocalBitmapUri returns null when writing the file fails, and the share
                    // then goes out with no stream attached.
                    share.putExtra(Intent.EXTRA_STREAM, getLocalBitmapUri(resource, context))
                    share.putExtra(
                        Intent.EXTRA_TEXT,
                        resources.getString(R.string.app_name) + getString(R.string.download_free)
                    )
                    // Setting the package narrows the chooser to that single app's share targets.
                    share.setPackage(packagename)
                    startActivity(Intent.createChooser(share, getString(R.string.share_via)))
                }

                // Left empty because the bitmap is used only inside onResourceReady and no view
                // holds it afterwards.
                override fun onLoadCleared(placeholder: Drawable?) {

                }

            })
    }


    /**
     * Works like shareImage but without a target package; context must be non-null when the bitmap
     * arrives, because of the !! below.
     */
    fun shareImageMore(url: String, context: Context?) {
        Log.d("getimg", "URL :$url")

        Glide.with(this)
            .asBitmap()
            .load(url)
            .into(object : CustomTarget<Bitmap>() {

                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    val share = Intent(Intent.ACTION_SEND)
                    share.type = "image/*"
                    share.putExtra(Intent.EXTRA_STREAM, getLocalBitmapUri(resource, context!!))
                    share.putExtra(
                        Intent.EXTRA_TEXT,
                        resources.getString(R.string.app_name) + getString(R.string.download_free)
                    )
                    startActivity(Intent.createChooser(share, getString(R.string.share_via)))
                }

                override fun onLoadCleared(placeholder: Drawable?) {

                }

            })

    }

    /**
     * Each call writes a new file whose name contains the current millisecond time, so repeated
     * shares add files instead of overwriting one. Returns null if opening or writing the file
     * throws an IOException.
     */
    fun getLocalBitmapUri(bmp: Bitmap, context: Context): Uri? {
        var bmpUri: Uri? = null
        try {
            val file = File(
                context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "share_image_" + System.currentTimeMillis() + ".png"
            )
            val out = FileOutputStream(file)
            // PNG is lossless, so Bitmap.compress ignores the quality value of 90.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out)
            out.close()
            // The authority must match a FileProvider declared by the app, or getUriForFile throws
            // IllegalArgumentException, which this catch does not handle.
            bmpUri =
                FileProvider.getUriForFile(this, "com.melbeza.ChineseNewYearCard.provider", file)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return bmpUri
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menu = menu
        // Favourites are looked up by image name alone; when no extra was given, toString() turns
        // a null name into the string "null".
        if(DBHelper(this).Exists(imageStr.toString())){
            menuInflater.inflate(R.menu.menu_remove, menu)
        }else{
            menuInflater.inflate(R.menu.menu_add, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            // Both the add and remove branches fall through to the super call at the end instead
            // of returning true.
            R.id.action_add -> {
                val dbModel = DBModel()
                dbModel.image = imageStr
                dbModel.catalog = catalogStr

                // While ID stays -1 the else branch is never reached; the model is only inserted
                // through addFav.
                if (ID == -1) {
                    DBHelper(this).addFav(dbModel)
                    // Clearing before inflating stops both menus' items from stacking; it needs
                    // menu to be set already, which is true once the action bar has shown the
                    // item.
                    menu!!.clear()
                    menuInflater.inflate(R.menu.menu_remove, menu)
                    Snackbar.make(findViewById<RelativeLayout>(R.id.rootView), getString(R.string.add_to_fav), Snackbar.LENGTH_SHORT).show()
                } else {
                    dbModel.id = ID
                }
            }

            R.id.action_remove -> {

                // Removal is keyed by image name only, so it removes every stored row with that
                // image name whatever its catalog.
                DBHelper(this).removeFav(imageStr.toString())
                menu!!.clear()
                menuInflater.inflate(R.menu.menu_add, menu)
                Snackbar.make(findViewById<RelativeLayout>(R.id.rootView), getString(R.string.remove_from_fav), Snackbar.LENGTH_SHORT).show()

            }

            else -> {
            }
        }
        // Every item except home reaches this call, and its result is what gets returned.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}
