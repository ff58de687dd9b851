package com.qualaro.robin.kotlin.data.model.remote.address

/** The address form's fields as the user typed them. */
class AddressFormData(
    var addressId: String? = null,
    var firstName: String? = null,
    var lastName: String? = null,
    var address1: String? = null,
    var address2: String? = null,
    var city: String? = null,
    var state: String? = null,
    var country: String? = null,
    var postalCode: String? = null,
    var phoneNumber: String? = null
)
