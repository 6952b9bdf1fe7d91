/*
 * Unit checks of DeepLink.handle on ACTION_VIEW intents, reading its three observable values. That
 * state is static, so each test first resets dachaId, reviewDacha and pendingRange to null.
 */
package com.quadania.app

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    private fun open(uri: String) = DeepLink.handle(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))

    @Before fun reset() {
        DeepLink.dachaId.value = null; DeepLink.reviewDacha.value = null; DeepLink.pendingRange.value = null
    }

    /**
     * With the quadania scheme the id is the first path segment (7 from dacha/7/extra); with other
     * links it is the last segment (12).
     */
    @Test fun quadaniaSchemeTakesFirstSegmentOthersTheLast() {
        open("quadania://dacha/7/extra")
        assertEquals(7, DeepLink.dachaId.value)
        open("https://booking.example/share/dacha/12")
        assertEquals(12, DeepLink.dachaId.value)
        assertNull(DeepLink.reviewDacha.value)
    }

    /**
     * Zero, negative and non-numeric ids are ignored, leaving the earlier 5 and no review flag,
     * even with review=1.
     */
    @Test fun missingOrNonPositiveIdChangesNothing() {
        open("quadania://dacha/5")
        open("quadania://dacha/0")
        open("https://booking.example/dacha/-3")
        open("https://booking.example/dacha/abc?review=1")
        assertEquals(5, DeepLink.dachaId.value)
        assertNull(DeepLink.reviewDacha.value)
    }

    /**
     * The range is kept only when both dates are zero-padded and not reversed; otherwise it is
     * cleared to null.
     */
    @Test fun rangeKeptOnlyWhenBothValidAndOrdered() {
        open("quadania://dacha/5?from=2026-07-01&to=2026-07-04")
        assertEquals("2026-07-01" to "2026-07-04", DeepLink.pendingRange.value)
        open("quadania://dacha/5?from=2026-07-04&to=2026-07-01")
        assertNull(DeepLink.pendingRange.value)
        open("quadania://dacha/5?from=2026-7-1&to=2026-07-04")
        assertNull(DeepLink.pendingRange.value)
        open("quadania://dacha/5?from=2026-07-01")
        assertNull(DeepLink.pendingRange.value)
    }

    @Test fun reviewOneSetsTheReviewFlow() {
        open("quadania://dacha/9?review=1")
        assertEquals(9, DeepLink.reviewDacha.value)
        assertEquals(9, DeepLink.dachaId.value)
    }
}
