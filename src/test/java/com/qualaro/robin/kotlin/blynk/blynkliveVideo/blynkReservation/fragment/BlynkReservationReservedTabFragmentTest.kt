/*
 * Robolectric tests that tap "Proceed to checkout" on the first page of the reservation screen and
 * check the results against the stub server held by the base class. They check the web address the
 * app opens, the reservation ids and discount code the server records, the checkout id kept in
 * PreferenceStore, and the dialog shown when a step fails. The activity is lazy, so the screen
 * opens on the first call to button() or checkout(). Tests that change server state or sign out
 * first call button() alone, so the screen loads while the reservations are still held. The @After
 * hook puts back the two CheckoutSession switches that the coupon test turns on.
 */
package com.qualaro.robin.kotlin.blynk.blynkliveVideo.blynkReservation.fragment

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import android.widget.TextView
import app.config.AppConfig
import app.config.CheckoutSession
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.qualaro.robin.StubServerTest
import com.qualaro.robin.awaitDialogMessage
import com.qualaro.robin.kotlin.data.preference.PreferenceStore
import com.qualaro.robin.latestDialog
import com.qualaro.robin.progressShowing
import com.qualaro.robin.signOut
import com.qualaro.robin.shown
import com.qualaro.robin.waitFor
import com.shopwhitetree.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BlynkReservationReservedTabFragmentTest : StubServerTest() {
    /**
     * openReservationScreen runs on first access only, so each test gets one screen. A bare
     * button() call is how a test fixes the moment the screen loads.
     */
    private val activity: Activity by lazy { openReservationScreen() }

    @After
    fun resetSwitches() {
        // Both switches are global, so without this reset the coupon test would leave auto-apply
        // on for later tests.
        CheckoutSession.autoApplyCouponEnabled = false
        CheckoutSession.addonConfigJson = JSONObject()
    }

    private fun button() = reservationPage(activity, 0).findViewById<MaterialButton>(R.id.checkoutButton)

    /** Taps Proceed to checkout and gives the web address the app opens. */
    private fun checkout(): String {
        // The next started activity is read after a wait, and reading it with nextStartedActivity
        // consumes it. A second checkout() call therefore sees only the next launch, which
        // theStoredCheckoutIsConfirmedUntilPaidThenANewOneIsMade relies on.
        button().performClick()
        waitFor(100) { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity.dataString!!
    }

    /**
     * Picks the checkout at this position in the server's values order: index 0 is the first one
     * created and index 1 the one made after payment.
     */
    private fun checkout(index: Int) = server.checkouts.values.toList()[index]

    /**
     * Gives the reservation_id of each line item. For example, [r1, r2] means both held
     * reservations were sent.
     */
    private fun lines(index: Int) = (checkout(index)["line_items"] as List<*>).map { (it as Map<*, *>)["reservation_id"] }

    @Test
    fun proceedToCheckoutOpensTheWebCheckoutOfTheReservedLines() {
        assertEquals("Proceed to checkout", button().text)
        assertEquals(Color.WHITE, button().currentTextColor)
        assertEquals(Color.parseColor(AppConfig.ACCENT_COLOR), button().backgroundTintList!!.defaultColor)
        button().performClick()
        assertEquals("Processing to Checkout", latestDialog()!!.findViewById<TextView>(R.id.loading_textview).text)
        waitFor(100) { shadowOf(activity).peekNextStartedActivity() != null }
        // The expected address is the server's web_url with "&locale=en" appended.
        assertEquals(checkout(0)["web_url"].toString() + "&locale=en", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(listOf("r1", "r2"), lines(0))
        // The new checkout id is stored under BLYNK_CHECKOUT_ID, and the next test's reuse depends
        // on that stored id.
        assertEquals(checkout(0)["id"], PreferenceStore.getString("BLYNK_CHECKOUT_ID", ""))
        assertNull(checkout(0)["discount_code"])
    }

    @Test
    fun theStoredCheckoutIsConfirmedUntilPaidThenANewOneIsMade() {
        checkout()
        // A second tap before payment reuses the stored checkout: the address still matches index
        // 0 and the server still holds exactly one checkout.
        assertTrue(checkout().startsWith(checkout(0)["web_url"].toString()))
        assertEquals(1, server.checkouts.size)
        assertEquals(listOf("r1", "r2"), lines(0))
        // Completing the stored checkout by its token makes the next tap create a second checkout,
        // and the stored id then moves to it.
        server.completeCheckout(checkout(0)["token"].toString())
        assertTrue(checkout().startsWith(checkout(1)["web_url"].toString()))
        assertEquals(checkout(1)["id"], PreferenceStore.getString("BLYNK_CHECKOUT_ID", ""))
    }

    @Test
    fun withNoReservationHeldTheDialogClosesTheListIsClearedAndTheMessageShown() {
        button()
        // Both reservations are cancelled after the screen has loaded, so the list still shows r1
        // and r2 while the server holds none.
        postToServer("blynk/reservations/cancel/r1")
        postToServer("blynk/reservations/cancel/r2")
        button().performClick()
        assertEquals("Your reservations are no longer held", awaitDialogMessage())
        assertFalse(progressShowing())
        // The expected tab title has two spaces before the count and must match exactly.
        assertEquals("Reserved  (0)", (activity.findViewById<TabLayout>(R.id.tabReservation).getTabAt(0)!!.customView as TextView).text)
        assertTrue(reservationPage(activity, 0).shown(R.id.emptyReservationImage))
    }

    @Test
    fun aFailedReservationCheckoutCallClosesTheDialogAndShowsTheError() {
        button().performClick()
        // Waits until the server has recorded a checkout and the main looper has pending work,
        // then stops the server so the next request fails. The error text is expected to name the
        // loopback host.
        while (server.checkouts.isEmpty() || shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(10)
        server.stop()
        assertTrue(awaitDialogMessage().contains("127.0.0.1"))
        assertFalse(progressShowing())
    }

    @Test
    fun withNobodySignedInCheckoutStopsWithAMessage() {
        button()
        // Signing out after the screen loads makes checkout end with the generic message rather
        // than a request.
        signOut()
        button().performClick()
        assertEquals("Something went wrong. Please try again.", awaitDialogMessage())
        assertFalse(progressShowing())
    }

    @Test
    fun aLineNoLongerHeldIsDroppedFromTheCheckout() {
        button()
        // With only r2 cancelled, the checkout still goes ahead and carries r1 alone.
        postToServer("blynk/reservations/cancel/r2")
        checkout()
        assertEquals(listOf("r1"), lines(0))
    }

    @Test
    fun theAutoCouponIsAppliedWhenEnabledAndConfigured() {
        CheckoutSession.autoApplyCouponEnabled = true
        // The coupon code is read from auto_coupon.coupon_code and is used only while the switch
        // is on; with the switch off, the first test finds discount_code null.
        CheckoutSession.addonConfigJson = JSONObject("""{"auto_coupon":{"coupon_code":"WELCOME10"}}""")
        checkout()
        assertEquals("WELCOME10", checkout(0)["discount_code"])
    }
}
