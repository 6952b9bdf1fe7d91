package com.quadania.app

import kotlinx.coroutines.flow.MutableStateFlow

/** share/push'dan kelgan deep-link uchun: quadania sxemasida birinchi, boshqa havolalarda oxirgi yo'l segmenti - dacha id'si. */
object DeepLink {
    val dachaId = MutableStateFlow<Int?>(null)
    /** ?review=1 bilan kelgan dacha id'si (taqriz yozish uchun). */
    val reviewDacha = MutableStateFlow<Int?>(null)
    /** ?from=&to= sana oralig'i (keyingi qidiruv uchun). */
    val pendingRange = MutableStateFlow<Pair<String, String>?>(null)

    fun handle(intent: android.content.Intent?) {
        val data = intent?.data ?: return
        val id = if (data.scheme == "quadania") data.pathSegments.firstOrNull()?.toIntOrNull()
                 else data.pathSegments.lastOrNull()?.toIntOrNull()
        // sana oralig'i (YYYY-MM-DD); format noto'g'ri yoki "from" >= "to" bo'lsa - null
        val rx = Regex("\\d{4}-\\d{2}-\\d{2}")
        val qf = data.getQueryParameter("from"); val qt = data.getQueryParameter("to")
        // This runs before the id check, so every intent resets the range, even one without a
        // valid id. Plain string comparison orders zero-padded YYYY-MM-DD correctly.
        pendingRange.value = if (qf != null && qt != null && qf.matches(rx) && qt.matches(rx) && qf < qt) qf to qt else null
        // A missing, zero or negative id leaves dachaId and reviewDacha unchanged.
        if (id == null || id <= 0) return
        dachaId.value = id
        if (data.getQueryParameter("review") == "1") reviewDacha.value = id
    }
}
