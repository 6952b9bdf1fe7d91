package com.quadania.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.quadania.app.MainActivity
import com.quadania.app.TestBackend
import com.quadania.app.data.local.LocalStore
import com.quadania.app.util.DateUtils

/** Drives the app from a test: a dacha opened by its link, dates picked on its detail, waits while the app runs. */
class DachaDriver(private val compose: ComposeTestRule, private val backend: TestBackend) {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    fun open(id: Int, review: Boolean = false, shown: String) {
        LocalStore.get(ctx).setOnboardingDone()
        val uri = "quadania://dacha/$id" + if (review) "?review=1" else ""
        backend.launch(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(ctx, MainActivity::class.java))
        waitFor(shown)
    }


    fun waitFor(text: String) = until { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for a condition while the app runs (its main thread too). */
    fun until(condition: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); condition() }

    fun day(n: Int) = DateUtils.addDays(DateUtils.today(), n)

    /** Check-in and check-out on the detail's calendar. */
    fun pickDates(from: String, to: String) {
        compose.onNodeWithText("Sanalarni tanlang").performClick()
        listOf(from, to).forEach { date ->
            if (compose.onAllNodesWithContentDescription(date).fetchSemanticsNodes().isEmpty()) compose.onNodeWithContentDescription("Keyingi oy").performClick()
            compose.onNodeWithContentDescription(date).performClick()
        }
        compose.onNodeWithText("Tanlash").performClick()
    }
}
