package com.qualaro.utils

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat

object CurrencyFormatter {
    fun getFormattedCurrency(amount: Float): String = NumberFormat.getCurrencyInstance().format(amount)

    /** A discount percentage rounded up, e.g. 19.2 gives "20% off". */
    fun getFormattedDiscount(percent: Float): String =
        DecimalFormat("#").apply { roundingMode = RoundingMode.CEILING }.format(percent) + "% off"

    fun format(amount: Float?): String = amount?.let { getFormattedCurrency(it) } ?: ""
}
