/*
 * Puts the order's web checkout URL in an ACTION_VIEW intent, so a browser or another handler of
 * that URL opens it.
 */
package com.qualaro.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.config.Order

object OrderNavigator {
    /** Opens the order's web checkout. */
    fun openOrder(order: Order, context: Context, fromCart: Boolean, isReservation: Boolean) =
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(order.shopifyWebCheckoutURL)))
}
