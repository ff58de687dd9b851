/*
 * Each function returns a constant key for one address field's placeholder; nothing is looked up
 * here.
 */
package com.qualaro.robin.kotlin.localization

/** Translation keys of the address form's hints. */
object HintTranslations {
    fun firstNameKey() = "address_page_placeholder_first_name"
    fun lastNameKey() = "address_page_placeholder_last_name"
    fun address1Key() = "address_page_placeholder_address1"
    fun address2Key() = "address_page_placeholder_address2"
    fun cityKey() = "address_page_placeholder_city"
    fun stateKey() = "address_page_placeholder_state"
    fun zipcodeKey() = "address_page_placeholder_zipcode"
    /**
     * The key ends in "phone", not "phone_number".
     */
    fun phoneNumberKey() = "address_page_placeholder_phone"
}
