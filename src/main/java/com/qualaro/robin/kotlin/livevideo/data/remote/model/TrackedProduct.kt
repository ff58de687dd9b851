/*
 * The product id and title sent with an analytics event; both are mutable and nullable.
 */
package com.qualaro.robin.kotlin.livevideo.data.remote.model

class TrackedProduct(var productid: String?, var title: String?)
