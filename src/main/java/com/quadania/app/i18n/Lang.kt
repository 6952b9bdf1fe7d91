package com.quadania.app.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.quadania.app.data.local.LocalStore

/** Qo'llab-quvvatlanadigan tillar. */
val LANGUAGES: List<Pair<String, String>> = listOf("" to "", "" to "", "" to "", "" to "")

/** Faol til bo'yicha matnni tanlaydi (LocalStore.language ni kuzatadi — til o'zgarsa qayta chizadi). */
@Composable
fun tr(uz: String, ru: String, en: String): String = when (LocalStore.language.collectAsState().value) {
    "" -> ru
    "" -> en
    else -> uz
}
