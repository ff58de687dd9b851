/*
 * Sets AppConfig's default typeface when the button is created; the static value is read at that
 * moment, so a later change affects only buttons made afterwards.
 */
package com.qualaro.robin.kotlin.customWidget

import android.content.Context
import android.util.AttributeSet
import app.config.AppConfig
import com.google.android.material.button.MaterialButton

/** A material button in the store's typeface. */
class CustomMaterialButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    MaterialButton(context, attrs) {
    init {
        typeface = AppConfig.TYPEFACE_DEFAULT
    }
}
