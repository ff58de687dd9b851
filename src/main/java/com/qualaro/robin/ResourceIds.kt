package com.qualaro.robin

import com.shopwhitetree.R

/** The view ids the reservation screens look up. */
object ResourceIds {
    val rlReservation = R.id.rlReservation
    val tabReservation = R.id.tabReservation
    val vpReservation = R.id.vpReservation
    val shimmerReservation = R.id.shimmerReservation
    val reservedListLayout = R.id.reservedListLayout
    val emptyReservationImage = R.id.emptyReservationImage
    val reservedRecyclerView = R.id.reservedRecyclerView
    val checkoutButton = R.id.checkoutButton
    val product_image = R.id.product_image
    val product_title = R.id.product_title
    val selling_price = R.id.selling_price
    val retail_price = R.id.retail_price
    val variant_title = R.id.variant_title
    val end_time = R.id.end_time
    val check_box = R.id.check_box
    val timer_text = R.id.timer_text
    val status_layout = R.id.status_layout
    val row_layout = R.id.row_layout
    val remove_button = R.id.remove_button
    val add_button = R.id.add_button
    val divider = R.id.divider
}
