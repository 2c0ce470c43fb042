package com.melbeza.ChineseNewYearCard

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.melbeza.ChineseNewYearCard.model.DBModel
import com.melbeza.ChineseNewYearCard.utils.Constants
import com.sun.net.httpserver.HttpServer
import java.net.URL
import java.nio.file.Path
import java.nio.file.Paths
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf

// The card server stand-in on the address built into the keys library
fun serveCards(folder: Path = Paths.get("stubs/cards")): HttpServer =
    CardServer.start(folder, URL(Constants.MAINCONFIG).port)

// Between tests: the server goes, and so do Glide and FileProvider's paths, which outlive a test
// while Robolectric gives each test new folders
fun tearDownApp(server: HttpServer?) {
    // stop(0) closes at once without waiting for open exchanges. The server is null when a test
    // never started one.
    server?.stop(0)
    Glide.tearDown()
    // sCache is a private static field reached by reflection. If it is renamed, getDeclaredField
    // throws NoSuchFieldException.
    val paths = FileProvider::class.java.getDeclaredField("sCache")
    paths.isAccessible = true
    (paths.get(null) as MutableMap<*, *>).clear()
}

// The cards in stubs/cards, as the app lists them
fun sampleCards() = arrayListOf(DBModel(0, "card1.png", "1"), DBModel(0, "card2.png", "1"), DBModel(0, "card3.png", "2"))

// Runs the main looper until the app's background work (network, Glide) has shown its result
fun idleUntil(done: () -> Boolean) {
    // This allows at most 1000 rounds of about 10 ms, so roughly ten seconds. Background threads
    // need real time to finish, which idling alone does not give them.
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out waiting for the app")
}

fun snackbarText(activity: AppCompatActivity): String {
    // Idling first lets a snackbar posted by the last click appear. If no snackbar is shown, the
    // view is null and reading its text throws.
    shadowOf(Looper.getMainLooper()).idle()
    return activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()
}

// The share the activity started: a chooser over ACTION_SEND of an image from the app's FileProvider.
// The permission request is a started activity too, so this waits for the chooser to come after it.
fun sharedIntent(activity: AppCompatActivity): Intent {
    idleUntil { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
    // nextStartedActivity takes the chooser off the queue, so a later call sees only what came
    // after it.
    val chooser = shadowOf(activity).nextStartedActivity
    val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(Intent.ACTION_SEND, share.action)
    assertEquals("image/*", share.type)
    // The stream is a content URI under the app's FileProvider authority, not a file path.
    assertEquals("com.melbeza.ChineseNewYearCard.provider", share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)
    return share
}
