package com.qualaro.widget.other

import com.qualaro.robin.kotlin.customWidget.CustomTextView

/** The same store-typeface text view as CustomTextView. */
typealias FontTextView = CustomTextView
