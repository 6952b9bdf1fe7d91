/*
 * Renders a string as a QR bitmap requested at 512×512, with ZXing encoding it as UTF-8 with a
 * one-module margin.
 */
package com.quadania.app.util

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** Matnni QR-kod rasmiga aylantiradi (oq fonda qora katakchalar). */
fun qrBitmap(payload: String): Bitmap {
    val m = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 512, 512, mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.CHARACTER_SET to "UTF-8"))
    // Row-major order: index i reads column i % width and row i / width, which is the layout
    // createBitmap expects.
    val pixels = IntArray(m.width * m.height) { i -> if (m.get(i % m.width, i / m.width)) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, m.width, m.height, Bitmap.Config.ARGB_8888)
}
