/*
 * The request body for reserving one product: the item's details plus app id, user email and
 * liveOrWalldropId.
 */
package com.qualaro.robin.kotlin.livevideo.model.request.reservation

class ReservationRequest(
    val product: ReservationItemRequest,
    val appId: String,
    val userEmail: String,
    val liveOrWalldropId: String
)

/**
 * Every item field is nullable, while the outer request requires all four of its values.
 */
class ReservationItemRequest(
    val productId: String?,
    val image: String?,
    val productTitle: String?,
    val sku: String?,
    val sellingPrice: String?,
    val retailPrice: String?,
    val quantity: Int?,
    val variantId: String?,
    val variantTitle: String?,
    val campaignId: String?
)
