/*
 * Checks utility code under Robolectric with a plain Application, so the app's own Application
 * class is not created. It covers money grouping, date normalisation to ISO, the fixed rules'
 * reading of banned lines, image compression under a byte limit, weather parsing against
 * StubBackend, and a QR code round trip through ZXing.
 */
package com.quadania.app.util

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.quadania.stubs.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UtilTest {
    @Test fun moneyGroupsThousandsWithSpaces() {
        assertEquals("1 500 000", Money.full(1_500_000))
        assertEquals("950", Money.full(950))
    }

    @Test fun enteredDatesAreStoredAsIso() {
        assertEquals("2027-01-05", DateUtils.normalizeToIso("2027-1-5"))
        // Day-first inputs with dashes or dots give the same ISO date as a year-first input with
        // one-digit parts.
        assertEquals("2027-01-05", DateUtils.normalizeToIso("05-01-2027"))
        assertEquals("2027-01-05", DateUtils.normalizeToIso("05.01.2027"))
    }

    @Test fun aWomenOnlyLineLeavesTheMenOnlyRule() {
        val men = FixedRules.all.first { it.label == "Erkaklar" }
        // The test expects a banned "Women only" line to give true for the "Erkaklar" rule and a
        // banned "Men only" line to give false.
        assertTrue(FixedRules.state(men, allowed = emptyList(), banned = listOf("Women only")))
        assertFalse(FixedRules.state(men, allowed = emptyList(), banned = listOf("Men only")))
    }

    @Test fun imageCodecStaysUnderTheLimitAndUnreadableIsNull() {
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        val bmp = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888)
        // Colours vary with position, so the PNG is large and noisy and the codec has to work to
        // fit the limit. For example, pixel (100, 50) is rgb(188, 138, 136).
        for (x in 0 until 1200) for (y in 0 until 900) bmp.setPixel(x, y, Color.rgb(x * 7 % 256, y * 13 % 256, (x * y) % 256))
        val f = File(ctx.cacheDir, "p.png").apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val b64 = ImageCodec.readAndCompressToBase64(ctx.contentResolver, Uri.fromFile(f), maxBytes = 40_000)!!
        // The limit is checked on the decoded bytes, not on the Base64 text, which is about a
        // third longer.
        assertTrue(Base64.decode(b64, Base64.NO_WRAP).size <= 40_000)
        // A URI to a file that does not exist gives null rather than an exception.
        assertNull(ImageCodec.readAndCompressToBase64(ctx.contentResolver, Uri.fromFile(File(ctx.cacheDir, "none.jpg"))))
    }

    @Test fun weatherReadsTheDailyForecastAndFailsToNull() {
        val stub = StubBackend().apply { start() }
        try {
            // The property is set to the stub's base URL before Weather is called, and cleared in
            // finally so later tests do not see it.
            System.setProperty("quadania.api.url", stub.baseUrl)
            val days = runBlocking { Weather.forecast(41.3, 69.3) }!!
            assertEquals(7, days.size)
            assertTrue(days.all { it.date.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) && it.maxC >= it.minC && it.rainMaxPct in 0..100 && it.label.isNotBlank() })
            // A latitude of 123 is outside -90..90; the test expects that failure to come back as
            // null.
            assertNull(runBlocking { Weather.forecast(123.0, 69.3) })
        } finally {
            stub.stop(); System.clearProperty("quadania.api.url")
        }
    }

    @Test fun qrBitmapDecodesBackToItsPayload() {
        val payload = "QUADANIA|42|7|2026-06-01|2026-06-03|4"
        val bmp = qrBitmap(payload)
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // ZXing reads the bitmap's ARGB pixels row by row, and the binarizer turns them into black
        // and white before decoding.
        val result = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px))))
        assertEquals(payload, result.text)
    }
}
