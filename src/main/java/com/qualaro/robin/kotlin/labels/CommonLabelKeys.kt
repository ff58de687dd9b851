/*
 * Fixed keys for shared buttons and a loading label.
 */
package com.qualaro.robin.kotlin.labels

object CommonLabelKeys {
    fun okButton() = "common_button_ok"
    /**
     * Returns the same key as okButton.
     */
    fun okButtonTitle() = okButton()
    fun yes() = "common_button_yes"
    fun no() = "common_button_no"
    fun loadingDetails() = "common_label_loading_details"
}
