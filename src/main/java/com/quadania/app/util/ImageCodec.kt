package com.quadania.app.util

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream

/** Rasmni o'qib, kichraytirib JPEG qiladi va base64 matn sifatida qaytaradi (serverga yuborish uchun). */
object ImageCodec {
    private const val MAX_SIDE = 1600

    /**
     * JPEG hajmi [maxBytes] dan oshmaguncha avval sifat (85 -> 55), keyin o'lcham (3/4 dan) kamaytiriladi.
     * O'qib bo'lmasa yoki rasm juda kichrayib ham sig'masa — null.
     */
    fun readAndCompressToBase64(resolver: ContentResolver, uri: Uri, maxBytes: Int = 1_500_000): String? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        var bmp = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return@runCatching null
        fun jpeg(b: Bitmap, q: Int): ByteArray = ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, q, it) }.toByteArray()
        var quality = 85
        var bytes = jpeg(bmp, quality)
        while (bytes.size > maxBytes) {
            if (quality > 55) {
                quality -= 15
            } else {
                if (bmp.width < 64 || bmp.height < 64) return@runCatching null
                bmp = Bitmap.createScaledBitmap(bmp, bmp.width * 3 / 4, bmp.height * 3 / 4, true)
            }
            bytes = jpeg(bmp, quality)
        }
        Base64.encodeToString(bytes, Base64.NO_WRAP)
    }.getOrNull()
}
