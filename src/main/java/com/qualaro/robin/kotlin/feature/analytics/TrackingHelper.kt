/*
 * Returns fixed analytics event names and sends one analytics event for a cart item.
 */
package com.qualaro.robin.kotlin.feature.analytics

import app.config.CartItem
import com.qualaro.robin.kotlin.livevideo.data.remote.model.TrackedProduct
import com.qualaro.robin.kotlin.livevideo.viewmodel.AnalyticsViewModel
import com.qualaro.robin.kotlin.video.analytics.VideoAnalytics

/** Tracking of the replay product sheet's actions. */
object TrackingHelper {
    fun addToCartEvent() = "add_to_cart"
    fun viewCartEvent() = "view_cart"
    fun wishlistAddEvent() = "add_to_wishlist"

    /**
     * Sends the event with a one-product list holding the item's productID and name, tagged with
     * the campaign and the current video source.
     */
    fun trackEvent(viewModel: AnalyticsViewModel, item: CartItem, campaignId: String, event: String) =
        viewModel.sendEvent(event, campaignId, listOf(TrackedProduct(item.productID, item.name)), VideoAnalytics.getSource())
}
