/*
 * A nullable model of a product with images, options and variants as parsed from the backend. Only
 * the stock and price fields of Product and Variant are var, so they alone can change after
 * parsing.
 */
package com.qualaro.robin.kotlin.livevideo.data.model.response

/** A store product as the live video lists it. Prices are decimal strings, as the store gives them. */
class Product(
    val id: Long? = null,
    val title: String? = null,
    val vendor: String? = null,
    val handle: String? = null,
    val image: Image? = null,
    val images: List<Image?>? = null,
    val options: List<Option?>? = null,
    val variants: List<Variant?>? = null,
    val optionString: String? = null,
    val optionTitle: String? = null,
    val sku: String? = null,
    val barcode: String? = null,
    var availableQuantity: Int? = null,
    var sellingPrice: String? = null,
    var retailPrice: String? = null
) {
    class Image(val id: Long? = null, val src: String? = null)

    /**
     * values lists the choices for this option, such as S, M and L; OptionAdapter offers only
     * those found in some variant title.
     */
    class Option(val name: String? = null, val values: List<String>? = null)

    /**
     * OptionAdapter splits a variant's title on " / " and reads the part at each option's index,
     * so in "M / Blue" M answers the first option.
     */
    class Variant(
        val id: String? = null,
        val productId: String? = null,
        val title: String? = null,
        val sku: String? = null,
        val barcode: String? = null,
        val adminGraphqlId: String? = null,
        val imageId: String? = null,
        val inventoryManagement: String? = null,
        val inventoryPolicy: String? = null,
        var inventoryQuantity: Int? = null,
        var price: String? = null,
        var compareAtPrice: String? = null
    )
}
