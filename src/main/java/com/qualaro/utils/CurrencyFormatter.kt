package com.qualaro.utils

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat

object CurrencyFormatter {
    fun getFormattedCurrency(amount: Float): String = NumberFormat.getCurrencyInstance().format(amount)

    /**
     * A discount percentage rounded up, e.g. 19.2 gives "20% off". Float noise such as 30.000002
     * is rounded off to three decimals first, so it gives "30% off".
     */
    fun getFormattedDiscount(percent: Float): String =
        DecimalFormat("#").apply { roundingMode = RoundingMode.CEILING }
            .format(percent.toBigDecimal().setScale(3, RoundingMode.HALF_UP)) + "% off"

    fun format(amount: Float?): String = amount?.let { getFormattedCurrency(it) } ?: ""
}
