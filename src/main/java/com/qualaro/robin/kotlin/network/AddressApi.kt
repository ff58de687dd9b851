/*
 * Creates and updates the signed-in customer's addresses by sending the Address as JSON to one
 * endpoint. Create uses POST and update uses PUT with the id appended. ApiClient's Throwable is
 * turned into a message string for ApiCallback.
 */
package com.qualaro.robin.kotlin.network

import android.net.Uri
import app.config.Address
import app.config.UserSession
import com.qualaro.robin.network.ApiCallback
import com.qualaro.utils.ColorUtils

/** The signed-in customer's addresses at the store. An error without a message is "generic". */
object AddressApi {
    fun createAddress(address: Address, callback: ApiCallback<Address>) = send("POST", "", address, callback)

    /**
     * normalizeId keeps the last path segment before any query, e.g. "a/b/7?x=1" gives 7; a null
     * address gives an empty id, so the path ends in "/".
     */
    fun updateAddress(address: Address?, callback: ApiCallback<Address>) =
        send("PUT", "/" + ColorUtils.normalizeId(address?.getAddressID()), address, callback)

    private fun send(method: String, idPath: String, address: Address?, callback: ApiCallback<Address>) {
        // The email is URL-encoded; with no signed-in user it is empty, giving "?email=".
        val path = "shopify/customers/addresses$idPath?email=" + Uri.encode(UserSession.getCurrentUser()?.email.orEmpty())
        ApiClient.request(method, ApiClient.url(path), address, Address::class.java)
            .execute({ callback.onError(it.message?.takeIf { message -> message.isNotBlank() } ?: "generic") }) {
                callback.onSuccess(it)
            }
    }
}
