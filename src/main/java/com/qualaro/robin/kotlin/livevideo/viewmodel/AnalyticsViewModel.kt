/*
 * Builds a tracking payload from the event name, campaign, source and products, adds the app id
 * and the signed-in user's email, and posts it through ApiClient without giving the caller any
 * result.
 */
package com.qualaro.robin.kotlin.livevideo.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import app.config.AppConfig
import app.config.UserSession
import com.qualaro.robin.kotlin.livevideo.data.remote.model.TrackedProduct
import com.qualaro.robin.kotlin.network.ApiClient

/** Sends the live video and replay tracking events to the backend. */
class AnalyticsViewModel : ViewModel() {
    fun sendEvent(event: String, campaignId: String, products: List<TrackedProduct>, source: String) {
        val body = mapOf(
            "appId" to AppConfig.APP_ID,
            "event" to event,
            "campaignId" to campaignId,
            "source" to source,
            "email" to UserSession.getCurrentUser()?.email,
            "products" to products
        )
        // The caller gets no callback either way: a failure is only logged under the "tracking"
        // tag with the event name, and the parsed answer is discarded.
        ApiClient.request("POST", ApiClient.url("blynk/tracking"), body, Map::class.java)
            .execute({ Log.w("tracking", "$event not sent", it) }) { }
    }
}
