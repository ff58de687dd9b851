/*
 * Writes wishlist add and remove events to Logcat at info level under the "analytics" tag,
 * recording only the product id.
 */
package com.qualaro.utils

import android.content.Context
import android.util.Log
import app.config.CartItem

/** The app's analytics log of wishlist changes. */
object AnalyticsHelper {
    fun trackAdd(item: CartItem, context: Context) = Log.i("analytics", "wishlist_add ${item.productID}")

    fun trackRemove(item: CartItem, context: Context) = Log.i("analytics", "wishlist_remove ${item.productID}")
}
