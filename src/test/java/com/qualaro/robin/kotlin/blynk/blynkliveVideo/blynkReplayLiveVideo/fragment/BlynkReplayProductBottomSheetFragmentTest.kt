/*
 * Tests the live video's product list and product sheet, which StartActivity opens for a
 * "campaign" extra, against the stub server. ProductSheetTest holds the activity controller and
 * helpers that open the list or one product, read which buy button shows, drive the variant picker
 * and read tracked events; the cart sheet tests extend it too. Its @After puts back every static
 * switch a test may change, so no setting leaks into the next test.
 */
package com.qualaro.robin.kotlin.blynk.blynkliveVideo.blynkReplayLiveVideo.fragment

import android.content.Intent
import android.graphics.Paint
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.config.CheckoutSession
import app.config.UserSession
import com.qualaro.robin.StubServerTest
import com.qualaro.robin.activity.StartActivity
import com.qualaro.robin.kotlin.feature.view.list.adapter.ProductListAdapter
import com.qualaro.robin.storage.CartUtils
import com.qualaro.robin.storage.WishlistStore
import com.qualaro.robin.shown
import com.qualaro.robin.text
import com.qualaro.robin.waitFor
import com.shopwhitetree.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** The live video's products, opened from the launcher with a "campaign" extra. */
abstract class ProductSheetTest : StubServerTest() {
    /**
     * Set by openList. activity reads controller.get() on each use, so after a recreate it gives
     * the new activity.
     */
    lateinit var controller: ActivityController<StartActivity>
    val activity: FragmentActivity get() = controller.get()

    @After
    fun resetSwitches() {
        CheckoutSession.hide_outofstock_variants = false
        CheckoutSession.isWishlistEnabled = false
        ProductListAdapter.setSuppressed(false)
        // dismissState is a private static field. Reflection resets it to 0 so its value from one
        // test does not carry into the next.
        BlynkReplayProductBottomSheetFragment::class.java.getDeclaredField("dismissState").apply { isAccessible = true }.setInt(null, 0)
    }

    /**
     * The cart lines stored for campaign blynk_mobile_live_video_12, where adding from this sheet
     * files them.
     */
    fun cart() = CartUtils.getLiveVideoCart(WishlistStore(activity), mapOf("campaign_id" to "blynk_mobile_live_video_12"))

    /**
     * Events the stub server received, in order, reduced to their names.
     */
    fun events() = server.trackingEvents.map { (it as Map<*, *>)["event"] }

    /**
     * single fails if the sheet is missing or there are two.
     */
    fun sheet() = activity.supportFragmentManager.fragments.filterIsInstance<BlynkReplayProductBottomSheetFragment>().single()

    fun openList(): RecyclerView {
        val intent = Intent(RuntimeEnvironment.getApplication(), StartActivity::class.java).putExtra("campaign", "live")
        controller = Robolectric.buildActivity(StartActivity::class.java, intent).setup()
        // The sheet is added after setup, so the first wait is for any fragment at all.
        waitFor(100) { activity.supportFragmentManager.fragments.isNotEmpty() }
        val list = sheet().requireView().findViewById<RecyclerView>(R.id.rvProductList)
        // The stub campaign has 3 products, and rows exist only after they load.
        waitFor { list.childCount == 3 }
        return list
    }

    /** Taps the product in the list and gives the product sheet that opens. */
    fun openProduct(index: Int): View {
        openList().getChildAt(index).performClick()
        // The same sheet fragment then shows the product. Once it is the only fragment and its
        // add-to-cart block is shown, the product has loaded.
        waitFor { activity.supportFragmentManager.fragments.singleOrNull()?.view?.findViewById<View>(R.id.cl_add_to_cart)?.isShown == true }
        return sheet().requireView()
    }

    /** The shown one of add to cart, view in cart and sold out, with the add button's text. */
    fun View.buttons() = listOf(R.id.llReplayBuyNow, R.id.llReplayViewInCart, R.id.llReplaySoldOut).single { shown(it) }
        .let { if (it == R.id.llReplayBuyNow) text(R.id.tvReplayBuyNow) else resources.getResourceEntryName(it) }

    /** Opens the variant picker and gives its rows. */
    fun View.variantRows(): List<TextView> {
        // Each call reopens the picker, so the rows follow the current option choice.
        findViewById<View>(R.id.view_select_variants).performClick()
        val list = findViewById<RecyclerView>(R.id.rv_selected_product_variants)
        waitFor { list.childCount > 0 }
        return (0 until list.childCount).map { list.getChildAt(it) as TextView }
    }

    fun View.variantValues() = variantRows().map { it.text.toString() }

    /**
     * single fails if the value is missing or listed twice.
     */
    fun View.pickVariant(value: String) = variantRows().single { it.text == value }.performClick()
}

@RunWith(RobolectricTestRunner::class)
class BlynkReplayProductBottomSheetFragmentTest : ProductSheetTest() {
    @Test
    fun theListShowsEachProductAndATapOpensItsSheet() {
        // Row 1 is the Straw Hat at $25.00.
        val row = openList().getChildAt(1)
        assertEquals("Straw Hat", row.text(R.id.product_list_title))
        assertEquals("$25.00", row.text(R.id.product_list_price))
        row.performClick()
        waitFor { activity.supportFragmentManager.fragments.singleOrNull()?.view?.findViewById<View>(R.id.cl_add_to_cart)?.isShown == true }
        assertEquals("Straw Hat", sheet().requireView().text(R.id.tvProductTitle))
    }

