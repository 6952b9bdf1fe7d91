/*
 * Formats som amounts for display; init reads the device's first locale once, and full groups
 * thousands with a space.
 */
package com.quadania.app.util

import android.content.Context
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/** So'm summalarini ko'rsatish: to'liq son, minglar bo'sh joy bilan ajratilgan ("1 500 000"). */
object Money {
    @Volatile private var locale: Locale = Locale.US

    fun init(context: Context) {
        locale = context.resources.configuration.locales[0] ?: Locale.US
    }

    fun full(amount: Long): String {
        // Only the separator is overridden, so 1500000 becomes "1 500 000" whatever the locale.
        val symbols = DecimalFormatSymbols(locale).apply { groupingSeparator = ' ' }
        return DecimalFormat("#,##0", symbols).format(amount)
    }
}
