/*
 * Fetches a daily forecast from an Open-Meteo style endpoint and turns it into WeatherDay rows.
 * forecast runs the blocking OkHttp call on the IO dispatcher and reads the parallel arrays under
 * "daily" by index. It then maps each WMO code to an Uzbek label. A failure, a non-2xx reply or an
 * empty list all yield null.
 */
package com.quadania.app.util

import com.google.gson.JsonParser
import com.quadania.app.data.api.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/** Bir kunlik prognoz: sana (yyyy-MM-dd), WMO kodi, nomi, eng yuqori/past harorat va yomg'ir ehtimoli (%). */
data class WeatherDay(
    val date: String,
    val code: Int,
    val label: String,
    val maxC: Int,
    val minC: Int,
    val rainMaxPct: Int,
)

/**
 * Open-Meteo shaklidagi kunlik prognoz. Manzil sozlamasi: `quadania.weather.url` (system property)
 * yoki `QUADANIA_WEATHER_URL`, bo'lmasa API manzili (ApiClient.baseUrl()).
 */
object Weather {
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * A system property wins over the environment variable, which wins over the API base; a
     * trailing slash is added so "v1/forecast" joins cleanly.
     */
    private fun baseUrl(): String =
        (System.getProperty("quadania.weather.url") ?: System.getenv("QUADANIA_WEATHER_URL") ?: ApiClient.baseUrl())
            .let { if (it.endsWith("/")) it else "$it/" }

    /** 7 kunlik prognoz; tarmoq yoki javob xatosida null (karta ko'rsatilmaydi). */
    suspend fun forecast(lat: Double, lng: Double): List<WeatherDay>? = withContext(Dispatchers.IO) {
        // A missing key, a null body or a shorter array throws inside runCatching and ends as null
        // rather than as a partial list.
        runCatching {
            val url = baseUrl() + "v1/forecast?latitude=$lat&longitude=$lng" +
                "&daily=weathercode,temperature_2m_max,temperature_2m_min,precipitation_probability_max&timezone=auto"
            http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) return@runCatching null
                val daily = JsonParser.parseString(resp.body!!.string()).asJsonObject.getAsJsonObject("daily")
                val time = daily.getAsJsonArray("time")
                val codes = daily.getAsJsonArray("weathercode")
                val tMax = daily.getAsJsonArray("temperature_2m_max")
                val tMin = daily.getAsJsonArray("temperature_2m_min")
                val rain = daily.getAsJsonArray("precipitation_probability_max")
                (0 until time.size()).map { i ->
                    val code = codes[i].asInt
                    // roundToInt goes to the nearest integer with ties upward, so 21.5 gives 22
                    // and -2.5 gives -2.
                    WeatherDay(
                        date = time[i].asString,
                        code = code,
                        label = label(code),
                        maxC = tMax[i].asDouble.roundToInt(),
                        minC = tMin[i].asDouble.roundToInt(),
                        // Ehtimol berilmagan kun (null) — 0%.
                        rainMaxPct = rain?.get(i)?.takeIf { !it.isJsonNull }?.asInt ?: 0,
                    )
                }.takeIf { it.isNotEmpty() }
            }
        }.getOrNull()
    }

    /** WMO ob-havo kodi nomi (DetailExtras'dagi ikonka guruhlari bilan bir xil). */
    private fun label(code: Int): String = when (code) {
        // Codes not listed, such as 4 or 60, fall to the else branch and get "Bulutli", the same
        // label as code 3.
        0 -> "Ochiq"
        1, 2 -> "Qisman bulutli"
        3 -> "Bulutli"
        45, 48 -> "Tuman"
        in 51..57 -> "Shivalama"
        in 61..67, in 80..82 -> "Yomg'ir"
        in 71..77, in 85..86 -> "Qor"
        in 95..99 -> "Momaqaldiroq"
        else -> "Bulutli"
    }
}