    @Test
    fun aLoneDefaultTitleVariantIsChosenAtOnce() {
        val sheet = openProduct(2)
        // Product 2 has only a default variant, so no picker is offered and its price and Add to
        // cart show at once.
        assertFalse(sheet.shown(R.id.view_select_variants))
        assertEquals("$18.00", sheet.text(R.id.tvVariantPrice))
        assertEquals("Add to cart", sheet.buttons())
    }

    @Test
    fun oneOptionListsItsValuesAndEachChoiceSetsPriceAndButtons() {
        val sheet = openProduct(1)
        // Product 1 has one option, Size. Before a choice the label asks for it and the button
        // reads Select a variant.
        assertEquals("Choose Size", sheet.text(R.id.tvSelectOption))
        assertEquals("Select a variant", sheet.buttons())
        assertEquals(listOf("S", "M", "L"), sheet.variantValues())
        sheet.pickVariant("L")
        // L is out of stock, so choosing it shows sold out in place of the add button.
        assertEquals("llReplaySoldOut", sheet.buttons())
        sheet.pickVariant("S")
        // After S is chosen, the label shows the value, Add to cart returns, and no retail price
        // is shown.
        assertEquals("S", sheet.text(R.id.tvSelectOption))
        assertEquals("Add to cart", sheet.buttons())
        assertFalse(sheet.shown(R.id.tvVariantRetailPrice))
    }

    @Test
    fun outOfStockValuesAreHiddenWhenTheStoreSaysSo() {
        // With the switch on, the out-of-stock L is left out of the picker.
        CheckoutSession.hide_outofstock_variants = true
        assertEquals(listOf("S", "M"), openProduct(1).variantValues())
    }

    @Test
    fun severalOptionsOfferTheLastOptionsValuesOfTheChosenOthers() {
        // Product 0 has a colour and a size. Colours are chosen in a radio group, and the sizes
        // open as rows.
        val sheet = openProduct(0)
        sheet.findViewById<View>(R.id.view_select_variants).performClick()
        val options = sheet.findViewById<RecyclerView>(R.id.rv_select_options)
        waitFor { options.childCount == 1 }
        // Child 1 of the one option row is its RadioGroup of colour values.
        val colours = (options.getChildAt(0) as android.view.ViewGroup).getChildAt(1) as android.widget.RadioGroup
        colours.getChildAt(0).performClick()
        // The first colour offers S and M, the second only S.
        assertEquals(listOf("S", "M"), sheet.variantValues())
        colours.getChildAt(1).performClick()
        assertEquals(listOf("S"), sheet.variantValues())
        sheet.pickVariant("S")
        // The chosen variant sells at $70.00 against a struck-through $100.00, so the discount is
        // (100 − 70) / 100 = 30%.
        assertEquals("$70.00", sheet.text(R.id.tvVariantPrice))
        assertEquals("$100.00", sheet.text(R.id.tvVariantRetailPrice))
        assertTrue(sheet.findViewById<TextView>(R.id.tvVariantRetailPrice).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        assertEquals("30% off", sheet.text(R.id.tvDiscount))
    }

    @Test
    fun addToCartStoresTheCampaignLineTellsTheUserAndTracks() {
        val sheet = openProduct(2)
        sheet.findViewById<View>(R.id.tvReplayBuyNow).performClick()
        // The toast uses a custom view, so its text is read from R.id.textView.
        assertEquals("Added to cart", ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.textView).text)
        assertEquals("llReplayViewInCart", sheet.buttons())
        // The stored line's optionString is the variant's global id, filed under the campaign that
        // cart() reads.
        assertEquals("gid://shopify/ProductVariant/1007", cart().single().optionString)
        waitFor { events() == listOf("add_to_cart") }
    }

    @Test
    fun theHeartAddsToAndRemovesFromTheUsersWishlist() {
        // With the wishlist on, the heart goes through the server for the signed-in user.
        CheckoutSession.isWishlistEnabled = true
        val heart = openProduct(2).findViewById<View>(R.id.animationLike)
        heart.performClick()
        // The toast follows the server's answer, so the test waits for it.
        waitFor { ShadowToast.getTextOfLatestToast() == "Added to your wishlist" }
        // The server keeps product 103 under the user's email, and the local store mirrors it.
        assertEquals(setOf("103"), server.wishlists["ana@example.com"])
        assertTrue(CartUtils.isInWishlist("103", WishlistStore(activity)))
        waitFor { events() == listOf("add_to_wishlist") }
        heart.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Removed from your wishlist" }
        assertEquals(emptySet<String>(), server.wishlists["ana@example.com"])
        assertFalse(CartUtils.isInWishlist("103", WishlistStore(activity)))
    }

    @Test
    fun aRefusedServerAddChangesNothingAndWithoutTheServerWishlistTheHeartIsLocal() {
        CheckoutSession.isWishlistEnabled = true
        // With an empty email the server refuses the add, and the local wishlist must stay
        // unchanged.
        UserSession.getCurrentUser().email = ""
        openProduct(2).findViewById<View>(R.id.animationLike).performClick()
        // No toast marks the refusal, so the test sleeps, then idles the looper once so any answer
        // lands before the check.
        Thread.sleep(500)
        waitFor { true }
        assertFalse(CartUtils.isInWishlist("103", WishlistStore(activity)))
        // With the switch off, the heart writes the local store at once, and the server receives
        // nothing.
        CheckoutSession.isWishlistEnabled = false
        openProduct(1).findViewById<View>(R.id.animationLike).performClick()
        assertTrue(CartUtils.isInWishlist("102", WishlistStore(activity)))
        assertTrue(server.wishlists.isEmpty())
    }
}
