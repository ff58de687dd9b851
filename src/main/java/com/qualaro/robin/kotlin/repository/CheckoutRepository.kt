/*
 * Creates, updates and discounts a store checkout for an order's reserved items. Every call goes
 * through send, which posts or puts a JSON body and reads back the checkout's id and web URL.
 * Those values are written onto the order and into PreferenceStore, and then the same order object
 * is returned.
 */
package com.qualaro.robin.kotlin.repository

import app.config.Order
import app.config.UserSession
import com.qualaro.robin.callback.ApiCallback
import com.qualaro.robin.kotlin.data.preference.PreferenceStore
import com.qualaro.robin.kotlin.network.ApiClient
import com.qualaro.robin.storage.CartUtils

/**
 * The store's checkout of a reserved order. The checkout in use is kept in PreferenceStore as
 * BLYNK_CHECKOUT_ID and BLYNK_CHECKOUT_URL, and on the order.
 */
object CheckoutRepository {
    /**
     * The field names match the answer's JSON keys, since Gson maps by field name; a key that is
     * absent leaves its field null.
     */
    private class Checkout(val id: String? = null, val web_url: String? = null)

    private class CheckoutAnswer(val checkout: Checkout? = null)

    fun submitOrder(order: Order, callback: ApiCallback<Order>) = send(
        "POST", "shopify/checkouts", mapOf(
            "email" to UserSession.getCurrentUser()?.email,
            "line_items" to lineItems(order),
            "note_attributes" to CartUtils.buildCustomAttributes(order.orderNoteAtrr)
        ), order, callback
    )

    /** Fails with "Checkout is already completed" when the buyer has already paid that checkout. */
    fun confirmCheckout(order: Order, checkoutId: String, callback: ApiCallback<Order>) =
        send("PUT", "shopify/checkouts/$checkoutId", mapOf("line_items" to lineItems(order)), order, callback)

    /**
     * Uses the checkout id a prior submitOrder or confirmCheckout stored on the order; an empty id
     * leaves "//" in the path.
     */
    fun applyCoupon(couponCode: String, order: Order, callback: ApiCallback<Order>) =
        send("POST", "shopify/checkouts/${order.blynkCheckoutID}/discount", mapOf("discount_code" to couponCode), order, callback)

    /**
     * Sends one line per reserved item, with optionString as the variant id, which is the same key
     * the local cart table uses.
     */
    private fun lineItems(order: Order) = order.reservedOrderedItems.map {
        mapOf(
            "variant_id" to it.optionString,
            "quantity" to it.quantity,
            "reservation_id" to it.reservedId,
            "custom_attributes" to CartUtils.buildCustomAttributes(it.customAttributes)
        )
    }

    private fun send(method: String, path: String, body: Any, order: Order, callback: ApiCallback<Order>) =
        ApiClient.request(method, ApiClient.url(path), body, CheckoutAnswer::class.java)
            .execute({ callback.onFailure(it.message) }) { answer ->
                order.blynkCheckoutID = answer.checkout?.id.orEmpty()
                // An answer without a checkout sets both values to empty strings instead of
                // keeping the old ones.
                order.blynkShopifyCheckoutURL = answer.checkout?.web_url.orEmpty()
                PreferenceStore.putString("BLYNK_CHECKOUT_ID", order.blynkCheckoutID)
                PreferenceStore.putString("BLYNK_CHECKOUT_URL", order.blynkShopifyCheckoutURL)
                // The order is changed in place and handed back; on failure, onFailure gets
                // ApiClient's message, which may be null.
                callback.onSuccess(order)
            }
}
