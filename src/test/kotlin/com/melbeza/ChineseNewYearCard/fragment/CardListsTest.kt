/*
 * Robolectric tests of the two lists in MainActivity's tabs and of DBHelper, run against the local
 * card server. The latest list fetches the server's cards, stores them as the main table and shows
 * them in a two-column grid; when it cannot, it shows an alert that names the cause. The favorite
 * list shows the favorite table and opens the slider over it. Tapping a card also advances
 * Constants.adsCount, the counter used for interstitial ads.
 */
package com.melbeza.ChineseNewYearCard.fragment

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.melbeza.ChineseNewYearCard.MainActivity
import com.melbeza.ChineseNewYearCard.R
import com.melbeza.ChineseNewYearCard.ViewImageSliderActivity
import com.melbeza.ChineseNewYearCard.idleUntil
import com.melbeza.ChineseNewYearCard.model.DBModel
import com.melbeza.ChineseNewYearCard.sampleCards
import com.melbeza.ChineseNewYearCard.serveCards
import com.melbeza.ChineseNewYearCard.tearDownApp
import com.melbeza.ChineseNewYearCard.utils.Constants
import com.melbeza.ChineseNewYearCard.utils.DBHelper
import com.sun.net.httpserver.HttpServer
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CardListsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Nullable because some tests run without a server, to see the connection failure, and
     * tearDownApp accepts null.
     */
    private var server: HttpServer? = null

    @After
    fun tearDown() {
        tearDownApp(server)
    }

    private fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun showLatestCards(): MainActivity {
        server = serveCards()
        val activity = startMain().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits until the adapter holds the three server cards and all three rows are laid out, so
        // that callers can reach every view holder.
        idleUntil { list.adapter?.itemCount == 3 && list.childCount == 3 }
        return activity
    }

    @Test
    fun latestReplacesTheListWithTheServersCards() {
        // A stale row in the main table must be gone after a load, because the list is replaced,
        // not merged.
        DBHelper(context).addMain(DBModel(0, "old.png", "9"))
        val list = showLatestCards().findViewById<RecyclerView>(R.id.recyclerView)

        assertEquals(listOf("card1.png", "card2.png", "card3.png"), DBHelper(context).mainList().map { it.image })
        assertEquals(2, (list.layoutManager as GridLayoutManager).spanCount)
        // Every row must end up with a decoded bitmap fetched from the server.
        idleUntil { (0 until list.childCount).all { (list.getChildAt(it) as ImageView).drawable is BitmapDrawable } }
    }

    @Test
    fun latestShowsAnAlertForEachFailure() {
        // Each call starts a new MainActivity and waits for the alert title to show; the three
        // calls differ only in what the network and the server give.
        fun alertTitle(): String {
            val activity = startMain().get()
            val alert = activity.findViewById<TextView>(R.id.alertTitle)
            idleUntil { alert.isShown }
            return alert.text.toString()
        }
        // No server is running yet, so the request fails to connect.
        assertEquals(context.getString(R.string.can_not_connect_server_title), alertTitle())

        // An empty folder makes the server answer with an empty response list, which the app
        // reports as no data.
        server = serveCards(Files.createTempDirectory("no-cards"))
        assertEquals(context.getString(R.string.not_found_data_title), alertTitle())

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network NetworkCheck.isConnect gives false, and the no-network alert must
        // appear even though the server is up.
        shadowOf(connectivityManager).setActiveNetworkInfo(null)
        assertEquals(context.getString(R.string.no_net_title), alertTitle())
    }

    @Test
    fun favoritesShowTheFavoriteTableAndReloadOnResume() {
        val controller = startMain()
        val activity = controller.get()
        activity.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.container) is FavoriteFragment }
        // The favorite table starts empty, so switching to tab 1 must show the not_found_fav
        // alert.
        assertEquals(context.getString(R.string.not_found_fav_title), activity.findViewById<TextView>(R.id.alertTitle).text)

        DBHelper(context).addFav(sampleCards()[2])
        // Pausing and resuming makes the fragment read the favorites again, which now hold card3.
        controller.pause().resume()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        idleUntil { list.childCount == 1 }
        assertTrue(list.isShown)

        // A tap opens the slider with curImageArray set to the favorites list rather than to the
        // latest cards.
        list.getChildAt(0).performClick()
        assertEquals(ViewImageSliderActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(listOf("card3.png"), Constants.curImageArray.map { it.image })
    }

    @Test
    fun clickOnACardOpensTheSliderAtThatCard() {
        val activity = showLatestCards()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // With the counter starting at adsShow, the next tap must wrap it to 1 and the one after
        // must raise it to 2, and each tap still starts the slider.
        Constants.adsCount = Constants.adsShow

        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(1, Constants.adsCount)
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals(2, Constants.adsCount)

        // Both taps started the slider; curImageArray must hold all three latest cards, and the
        // position must be the last one tapped, 2.
        assertEquals(ViewImageSliderActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(ViewImageSliderActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(listOf("card1.png", "card2.png", "card3.png"), Constants.curImageArray.map { it.image })
        assertEquals(2, Constants.getCurPos())
    }

    @Test
    fun databaseReadsAndRemovesOnlyTheRowsAskedFor() {
        val dbHelper = DBHelper(context)
        // On empty tables these lookups must give a model whose image is null, not null itself, or
        // the .image access would throw.
        assertNull(dbHelper.getMainLatest().image)
        assertNull(dbHelper.getMainList("1").image)

        dbHelper.addFav(DBModel(0, "1.png", "1"))
        dbHelper.addFav(DBModel(0, "11.png", "1"))
        // removeFav must match the exact image name: 1.png goes, while 11.png, which contains that
        // name, stays.
        dbHelper.removeFav("1.png")
        assertEquals(listOf("11.png"), dbHelper.favList().map { it.image })
    }
}
