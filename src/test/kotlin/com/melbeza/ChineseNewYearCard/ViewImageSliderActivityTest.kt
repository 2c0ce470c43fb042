/*
 * Robolectric tests of ViewImageSliderActivity, the pager over Constants.curImageArray, opened at
 * Constants' current position as the card lists open it. Before each test the local card server
 * starts and curImageArray is reset to the three sample cards, because that list is shared static
 * state that other tests change. After each test the server, Glide and FileProvider's path cache
 * are torn down. The tests read the shown card through the activity's static image and cid, and
 * they drive sharing by hand through the permission dialog and onRequestPermissionsResult.
 */
package com.melbeza.ChineseNewYearCard

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.provider.Settings
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.ads.AdView
import com.google.android.material.button.MaterialButton
import com.melbeza.ChineseNewYearCard.model.DBModel
import com.melbeza.ChineseNewYearCard.utils.AdsSize
import com.melbeza.ChineseNewYearCard.utils.Constants
import com.melbeza.ChineseNewYearCard.utils.DBHelper
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ViewImageSliderActivityTest {
    private lateinit var server: HttpServer

    @Before
    fun setUp() {
        server = serveCards()
        Constants.curImageArray.clear()
        Constants.curImageArray.addAll(sampleCards())
    }

    @After
    fun tearDown() {
        tearDownApp(server)
    }

    // As the lists open it
    private fun openAt(position: Int): ActivityController<ViewImageSliderActivity> {
        // The slider takes its start page from this shared position, so the position must be set
        // before the activity is built.
        Constants.setCurPos(position)
        val controller = Robolectric.buildActivity(ViewImageSliderActivity::class.java).setup()
        // Idling runs the work the activity posted while starting, so callers see its settled
        // state.
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    private fun favButton(activity: ViewImageSliderActivity) = activity.findViewById<MaterialButton>(R.id.btnFav)

    /**
     * Walks the share flow: the button opens a dialog whose message starts with permission_need,
     * and its right button must request READ_MEDIA_IMAGES alone. Robolectric does not answer a
     * permission request by itself, so the answer is delivered by calling
     * onRequestPermissionsResult directly with request code 124.
     */
    private fun clickShareAndAccept(activity: ViewImageSliderActivity, result: Int) {
        activity.findViewById<MaterialButton>(R.id.btnShare).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<TextView>(R.id.message).text.startsWith(activity.getString(R.string.permission_need)))
        dialog.findViewById<MaterialButton>(R.id.button_right).performClick()
        val permissions = shadowOf(activity).lastRequestedPermission.requestedPermissions
        assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES), permissions.toList())
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting in the shadow application as well makes a later permission check agree with
            // the granted result, while a denial leaves the permission missing.
            shadowOf(activity.application).grantPermissions(*permissions)
        }
        activity.onRequestPermissionsResult(124, permissions, intArrayOf(result))
    }

    @Test
    fun swipingShowsEachCardWithItsFavoriteState() {
        // Only card1 is a favorite, so the button must read fav_hover on page 0 and fav_normal
        // once the pager is on card3.
        DBHelper(RuntimeEnvironment.getApplication()).addFav(sampleCards()[0])
        val activity = openAt(0).get()
        assertEquals("card1.png", ViewImageSliderActivity.image)
        assertEquals(activity.getString(R.string.fav_hover), favButton(activity).text)

        val pager = activity.findViewById<ViewPager2>(R.id.viewPager2)
        // Jumping straight from page 0 to page 2 must still update the static image and cid to
        // page 2's card, card3.png in catalog 2.
        pager.currentItem = 2
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("card3.png", ViewImageSliderActivity.image)
        assertEquals("2", ViewImageSliderActivity.cid)
        assertEquals(activity.getString(R.string.fav_normal), favButton(activity).text)
        // ViewPager2 keeps its pages in an inner RecyclerView at child 0, and each page's item
        // view is the ImageView itself, whose picture Glide must load from the server.
        val page = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(2)!!.itemView as ImageView
        idleUntil { page.drawable is BitmapDrawable }
    }

    @Test
    fun favoriteButtonAddsAndRemovesTheShownCard() {
        val activity = openAt(1).get()
        assertEquals("card2.png", ViewImageSliderActivity.image)
        val dbHelper = DBHelper(activity)

        // Two clicks toggle the card: the first writes card2 to the favorites, sets fav_hover and
        // shows add_to_fav, and the second reverses all three.
        favButton(activity).performClick()
        assertTrue(dbHelper.Exists("card2.png"))
        assertEquals(activity.getString(R.string.fav_hover), favButton(activity).text)
        assertEquals(activity.getString(R.string.add_to_fav), snackbarText(activity))

        favButton(activity).performClick()
        assertFalse(dbHelper.Exists("card2.png"))
        assertEquals(activity.getString(R.string.fav_normal), favButton(activity).text)
        assertEquals(activity.getString(R.string.remove_from_fav), snackbarText(activity))
    }

    @Test
    fun shareAsksForThePermissionThenSharesTheDownloadedCard() {
        val activity = openAt(2).get()
        clickShareAndAccept(activity, PackageManager.PERMISSION_GRANTED)

        // sharedIntent waits past the permission request for the chooser and checks its send
        // intent; here the subject must also be the app name.
        val share = sharedIntent(activity)
        assertEquals(activity.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun shareOfACardThatCannotBeDownloadedLeavesTheAppRunning() {
        // missing.png is not on the server, so its download gets a 404, and the test only requires
        // that this failure kills no thread.
        Constants.curImageArray[0] = DBModel(0, "missing.png", "1")
        val crashes = ArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Uncaught exceptions on any thread are collected instead of ending the run, and the
        // previous handler comes back in finally so that later tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            val activity = openAt(0).get()
            // Threads alive before the click are recorded, so that only the default-named Thread-N
            // threads the share starts are joined below, for up to 10 s each, before the looper
            // runs what they posted.
            val before = Thread.getAllStackTraces().keys
            clickShareAndAccept(activity, PackageManager.PERMISSION_GRANTED)
            (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Thread-") }.forEach { it.join(10000) }
            shadowOf(Looper.getMainLooper()).idle()
            // An empty list means that neither the download thread nor anything it posted threw.
            assertEquals(listOf<Throwable>(), crashes)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun refusedPermissionLeadsToTheAppSettings() {
        val activity = openAt(0).get()
        clickShareAndAccept(activity, PackageManager.PERMISSION_DENIED)

        // After a denial a second dialog shows dialog_permission_message_image, and its right
        // button must open this app's details page in the system settings.
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.dialog_permission_message_image), dialog.findViewById<TextView>(R.id.message).text)
        dialog.findViewById<MaterialButton>(R.id.button_right).performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The data URI is package: followed by the application id, so it names this app's own
        // settings page.
        assertEquals("package:com.melbeza.ChineseNewYearCard", settings.data.toString())
    }

    @Test
    fun closeLeavesTheSliderWhileBackAloneDoesNot() {
        val activity = openAt(0).get()
        // onBackPressed is called directly, and the activity must stay unfinished; only btnClose
        // ends it.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)

        activity.findViewById<MaterialButton>(R.id.btnClose).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bannerTakesTheAdaptiveSizeAndFollowsTheActivity() {
        val controller = openAt(0)
        val activity = controller.get()
        val container = activity.findViewById<FrameLayout>(R.id.adViewContainer)
        // The activity must add its banner as the container's first child during start-up.
        val adView = container.getChildAt(0) as AdView
        assertEquals(activity.getString(R.string.admob_banner), adView.adUnitId)
        // Only the width is compared. The expected width is the container's laid-out width, or the
        // screen width while that is still 0, divided by density, so 1080 px at density 2.625
        // gives 411 dp.
        assertEquals(AdsSize.getAdSize(activity, container).width, adView.getAdSize()!!.width)

        // The banner must follow the activity: paused on pause, running again on resume, and
        // destroyed once the activity is destroyed.
        controller.pause()
        assertTrue(adView.isPaused)
        controller.resume()
        assertFalse(adView.isPaused)
        controller.pause().stop().destroy()
        assertTrue(adView.isDestroyed)
    }
}
