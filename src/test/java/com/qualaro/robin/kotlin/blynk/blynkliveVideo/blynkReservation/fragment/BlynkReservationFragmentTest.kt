/*
 * Tests the launcher's reservation screen and its three tabs: reserved, waitlisted and expired.
 * Each is counted and filled from the stub server's reservations for the signed-in user. The
 * checks cover the rows, the remove and add-to-cart actions, and the dialogs those actions show.
 * The top-level helpers chain together: openReservationScreen waits for the tabs, reservationPage
 * moves the ViewPager2 to a tab and waits for its page to bind, and reservationRows lists that
 * page's rows. The last test builds the tab adapter alone on a plain activity, with end times set
 * relative to now, to check the countdown.
 */
package com.qualaro.robin.kotlin.blynk.blynkliveVideo.blynkReservation.fragment

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Paint
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.arch.core.internal.SafeIterableMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.config.UserSession
import com.google.android.material.tabs.TabLayout
import com.qualaro.robin.StubServerTest
import com.qualaro.robin.activity.StartActivity
import com.qualaro.robin.kotlin.blynk.blynkliveVideo.blynkAudienceView.fragment.BlynkAudienceLiveVideoFragment
import com.qualaro.robin.kotlin.blynk.reservation.adapter.BlynkReservationTabAdapter
import com.qualaro.robin.kotlin.livevideo.model.response.reservation.ReservationResponse
import com.qualaro.robin.kotlin.livevideo.viewmodel.ReservationViewModel
import com.qualaro.robin.kotlin.network.ApiClient
import com.qualaro.robin.awaitDialogMessage
import com.qualaro.robin.clickDialogButton
import com.qualaro.robin.dialogMessage
import com.qualaro.robin.latestDialog
import com.qualaro.robin.progressShowing
import com.qualaro.robin.shown
import com.qualaro.robin.signOut
import com.qualaro.robin.text
import com.qualaro.robin.waitFor
import com.shopwhitetree.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.time.Instant
import java.time.temporal.ChronoUnit

/** The launcher's reservation screen, once its tabs are built. */
fun openReservationScreen(): Activity {
    val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
    // The tabs are built only after the reservations load, so 3 tabs mark a loaded screen.
    waitFor(100) { activity.findViewById<TabLayout>(R.id.tabReservation).tabCount == 3 }
    return activity
}

fun reservationPage(activity: Activity, tab: Int): View {
    // ViewPager2's first child is its inner RecyclerView. Setting currentItem makes the page bind,
    // and the wait checks for it by adapter position.
    val pages = activity.findViewById<ViewPager2>(R.id.vpReservation).apply { currentItem = tab }.getChildAt(0) as RecyclerView
    waitFor(100) { pages.findViewHolderForAdapterPosition(tab) != null }
    return pages.findViewHolderForAdapterPosition(tab)!!.itemView
}

fun reservationRows(activity: Activity, tab: Int): List<View> {
    // Tab 0 has the reserved list; the waitlisted and expired tabs both use recycler_expired.
    val list = reservationPage(activity, tab).findViewById<RecyclerView>(if (tab == 0) R.id.reservedRecyclerView else R.id.recycler_expired)
    // This fails on an empty tab, so empty tabs are checked through their images instead.
    waitFor(100) { list.childCount > 0 }
    return (0 until list.childCount).map { list.getChildAt(it) }
}

@RunWith(RobolectricTestRunner::class)
class BlynkReservationFragmentTest : StubServerTest() {
    private lateinit var activity: Activity

    private fun open(): TabLayout {
        activity = openReservationScreen()
        return activity.findViewById(R.id.tabReservation)
    }

    /**
     * Each label carries its count after two spaces, for example "Reserved  (2)".
     */
    private fun titles(tabs: TabLayout) = (0 until 3).map { (tabs.getTabAt(it)!!.customView as TextView).text.toString() }

    private fun page(tab: Int) = reservationPage(activity, tab)

    private fun rows(tab: Int) = reservationRows(activity, tab)


    @Test
    fun tabsCountTheSignedInUsersReservations() {
        // The signed-in user has 2 reserved, 1 waitlisted and 1 expired.
        assertEquals(listOf("Reserved  (2)", "Waitlisted  (1)", "Expired  (1)"), titles(open()))
    }

