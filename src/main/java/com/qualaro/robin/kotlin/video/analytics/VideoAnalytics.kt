/*
 * Builds tracking calls for the cart sheet on top of AnalyticsViewModel.sendEvent, with fixed
 * event names for live and replay checkout and a fixed "android" source.
 */
package com.qualaro.robin.kotlin.video.analytics

import app.config.CartItem
import com.qualaro.robin.kotlin.livevideo.data.remote.model.TrackedProduct
import com.qualaro.robin.kotlin.livevideo.viewmodel.AnalyticsViewModel

/** Tracking of the live video and replay cart sheet. */
object VideoAnalytics {
    fun liveEventName() = "live_video_checkout"
    fun replayEventName() = "replay_video_checkout"
    fun getSource() = "android"

    /**
     * Always sends source "android" and only the removed item's product id and name.
     */
    fun trackProductRemoved(viewModel: AnalyticsViewModel, item: CartItem, campaignId: String) =
        viewModel.sendEvent("remove_from_cart", campaignId, listOf(TrackedProduct(item.productID, item.name)), getSource())

    fun trackCartProducts(
        viewModel: AnalyticsViewModel,
        products: Array<TrackedProduct>,
        campaignId: String,
        source: String,
        eventName: String
    ) = viewModel.sendEvent(eventName, campaignId, products.toList(), source)
}
