/*
 * Fetches one page of a category's replay videos from the backend. It hands the parsed
 * ReplayVideosResponse or the error straight to the caller's lambdas and keeps no state of its
 * own.
 */
package com.qualaro.robin.kotlin.data.viewmodel

import android.net.Uri
import androidx.lifecycle.ViewModel
import app.config.AppConfig
import com.qualaro.robin.kotlin.app
import com.qualaro.robin.kotlin.network.ApiClient

class ReplayVideosResponse(val status: String = "", val message: String? = null, val videos: List<ReplayVideo>? = null)

class ReplayVideo(
    val value: String? = null,
    val title: String? = null,
    val image: String? = null,
    val views: Long? = null,
    val start_time: Long? = null
)

/** Pages through the replay videos of a category, newest first. */
class ReplayVideoViewModel : ViewModel() {
    fun fetchReplayVideos(
        category: String,
        startTime: String,
        cursor: String,
        onSuccess: (ReplayVideosResponse) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // Without a connection no request is made, and onError gets a Throwable with the message
        // NO INTERNET CONNECTION.
        if (!app.hasInternet()) return onError(Throwable("NO INTERNET CONNECTION"))
        // Every query value is URL-encoded, so an empty cursor still sends cursor= with no value.
        val path = "blynk/replay_videos?app_id=" + Uri.encode(AppConfig.APP_ID) + "&category=" + Uri.encode(category) +
            "&start_time=" + Uri.encode(startTime) + "&cursor=" + Uri.encode(cursor)
        // The callbacks are passed through unchanged, so they run wherever execute delivers
        // results.
        ApiClient.request("GET", ApiClient.url(path), null, ReplayVideosResponse::class.java).execute(onError, onSuccess)
    }
}
