/*
 * Nullable models for the reservation list. Reserved and expired entries share ReservedItem,
 * waitlisted entries have no end time or source id, and all three wrap the same ProductDetail.
 */
package com.qualaro.robin.kotlin.livevideo.model.response.reservation

/** The signed-in user's reservations, as the backend lists them. */
class ReservationResponse(
    val status: String? = null,
    val statusCode: Int? = null,
    val message: String? = null,
    val data: ReservationData? = null
)

/**
 * WaitlistedTabFragment treats a null waitlisted list like an empty one, because it checks with
 * isNullOrEmpty.
 */
class ReservationData(
    val reserved: List<ReservedItem>? = null,
    val waitlisted: List<WaitlistedItem>? = null,
    val expired: List<ReservedItem>? = null,
    val noteAttr: NoteAttr? = null
)

class NoteAttr(val key: String? = null, val value: String? = null)

class ReservedItem(
    val reservationId: String? = null,
    val reservationEndTime: String? = null,
    val liveOrWalldropId: String? = null,
    val productDetail: ProductDetail? = null
)

class WaitlistedItem(
    val reservationId: String? = null,
    val productDetail: ProductDetail? = null
)

/**
 * quantity is a non-null Int that defaults to 0, while every other field defaults to null.
 */
class ProductDetail(
    val productId: String? = null,
    val productTitle: String? = null,
    val image: String? = null,
    val sku: String? = null,
    val sellingPrice: String? = null,
    val retailPrice: String? = null,
    val quantity: Int = 0,
    val variantId: String? = null,
    val variantTitle: String? = null,
    val campaignId: String? = null
)
