/*
 * Robolectric tests of ViewActivity, the screen for one card, opened with the card's image name
 * and catalog as extras. The local card server starts before each test, and after it the server,
 * Glide and FileProvider's path cache are torn down, so every test loads card3.png over HTTP
 * afresh. The sharing tests click a share button and read the chooser that the activity starts,
 * whose inner ACTION_SEND intent has to carry the saved picture and the app's text.
 */
package com.melbeza.ChineseNewYearCard

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.melbeza.ChineseNewYearCard.utils.DBHelper
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewActivityTest {
    private lateinit var server: HttpServer

    @Before
    fun setUp() {
        server = serveCards()
    }

    @After
    fun tearDown() {
        tearDownApp(server)
    }

    // As Android starts it
    private fun start(): ViewActivity {
        // card3.png in catalog 2 is one of the sample cards the local server offers, so the
        // picture can actually load.
        val intent = Intent(RuntimeEnvironment.getApplication(), ViewActivity::class.java)
            .putExtra("image", "card3.png")
            .putExtra("catalog", "2")
        // setup() runs create, start, resume and visible, so the activity's views and menu exist
        // on return.
        return Robolectric.buildActivity(ViewActivity::class.java, intent).setup().get()
    }

    private fun savedCardShare(activity: ViewActivity): Intent {
        // Beyond the chooser checks in sharedIntent, the share text must be the app name followed
        // by download_free, and the external Pictures folder must hold exactly one file, the card
        // saved for this share.
        val share = sharedIntent(activity)
        assertEquals(activity.getString(R.string.app_name) + activity.getString(R.string.download_free), share.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(1, activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.list()!!.size)
        return share
    }

    @Test
    fun showsTheCardUnderItsToolbar() {
        val activity = start()
        assertEquals(activity.getString(R.string.toolbar_title), activity.findViewById<TextView>(R.id.toolbar_title).text)
        val thumb = activity.findViewById<ImageView>(R.id.thumb)
        // Waits until Glide has fetched the card and set a BitmapDrawable, for at most 1000 looper
        // rounds of about 10 ms each.
        idleUntil { thumb.drawable is BitmapDrawable }

        // android.R.id.home is the toolbar's up arrow, and clicking it must finish the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sharesToAnInstalledApp() {
        // Registering a package under this name makes the package manager count it as installed,
        // so share_line goes on to share, and the intent must be aimed at that package.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
            packageName = "jp.naver.line.android"
            applicationInfo = ApplicationInfo().apply { packageName = "jp.naver.line.android" }
        })
        val activity = start()
        activity.findViewById<ImageButton>(R.id.share_line).performClick()
        assertEquals("jp.naver.line.android", savedCardShare(activity).`package`)
    }

    @Test
    fun shareMoreLeavesTheAppToTheUser() {
        val activity = start()
        activity.findViewById<ImageButton>(R.id.share_more).performClick()
        // share_more gives an intent with no package, which leaves the choice of app to the
        // chooser.
        assertNull(savedCardShare(activity).`package`)
    }

    @Test
    fun missingAppIsReported() {
        val activity = start()
        // The app behind share_facebook is not installed here, so the click must only show that
        // Snackbar text and start no activity.
        activity.findViewById<ImageButton>(R.id.share_facebook).performClick()
        assertEquals("Facebook ไม่ได้ติดตั้ง", snackbarText(activity))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun favoritesMenuAddsAndRemovesTheCard() {
        val activity = start()
        // The menu is fetched once and queried again after each click, so each check sees
        // whichever of action_add and action_remove the activity has put in it at that moment.
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        val dbHelper = DBHelper(activity)
        assertNotNull(menu.findItem(R.id.action_add))

        shadowOf(activity).clickMenuItem(R.id.action_add)
        // A DBHelper on the same activity reads the favorite row that the menu click wrote, looked
        // up by image name.
        assertTrue(dbHelper.Exists("card3.png"))
        assertNotNull(menu.findItem(R.id.action_remove))
        assertEquals(activity.getString(R.string.add_to_fav), snackbarText(activity))

        shadowOf(activity).clickMenuItem(R.id.action_remove)
        assertFalse(dbHelper.Exists("card3.png"))
        assertNotNull(menu.findItem(R.id.action_add))
        assertEquals(activity.getString(R.string.remove_from_fav), snackbarText(activity))
    }
}
