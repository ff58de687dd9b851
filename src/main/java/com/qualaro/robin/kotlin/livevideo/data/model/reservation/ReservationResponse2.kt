package com.qualaro.robin.kotlin.livevideo.data.model.reservation

/** The products, variants and variant titles the viewer has reserved during the live video. */
class ReservationResponse2(
    val productId: ArrayList<String> = ArrayList(),
    val variantTitle: ArrayList<String> = ArrayList(),
    val variantId: ArrayList<String> = ArrayList()
)
