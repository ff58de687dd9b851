/*
 * Carries reserve ids, user email, app id, checkout token and checkout id; every value may be
 * null.
 */
package com.qualaro.robin.kotlin.data.model.request.blynk

class CheckoutRequest(
    val reserveIds: String?,
    val email: String?,
    val appId: String?,
    val checkoutToken: String?,
    val checkoutId: String?
)
