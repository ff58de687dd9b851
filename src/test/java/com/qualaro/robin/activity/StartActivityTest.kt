/*
 * Checks that the launcher, started with no extras, shows the reservation shimmer at once and
 * hides it after the reservation tabs are built from the stub server's data.
 */
package com.qualaro.robin.activity

import android.view.View
import com.google.android.material.tabs.TabLayout
import com.qualaro.robin.StubServerTest
import com.qualaro.robin.waitFor
import com.shopwhitetree.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartActivityTest : StubServerTest() {
    @Test
    fun launcherShowsTheShimmerThenTheReservationTabs() {
        val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        val shimmer = activity.findViewById<View>(R.id.shimmerReservation)
        assertTrue(shimmer.isShown)
        val tabs = activity.findViewById<TabLayout>(R.id.tabReservation)
        // The tabs appear only after loading, so the clock advances 100 ms a round until there are
        // 3.
        waitFor(100) { tabs.tabCount == 3 }
        assertFalse(shimmer.isShown)
    }
}
