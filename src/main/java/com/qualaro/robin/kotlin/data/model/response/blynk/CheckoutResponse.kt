/*
 * A checkout reply with status, code and message, plus data on whether the checkout is the same
 * one and its reserve ids and id; every field defaults to null.
 */
package com.qualaro.robin.kotlin.data.model.response.blynk

class CheckoutResponse(
    val status: String? = null,
    val statusCode: Int? = null,
    val message: String? = null,
    val data: Data? = null
) {
    class Data(val isSameCheckout: Boolean? = null, val checkoutData: CheckoutData? = null)

    class CheckoutData(val checkoutReserveIds: List<String>? = null, val checkoutId: String? = null)
}
