/*
 * Tests the replay collection grid that StartActivity opens for a replayCategory extra, fed page
 * by page from the stub server. open builds the activity with view counts off and returns the
 * grid. titles reads the adapter's items rather than the cells, because only laid-out rows have
 * cells. scrollToEnd scrolls far down and waits for the adapter to reach a given count. The cases
 * cover the first page, an empty category, appending pages until none is left, and the offline
 * dialog's retry.
 */
package com.qualaro.robin.kotlin.blynk.blynkliveVideo.blynkReplayLiveVideo.fragment

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qualaro.robin.StubServerTest
import com.qualaro.robin.activity.StartActivity
import com.qualaro.robin.awaitDialogMessage
import com.qualaro.robin.clickDialogButton
import com.qualaro.robin.latestDialog
import com.qualaro.robin.waitFor
import com.shopwhitetree.R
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
class BlynkReplayCollectionFragmentTest : StubServerTest() {
    private fun open(category: String = "summer"): RecyclerView {
        val intent = Intent(RuntimeEnvironment.getApplication(), StartActivity::class.java)
            .putExtra("replayCategory", category).putExtra("isViewsCountEnabled", false)
        return Robolectric.buildActivity(StartActivity::class.java, intent).setup().get().findViewById(R.id.recycler_collections)
    }

    private fun titles(grid: RecyclerView): List<String> {
        val adapter = grid.adapter as com.qualaro.robin.kotlin.ui.live.replay.adapter.ReplayCollectionAdapter
        return adapter.items.map { it.title!! }
    }

    private fun scrollToEnd(grid: RecyclerView, count: Int) {
        // A large offset reaches the bottom whatever the cell height, and reaching the bottom is
        // what loads the next page.
        grid.scrollBy(0, 100000)
        waitFor(100) { grid.adapter!!.itemCount == count }
    }

    @Test
    fun theFirstPageFillsTheGridOfTheCategory() {
        val grid = open()
        // The first page holds 4 replays, so the grid has 4 cells once it loads.
        waitFor(100) { grid.childCount == 4 }
        val cell = grid.getChildAt(0)
        assertEquals("Linen Week", cell.findViewById<TextView>(R.id.replay_title).text)
        // The views label is hidden because open passes isViewsCountEnabled false.
        assertTrue(!cell.findViewById<View>(R.id.replay_views).isShown)
        assertTrue(!grid.rootView.findViewById<View>(R.id.shimmer_layout).isShown)
    }

    @Test
    fun anEmptyCategoryEndsTheShimmerWithoutAnAlert() {
        val grid = open("autumn")
        // Even with no replays the shimmer must end, and no dialog may show.
        waitFor(100) { !grid.rootView.findViewById<View>(R.id.shimmer_layout).isShown }
        assertNull(latestDialog())
    }

    @Test
    fun scrollingToTheEndAppendsTheNextPagesThenAlertsWhenNoneIsLeft() {
        val grid = open()
        waitFor(100) { grid.adapter!!.itemCount == 4 }
        val first = titles(grid)
        // Down then slightly up leaves the grid just short of its end, so scrollToEnd makes a
        // fresh scroll to the bottom.
        grid.scrollBy(0, 100000)
        grid.scrollBy(0, -10)
        // Pages append: 4 become 8, the first four titles keep their place and all 8 differ.
        scrollToEnd(grid, 8)
        assertEquals(first, titles(grid).take(4))
        assertEquals(8, titles(grid).distinct().size)
        // The next page brings only 2 more, to 10. A short page by itself raises no alert.
        scrollToEnd(grid, 10)
        assertNull(latestDialog())
        // Leaving the end and coming back asks for one more page. None is left, so the alert shows
        // and the count stays at 10.
        grid.scrollBy(0, -100000)
        grid.scrollBy(0, 100000)
        assertEquals("No more videos to show", awaitDialogMessage())
        assertEquals(10, grid.adapter!!.itemCount)
    }

    @Test
    fun offlineTheNoInternetDialogRetriesTheSamePage() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        // With no active network the fragment shows the no-internet dialog instead of loading. The
        // original info is kept for restoring.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val grid = open()
        assertEquals("Check your connection and try again.", awaitDialogMessage())
        assertTrue(!grid.rootView.findViewById<View>(R.id.shimmer_layout).isShown)
        // The network comes back before OK, so the retry loads the first page again, 4 items.
        shadowOf(connectivity).setActiveNetworkInfo(network)
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        waitFor(100) { grid.adapter!!.itemCount == 4 }
    }
}
