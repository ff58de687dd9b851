/*
 * Wraps OkHttp and Gson into a two-step call: request captures the method, URL, body and result
 * class, and execute does the sending. Execute serialises the body, enqueues the call on OkHttp's
 * threads, parses the answer and posts the outcome back through a main-thread Handler.
 * WishlistStore and CartStorage also use the public gson to store objects as JSON.
 */
package com.qualaro.robin.kotlin.network

import android.os.Handler
import android.os.Looper
import app.config.AppConfig
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

/**
 * JSON over HTTP to the app's backend and the store API, both under AppConfig.API_BASE_URL.
 * Results and errors are delivered on the main thread; an error answer's "message" becomes the
 * Throwable's message (null when the server gave none).
 */
object ApiClient {
    val gson = Gson()
    /**
     * One client serves every request, so connections and threads are pooled and shared.
     */
    private val client = OkHttpClient()
    private val main = Handler(Looper.getMainLooper())

    fun url(path: String) = AppConfig.API_BASE_URL + path

    fun <T> request(method: String, url: String, body: Any?, type: Class<T>) = Request(method, url, body, type)

    class Request<T>(
        private val method: String,
        private val url: String,
        private val body: Any?,
        private val type: Class<T>
    ) {
        fun execute(onError: (Throwable) -> Unit, onSuccess: (T) -> Unit) {
            // GET gets no body because OkHttp rejects one for GET; every other method sends JSON,
            // and a null body becomes "{}".
            val requestBody = if (method == "GET") null
            else gson.toJson(body ?: emptyMap<String, Any>()).toRequestBody("application/json".toMediaType())
            val request = okhttp3.Request.Builder().url(url).method(method, requestBody).build()
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    main.post { onError(e) }
                }

                override fun onResponse(call: Call, response: Response) {
                    val result = runCatching {
                        // use closes the response even when reading fails; a missing body throws
                        // here and ends up in onError.
                        val text = response.use { it.body!!.string() }
                        // A non-2xx status becomes an IOException whose message is the server's
                        // "message" field, or null.
                        if (!response.isSuccessful) throw IOException(errorMessage(text))
                        gson.fromJson(text, type)
                    }
                    // Reading and parsing run on the network thread, and only the callbacks run on
                    // the main thread; each request posts exactly one of onSuccess or onError.
                    main.post { result.fold(onSuccess, onError) }
                }
            })
        }
    }

    private fun errorMessage(text: String): String? = runCatching {
        // An unparsable or empty body, a non-object body, or a missing or non-string "message" all
        // yield null.
        gson.fromJson(text, JsonObject::class.java).get("message").asString
    }.getOrNull()
}
