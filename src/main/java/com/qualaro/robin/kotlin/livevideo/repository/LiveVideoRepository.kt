/*
 * Requests the store's current live video for the configured app id and passes the parsed response
 * or the error to the given lambdas.
 */
package com.qualaro.robin.kotlin.livevideo.repository

import android.net.Uri
import app.config.AppConfig
import com.qualaro.robin.kotlin.livevideo.data.model.response.AudienceLiveVideoResponse
import com.qualaro.robin.kotlin.network.ApiClient

class LiveVideoRepository {
    /**
     * Returns this same instance, so calls made through api() reach the methods below.
     */
    fun api() = this

    /** The store's current live video with its products. */
    fun fetchAudienceLiveVideo(onError: (Throwable) -> Unit, onSuccess: (AudienceLiveVideoResponse) -> Unit) =
        ApiClient.request(
            "GET", ApiClient.url("blynk/live_video?app_id=" + Uri.encode(AppConfig.APP_ID)), null,
            AudienceLiveVideoResponse::class.java
        ).execute(onError, onSuccess)
}
