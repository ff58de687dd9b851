/*
 * Adds or removes a product on the signed-in user's backend wishlist by posting the app id, email,
 * product id and variant id to a path named by the action. It reports only success or failure,
 * through WishlistCallback on the main thread.
 */
package core.shared.api

import app.config.AppConfig
import app.config.UserSession
import com.qualaro.robin.kotlin.network.ApiClient

/** The signed-in user's wishlist on the backend. */
object WishlistApi {
    interface WishlistCallback {
        fun success()
        fun failure()
    }

    fun add(productId: String?, variantId: String?, callback: WishlistCallback) = send("add", productId, variantId, callback)

    fun remove(productId: String?, variantId: String?, callback: WishlistCallback) = send("remove", productId, variantId, callback)

    private fun send(action: String, productId: String?, variantId: String?, callback: WishlistCallback) {
        val body = mapOf(
            "appId" to AppConfig.APP_ID,
            "email" to UserSession.getCurrentUser()?.email,
            "productId" to productId,
            "variantId" to variantId
        )
        // The answer is parsed as a Map and ignored; any error, including an unparsable body,
        // calls failure.
        ApiClient.request("POST", ApiClient.url("blynk/wishlist/$action"), body, Map::class.java)
            .execute({ callback.failure() }) { callback.success() }
    }
}
