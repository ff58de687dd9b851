/*
 * Country names and codes parsed from the countries endpoint; every field may be null.
 */
package com.qualaro.robin.kotlin.data.model.remote.country

class CountryList(val countries: List<Country>? = null) {
    class Country(val name: String? = null, val code: String? = null)
}
