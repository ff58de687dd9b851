/*
 * Tests the live video's cart sheet, reached by adding the third product from its product sheet
 * and tapping View cart. ProductSheetTest supplies the activity, the product helpers and the
 * tracked event names. cartSheet looks the sheet up afresh on each call, so checks always read the
 * current instance, including the one a recreate builds.
 */
package com.qualaro.robin.kotlin.blynk.blynkliveVideo.blynkAudienceView.fragment

import android.view.View
import app.config.CartItem
import androidx.recyclerview.widget.RecyclerView
import com.qualaro.robin.activity.CartActivity
import com.qualaro.robin.kotlin.blynk.blynkliveVideo.blynkReplayLiveVideo.fragment.BlynkReplayProductBottomSheetFragment
import com.qualaro.robin.kotlin.blynk.blynkliveVideo.blynkReplayLiveVideo.fragment.ProductSheetTest
import com.qualaro.robin.storage.WishlistStore
import com.qualaro.robin.shown
import com.qualaro.robin.text
import com.qualaro.robin.waitFor
import com.shopwhitetree.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class BlynkCartBottomSheetFragmentTest : ProductSheetTest() {
    /**
     * Kept by openCart so a test can check the product sheet's buttons after the cart changes.
     */
    private lateinit var productSheet: View

    /** Adds the tote from its product sheet, then opens View cart. */
    private fun openCart(): View {
        // Index 2 is the Canvas Tote, product 103, whose lone variant needs no choice, so Add to
        // cart works at once.
        productSheet = openProduct(2)
        productSheet.findViewById<View>(R.id.tvReplayBuyNow).performClick()
        productSheet.findViewById<View>(R.id.btnViewCart).performClick()
        waitFor { cartSheet()?.view != null }
        return cartSheet()!!.requireView()
    }

    /**
     * Null both before the sheet is added and after it is dismissed; the handle test waits for the
     * latter.
     */
    private fun cartSheet() = activity.supportFragmentManager.fragments.filterIsInstance<BlynkCartBottomSheetFragment>().singleOrNull()

    @Test
    fun theCartShowsThisCampaignsLinesAndRemovesOne() {
        // A line of another campaign is stored first. The sheet must list only the one line of
        // this campaign.
        WishlistStore(RuntimeEnvironment.getApplication()).saveCartItem(CartItem().apply { optionString = "other"; customAttributes.put("campaign_id", "other") })
        val lines = openCart().findViewById<RecyclerView>(R.id.rv_cartItems)
        waitFor { lines.childCount == 1 }
        assertEquals("Canvas Tote", lines.getChildAt(0).text(R.id.cart_title))
        lines.getChildAt(0).findViewById<View>(R.id.cart_remove).performClick()
        assertTrue(cartSheet()!!.requireView().shown(R.id.rl_cart_empty))
        assertFalse(cartSheet()!!.requireView().shown(R.id.cl_cart_items))
        // Removing the line from the cart sets the product sheet back to Add to cart.
        assertEquals("Add to cart", productSheet.buttons())
        // Both actions reach the stub server, in this order.
        waitFor { events() == listOf("add_to_cart", "remove_from_cart") }
    }

    @Test
    fun afterARecreateTheCartSheetShowsTheSameCampaignAndTheProductSheetIsClosed() {
        openCart()
        // The fragments are rebuilt with the activity, so the sheet is found again through
        // cartSheet.
        controller.recreate()
        waitFor { cartSheet()?.view?.findViewById<RecyclerView>(R.id.rv_cartItems)?.childCount == 1 }
        assertEquals("Canvas Tote", cartSheet()!!.requireView().findViewById<RecyclerView>(R.id.rv_cartItems).getChildAt(0).text(R.id.cart_title))
        assertTrue(activity.supportFragmentManager.fragments.none { it is BlynkReplayProductBottomSheetFragment })
    }

    @Test
    fun makePaymentOpensTheCartScreenAndTracksTheProducts() {
        val cart = openCart()
        assertFalse(cart.shown(R.id.tvMakePayment))
        // tvMakePayment stays hidden; the tap goes to tvPayment.
        cart.findViewById<View>(R.id.tvPayment).performClick()
        // Robolectric records the started intent instead of launching CartActivity.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(CartActivity::class.java.name, started.component!!.className)
        assertEquals("fromRewynd", started.getStringExtra("source"))
        waitFor { events().contains("replay_video_checkout") }
        // The checkout event is the last one tracked and lists the tote's product id.
        val products = (server.trackingEvents.last() as Map<*, *>)["products"] as List<*>
        assertEquals("103", (products.single() as Map<*, *>)["productid"])
    }

    @Test
    fun onlyArabicIsRightToLeftAndTheHandleCloses() {
        // The default locale is global to the JVM, so finally restores it even when an assertion
        // fails.
        val default = Locale.getDefault()
        try {
            Locale.setDefault(Locale("ar"))
            assertEquals(View.LAYOUT_DIRECTION_RTL, openCart().layoutDirection)
            Locale.setDefault(Locale("he"))
            // The sheet stays left-to-right for Hebrew, so only Arabic turns the layout. Each
            // openCart builds a new activity, so the handle tapped below belongs to the Hebrew
            // one.
            assertEquals(View.LAYOUT_DIRECTION_LTR, openCart().layoutDirection)
        } finally {
            Locale.setDefault(default)
        }
        cartSheet()!!.requireView().findViewById<View>(R.id.cl_drag_handle).performClick()
        // The tap dismisses the sheet; the wait ends once the fragment is removed.
        waitFor { cartSheet() == null }
    }
}
