/*
 * One selectable value with its price strings and stock count; compareAtPrice and the stock count
 * may be null.
 */
package com.qualaro.robin.kotlin.data.remote.response.product

class VariantItem(val value: String, val price: String, val compareAtPrice: String?, val inventoryQuantity: Int?)
