/*
 * Sets AppConfig's default typeface when the view is created; the static value is read at that
 * moment, so a later change affects only views made afterwards.
 */
package com.qualaro.robin.kotlin.customWidget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import app.config.AppConfig

/** A text view in the store's typeface. */
class CustomTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {
    init {
        typeface = AppConfig.TYPEFACE_DEFAULT
    }
}
