/*
 * Switches the product sheet between states by showing exactly one of the add button, the
 * view-in-cart view and the sold-out view. For add-to-cart and select-variant it also sets the add
 * button's text. Cart actions and item building go to one lazily created LiveVideoViewModel shared
 * by every caller. buildCartItem narrows that model's seven-flag callback to the four button
 * flags.
 */
package com.qualaro.robin.kotlin.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.config.CartItem
import com.qualaro.robin.kotlin.blynk.blynkliveVideo.blynkAudienceView.fragment.BlynkAudienceLiveVideoFragment
import com.qualaro.robin.kotlin.livevideo.data.model.response.Product
import com.qualaro.robin.kotlin.livevideo.repository.LiveVideoRepository
import com.qualaro.robin.kotlin.livevideo.viewmodel.LiveVideoViewModel
import com.qualaro.utils.CurrencyFormatter
import com.qualaro.utils.TranslationUtils
import com.shopwhitetree.R

/** The replay product sheet's cart actions, done by LiveVideoViewModel, and its button states. */
object ProductActionHelper {
    /**
     * Created on first use and kept by this object, outside any lifecycle owner.
     */
    private val liveVideoViewModel by lazy { LiveVideoViewModel(LiveVideoRepository()) }

    /**
     * Uses the first variant's price and falls back to sellingPrice only when that is null; text
     * that does not parse as a number gives "".
     */
    fun getPriceText(product: Product): String =
        CurrencyFormatter.format((product.variants?.firstOrNull()?.price ?: product.sellingPrice)?.toFloatOrNull())

    fun showAddToCart(btnAdd: View, tvBuyNow: TextView, llViewInCart: View, llSoldOut: View) {
        // btnAdd is both the shown view and one of the set, so the other two views are hidden.
        showOnly(btnAdd, btnAdd, llViewInCart, llSoldOut)
        // Uses the store's translation when it is non-blank, else the string resource.
        tvBuyNow.text = TranslationUtils.translate(
            "livevideo_page_button_add_to_cart",
            tvBuyNow.context.getString(R.string.blynk_label_live_video_add_to_cart)
        )
    }

    fun showSoldOut(btnAdd: View, llViewInCart: View, llSoldOut: View) = showOnly(llSoldOut, btnAdd, llViewInCart, llSoldOut)

    fun showViewInCart(btnAdd: View, llViewInCart: View, llSoldOut: View) =
        showOnly(llViewInCart, btnAdd, llViewInCart, llSoldOut)

    fun showSelectVariant(btnAdd: View, tvBuyNow: TextView, llViewInCart: View, llSoldOut: View) {
        showOnly(btnAdd, btnAdd, llViewInCart, llSoldOut)
        tvBuyNow.setText(R.string.select_variant)
    }

    /**
     * Views compare by identity; a shown view that is not among views stays untouched while all
     * the listed views are hidden.
     */
    private fun showOnly(shown: View, vararg views: View) =
        views.forEach { it.visibility = if (it == shown) View.VISIBLE else View.GONE }

    fun addToCart(
        context: Context,
        item: CartItem,
        stopVoiceOver: Boolean,
        layoutInflater: LayoutInflater,
        onProductAddedToCart: (Boolean) -> Unit
    ) = liveVideoViewModel.addProductToCart(context, item, stopVoiceOver, layoutInflater, false, onProductAddedToCart)

    /** onButtons gets addToCart, soldOut, viewInCart and selectVariant. */
    fun buildCartItem(
        optionTitle: String,
        product: Product,
        campaignId: String,
        onUpdateProductImage: (String) -> Unit,
        onDisplayPrice: (String, String, String) -> Unit,
        onButtons: (Boolean, Boolean, Boolean, Boolean) -> Unit
    ): CartItem = liveVideoViewModel.buildCartItem(
        optionTitle, product, campaignId, BlynkAudienceLiveVideoFragment.selectedProducts(), false,
        onUpdateProductImage, onDisplayPrice
    ) { addToCart, soldOut, viewInCart, selectVariant, _, _, _ -> onButtons(addToCart, soldOut, viewInCart, selectVariant) }
}
