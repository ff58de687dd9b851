/*
 * Returns fixed string keys used to look up translated labels; each function just returns its
 * literal and holds no state.
 */
package com.qualaro.robin.kotlin.labels

/** Translation keys of the live video and reservation labels. */
object BlynkLabelKeys {
    /**
     * The reservation_page_ keys cover the reservation screen's buttons, tab titles, expiry label
     * and alerts.
     */
    fun addButton() = "reservation_page_button_add"
    fun removeButton() = "reservation_page_button_remove"
    fun reservedKey() = "reservation_page_tab_reserved"
    fun waitlistedKey() = "reservation_page_tab_waitlisted"
    fun expiredKey() = "reservation_page_tab_expired"
    fun reservationExpired() = "reservation_page_label_expired"
    fun reservationProceedCheckout() = "reservation_page_button_proceed_checkout"
    fun productAddedAlert() = "reservation_page_alert_product_added"
    fun productRemovedAlert() = "reservation_page_alert_product_removed"
    fun removeProductAlert() = "reservation_page_alert_remove_product"

    /**
     * Groups the livevideo_page_ keys for the live video screen's toasts, labels and buttons.
     */
    object Strings {
        fun addedToCart() = "livevideo_page_toast_added_to_cart"
        fun reservationAddedToCart() = "livevideo_page_toast_added_to_reserved_cart"
        fun productInCartKey() = "livevideo_page_label_products_in_cart"
        fun makePaymentKey() = "livevideo_page_button_make_payment"
        fun noItemsInCartKey() = "livevideo_page_label_no_items_in_cart"
        fun watchLiveSaleKey() = "livevideo_page_button_watch_live_sale"
    }
}