    @Test
    fun aFailedLoadShowsTheErrorDialogWhoseOkClosesTheScreen() {
        // With the server stopped the load fails. OK on the error dialog must finish the activity.
        server.stop()
        activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        waitFor(100) { latestDialog() != null }
        assertEquals("Something went wrong. Please try again.", dialogMessage())
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun afterARecreateTheTabsAreBuiltAgainAndEachResumeKeepsOneObserver() {
        // A recreate must rebuild the tabs with the same rows. After two pause and resume rounds
        // every child fragment's view must still be attached. The reservation LiveData must also
        // keep exactly one observer, so resuming adds none.
        val controller = Robolectric.buildActivity(StartActivity::class.java).setup()
        val tabsBuilt = { controller.get().findViewById<TabLayout>(R.id.tabReservation).tabCount == 3 }
        waitFor(100, tabsBuilt)
        controller.recreate()
        waitFor(100, tabsBuilt)
        activity = controller.get()
        assertEquals("Linen Shirt", rows(0)[0].text(R.id.product_title))
        assertEquals("Straw Hat", rows(1).single().text(R.id.product_title))
        repeat(2) {
            controller.pause().resume()
            waitFor(100) { activity.findViewById<View>(R.id.rlReservation).isShown }
        }
        val screen = controller.get().supportFragmentManager.fragments.single()
        assertTrue(screen.childFragmentManager.fragments.all { it.view?.parent != null })
        val data = ViewModelProvider(screen)[ReservationViewModel::class.java].reservationData()
        // mObservers is LiveData's private observer map, read by reflection to count observers.
        assertEquals(1, LiveData::class.java.getDeclaredField("mObservers").apply { isAccessible = true }.get(data).let { it as SafeIterableMap<*, *> }.size())
    }

    @Test
    fun reservedRowsShowPricesVariantEndTimeAndATickingCountdown() {
        open()
        val (shirt, tote) = rows(0)
        assertEquals("Linen Shirt", shirt.text(R.id.product_title))
        assertEquals("$40.00", shirt.text(R.id.selling_price))
        assertEquals("$50.00", shirt.text(R.id.retail_price))
        assertTrue(shirt.findViewById<TextView>(R.id.retail_price).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        assertEquals("Red / S", shirt.text(R.id.variant_title))
        // The end time shows a two-digit day, the month name, a four-digit year and a 12-hour time
        // with AM or PM.
        assertTrue(shirt.text(R.id.end_time).matches(Regex("\\d\\d \\w+ \\d{4}, \\d\\d:\\d\\d [AP]M")))
        val countdown = shirt.text(R.id.timer_text)
        // The first reservation ends a little over an hour ahead, so the countdown reads 01h with
        // 04m or 05m. The message shows the actual text when it fails.
        assertTrue(countdown, countdown.matches(Regex("01h : 0[45]m : \\d\\ds left")))
        // After a real second, the next tick, run by 1 s looper steps, must change the text.
        Thread.sleep(1100)
        waitFor(1000) { shirt.text(R.id.timer_text) != countdown }
        // The tote has no retail price and no variant title, so both stay hidden.
        assertFalse(tote.shown(R.id.retail_price))
        assertFalse(tote.shown(R.id.variant_title))
    }

    @Test
    fun waitlistedRowsOfferOnlyRemoveAndExpiredRowsNoAction() {
        open()
        val waitlisted = rows(1).single()
        assertEquals("Straw Hat", waitlisted.text(R.id.product_title))
        assertTrue(waitlisted.shown(R.id.remove_button))
        assertFalse(waitlisted.shown(R.id.add_button))
        assertFalse(waitlisted.shown(R.id.timer_text))
        val expired = rows(2).single()
        assertEquals("Blue / S", expired.text(R.id.variant_title))
        // Expired rows hide both the action area and the timer.
        assertFalse(expired.shown(R.id.status_layout))
        assertFalse(expired.shown(R.id.timer_text))
    }

    @Test
    fun emptyListsShowTheEmptyImages() {
        // A user with no reservations leaves every tab empty. Tab 0 has its own empty image; the
        // other two share img_empty_expired.
        UserSession.getCurrentUser().email = "nobody@example.com"
        open()
        assertTrue(activity.findViewById<View>(R.id.emptyReservationImage).isShown)
        for (tab in 1..2) assertTrue(page(tab).findViewById<View>(R.id.img_empty_expired).isShown)
    }

    @Test
    fun removingAReservationCancelsItRefreshesAndTellsTheUser() {
        // Product 101 and its variant are marked selected first, so the test can check that a
        // removal clears them.
        val selected = BlynkAudienceLiveVideoFragment.selectedProducts()
        selected.productId.add("101")
        selected.variantId.add("gid://shopify/ProductVariant/1001")
        val tabs = open()
        rows(0)[0].findViewById<View>(R.id.remove_button).performClick()
        assertEquals("Do you want to remove this product?", dialogMessage())
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        // The count drops from 2 to 1 once the screen reloads after the cancel.
        waitFor(100) { titles(tabs)[0] == "Reserved  (1)" }
        assertEquals("The product was removed from your reservations.", dialogMessage())
        // The removal drops the product id and empties every selected variant id.
        assertFalse(selected.productId.contains("101") || selected.variantId.isNotEmpty())
    }

    @Test
    fun aRefusedRemovalShowsTheServersMessage() {
        open()
        val row = rows(0)[0]
        // Cancelling r1 on the server first, as another device would, makes the app's own removal
        // fail. The server's message is then shown.
        postToServer("blynk/reservations/cancel/r1")
        row.findViewById<View>(R.id.remove_button).performClick()
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Reservation not found", awaitDialogMessage())
    }

    @Test
    fun addingAReservedItemToTheCartRecordsItThenRefreshes() {
        val tabs = open()
        rows(0)[0].findViewById<View>(R.id.add_button).performClick()
        // Adding to the cart also takes the row out of Reserved once the screen refreshes.
        waitFor(100) { titles(tabs)[0] == "Reserved  (1)" }
        assertEquals("The product was added to your cart.", dialogMessage())
        val added = server.cartAdds.single() as Map<*, *>
        // The recorded cart add carries live or walldrop id 12 and a variant id.
        assertEquals("12", added["liveOrWalldropId"])
        assertNotEquals(null, (added["product"] as Map<*, *>)["variantId"])
    }

    @Test
    fun addingWithNobodySignedInClosesTheSpinnerWithAMessage() {
        open()
        val row = rows(0)[0]
        // signOut clears the current user by reflection. The add then shows the generic error, and
        // no progress dialog may stay up.
        signOut()
        row.findViewById<View>(R.id.add_button).performClick()
        assertEquals("Something went wrong. Please try again.", dialogMessage())
        assertFalse(progressShowing())
    }

    @Test
    fun countdownLeavesOutZeroHoursAndShowsExpiredOncePast() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Each item's end time is now plus seconds, cut to whole seconds, in the JSON that
        // ReservationResponse parses.
        fun item(seconds: Long) = """{"reservationEndTime":"${Instant.now().plusSeconds(seconds).truncatedTo(ChronoUnit.SECONDS)}",
            "productDetail":{"image":"","sellingPrice":"5","retailPrice":"","variantTitle":""}}"""
        val response = ApiClient.gson.fromJson("""{"data":{"reserved":[${item(307)},${item(-5)}]}}""", ReservationResponse::class.java)
        val list = RecyclerView(host).apply { layoutManager = LinearLayoutManager(host) }
        list.adapter = BlynkReservationTabAdapter(host, host, 0, response, ReservationViewModel())
        host.setContentView(list)
        waitFor { list.childCount == 2 }
        // 307 s is 5 min 7 s. No hour part is shown, and the seconds may have ticked down to 05 or
        // 06 before binding.
        assertTrue(list.getChildAt(0).text(R.id.timer_text).matches(Regex("05m : 0[5-7]s left")))
        // An end time already past shows Expired and hides the action area.
        assertEquals("Expired", list.getChildAt(1).text(R.id.timer_text))
        assertFalse(list.getChildAt(1).shown(R.id.status_layout))
    }
}

