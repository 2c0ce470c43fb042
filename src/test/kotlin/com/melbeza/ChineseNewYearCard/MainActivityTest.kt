/*
 * Checks that MainActivity opens on the latest list and that Constants builds its server addresses
 * from the card.server system property.
 */
package com.melbeza.ChineseNewYearCard

import com.melbeza.ChineseNewYearCard.fragment.LatestFragment
import com.melbeza.ChineseNewYearCard.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsWithLatestFragment() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is LatestFragment)
    }

    @Test
    fun addressesComeFromKeysLibrary() {
        val address = System.getProperty("card.server")
        // For a property value A, ROOT must equal A/api.php and CATALOG A/categories/, the folder
        // the card pictures are fetched under.
        assertEquals("$address/api.php", Constants.ROOT)
        assertEquals("$address/categories/", Constants.CATALOG)
    }
}
