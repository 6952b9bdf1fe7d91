package com.quadania.app.data.api

import com.quadania.app.BuildConfig
import com.quadania.app.data.local.LocalStore
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Retrofit client of the app's server. The base URL comes from the setting `quadania.api.url`
 * (system property) or `QUADANIA_API_URL` (environment variable), else BuildConfig.API_BASE_URL.
 * Every call carries the account token that LocalStore keeps.
 */
object ApiClient {
    fun baseUrl(): String =
        (System.getProperty("quadania.api.url") ?: System.getenv("QUADANIA_API_URL") ?: BuildConfig.API_BASE_URL)
            .let { if (it.endsWith("/")) it else "$it/" }

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val token = LocalStore.authToken
            val req = chain.request()
            chain.proceed(if (token.isNullOrBlank()) req else req.newBuilder().header("Authorization", "Bearer $token").build())
        }
        .build()

    @Volatile private var built: Pair<String, ApiService>? = null

    val service: ApiService
        get() {
            val url = baseUrl()
            built?.let { if (it.first == url) return it.second }
            return Retrofit.Builder().baseUrl(url).client(http)
                .addConverterFactory(GsonConverterFactory.create()).build()
                .create(ApiService::class.java).also { built = url to it }
        }

    val api: ApiService get() = service

    /** URL of a listing photo by its file id. */
    fun photoUrl(fileId: String): String = baseUrl() + "api/photos/" + fileId

    /** A server path (e.g. "media/x.jpg") as an absolute URL on the API host. */
    fun absUrl(path: String): String =
        if (path.startsWith("http://") || path.startsWith("https://")) path else baseUrl() + path.trimStart('/')
}
