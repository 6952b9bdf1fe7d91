package com.quadania.app.data.repository

import com.quadania.app.data.api.ApiClient
import com.quadania.app.data.api.ApiService
import com.quadania.app.data.model.AuthAccount
import com.quadania.app.data.model.Dacha
import com.quadania.app.data.model.RequestCodeRequest
import com.quadania.app.data.model.Review
import com.quadania.app.data.model.Stats
import com.quadania.app.data.model.SubmitReviewRequest
import com.quadania.app.data.model.SubmitReviewResponse
import com.quadania.app.data.model.VerifyCodeRequest

class DachaRepository(private val api: ApiService = ApiClient.service) {
    // Dachalar ro'yxati keshi faqat xotirada, barcha repository nusxalari uchun umumiy.
    private companion object {
        @Volatile
        var cacheList: List<Dacha>? = null

        @Volatile
        var cacheAt: Long = 0L
    }

    suspend fun listDachalar(force: Boolean = false): List<Dacha> {
        val now = System.currentTimeMillis()
        // force skips the cache. Otherwise a list fetched under 45 s ago is reused. cacheAt
        // records when this call started, not when the fetch finished.
        cacheList?.let { cached ->
            if (!force && now - cacheAt < DACHALAR_TTL_MS) return cached
        }
        val primaryImages = api.getDachalar()
        val primary = primaryImages
            .map { dacha ->
                val original = dacha.location
                // Strips leading non-letter, non-digit characters and collapses whitespace: "📍
                // Bo'stonliq   tumani " becomes "Bo'stonliq tumani".
                val cleaned = original.replace(Regex("^[^\\p{L}\\p{N}]+"), "").replace(Regex("\\s+"), " ").trim()
                if (cleaned != original) dacha.copy(location = cleaned) else dacha
            }
        cacheList = primary
        cacheAt = now
        return primary
    }

    fun invalidateDachalarCache() {
        // Clearing the list alone forces a refetch, because the TTL check runs only when a list is
        // cached.
        cacheList = null
    }

    suspend fun reviewsFor(dachaId: Int): List<Review> {
        val allReviews = api.getReviews()
        return allReviews.filter { it.dachaId == dachaId }
    }

    suspend fun submitReview(request: SubmitReviewRequest): SubmitReviewResponse {
        // A network exception becomes a failed response instead of propagating.
        val response = runCatching { api.submitReview(request) }.getOrElse {
            return SubmitReviewResponse(false, error = "Tarmoq xatosi")
        }
        if (response.isSuccessful) {
            return response.body()
                ?: SubmitReviewResponse(false, error = "Serverdan bo'sh javob keldi")
        }
        // An unreadable error body becomes "". The message then falls back from the "error" field
        // to the first 160 characters of the body, then to fixed text.
        val body = runCatching { response.errorBody()?.string().orEmpty() }.getOrDefault("")
        val message = jsonField(body, "error")
            ?: body.take(160).ifBlank { "Server sababini bildirmadi" }
        return SubmitReviewResponse(
            ok = false,
            error = message,
            notEligible = jsonBool(body, "not_eligible"),
            duplicate = jsonBool(body, "duplicate"),
        )
    }

    suspend fun getStats(): Stats = api.getStats()

    suspend fun requestPhoneCode(
        phone: String,
        register: Boolean = false,
        newAccount: Boolean = false,
    ): CodeRequestResult {
        val response = runCatching {
            api.requestPhoneCode(RequestCodeRequest(phone, register, newAccount))
        }.getOrDefault(null)

        if (response == null || !response.isSuccessful) {
            return CodeRequestResult(ok = false)
        }
        val body = response.body()
        val error = body?.error
        return when {
            body != null && body.ok -> CodeRequestResult(
                ok = true,
                serverCode = body.code,
                deliveredVia = body.deliveredVia,
            )
            error == "already_registered" -> CodeRequestResult(
                ok = false,
                alreadyRegistered = true,
                error = error,
            )
            // Order matters: a successful body wins first, and any error other than
            // "not_registered" (including none at all) is a plain failure.
            error == null || error != "not_registered" -> CodeRequestResult(
                ok = false,
                error = error,
            )
            else -> CodeRequestResult(
                ok = false,
                notRegistered = true,
                error = error,
            )
        }
    }

    suspend fun verifyPhoneCode(phone: String, code: String, ism: String?): AuthAccount {
        val response = runCatching { api.verifyPhoneCode(VerifyCodeRequest(phone, code, ism)) }.getOrNull()
        if (response != null && response.isSuccessful) {
            val body = response.body()
            // The typed name wins over the server's, and the phone is always the one just
            // verified.
            return if (body?.ok == true) {
                // Foydalanuvchi kiritgan ismni va raqamni biriktiramiz.
                body.copy(ism = ism ?: body.ism, phone = phone)
            } else {
                AuthAccount(ok = false, error = body?.error ?: "Kod noto'g'ri")
            }
        }
        // A thrown call, 404 or 405 counts as the server being unreachable, so its error body is
        // never parsed.
        if (response == null || response.code() == 404 || response.code() == 405) {
            return AuthAccount(
                ok = false,
                error = "Server javob bermadi. Internet aloqasini tekshirib qayta urinib ko'ring.",
            )
        }
        val raw = runCatching { response.errorBody()?.string().orEmpty() }.getOrDefault("")
        // Server foydalanuvchini bloklagan bo'lsa `blocked=true` keladi.
        if (jsonBool(raw, "blocked")) {
            return AuthAccount(
                ok = false,
                blocked = true,
                error = jsonField(raw, "error"),
            )
        }
        return AuthAccount(
            ok = false,
            error = if (raw.isNotBlank()) raw.take(160) else "Kod tasdiqlanmadi",
        )
    }

}

private const val DACHALAR_TTL_MS = 45_000L
