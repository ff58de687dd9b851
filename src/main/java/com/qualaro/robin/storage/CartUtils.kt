package com.qualaro.robin.storage

import android.content.Context
import app.config.CartItem
import com.qualaro.robin.kotlin.app
import org.json.JSONObject

/** Cart and wishlist rules over WishlistStore. */
object CartUtils {
    /** False when no variant is chosen, it is out of stock, or it is already in the cart. */
    fun addToCart(item: CartItem, cart: WishlistStore, context: Context): Boolean {
        if (item.optionString.isNullOrEmpty() || (item.availableQuantity ?: 0) <= 0 || isCartComplete(item)) return false
        cart.saveCartItem(item)
        return true
    }

    /** Whether this variant is already in the cart. */
    fun isCartComplete(item: CartItem) =
        item.optionString != null && app.cartManager().getCart().cartItems().any { it.optionString == item.optionString }

    fun removeCartItem(item: CartItem) = app.cartManager().getCart().deleteCartItem(item.optionString)

    fun buildCustomAttributes(payload: JSONObject): Map<String, String> =
        payload.keys().asSequence().associateWith { payload.optString(it) }

    /** The cart lines whose custom attributes hold all the given ones, e.g. one campaign's lines. */
    fun getLiveVideoCart(store: WishlistStore?, attributes: Map<String, String>): List<CartItem> =
        store!!.cartItems().filter { item -> attributes.all { (key, value) -> item.customAttributes.optString(key) == value } }

    fun isInWishlist(productId: String, store: WishlistStore?) = store!!.isWishlisted(productId)

    fun addToWishlist(item: CartItem, store: WishlistStore?, context: Context?) = store!!.saveWishlistItem(item)

    fun removeFromWishlist(item: CartItem, store: WishlistStore?, context: Context?) = store!!.deleteWishlistItem(item.productID)
}
