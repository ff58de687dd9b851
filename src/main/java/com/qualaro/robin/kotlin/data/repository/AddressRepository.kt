/*
 * Returns the request object for a GET of the country list; the caller still has to execute it.
 */
package com.qualaro.robin.kotlin.data.repository

import com.qualaro.robin.kotlin.data.model.remote.country.CountryList
import com.qualaro.robin.kotlin.network.ApiClient

class AddressRepository {
    fun getCountryList() = ApiClient.request("GET", ApiClient.url("shopify/countries"), null, CountryList::class.java)
}
