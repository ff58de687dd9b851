/*
 * Returns fixed translation lookup keys for replay page labels.
 */
package com.qualaro.robin.kotlin.constants

object TranslationKeys {
    fun replayProductWentLive() = "replay_page_label_product_went_live"
    fun replayNoVariantsAvailable() = "replay_page_label_no_variants_available"
}
