package com.quadania.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quadania.app.MainActivity
import com.quadania.app.TestBackend
import com.quadania.app.data.local.LocalStore
import com.quadania.app.util.DateUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The dacha detail through the app: a dacha opened by its link, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class DetailScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = TestBackend()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val store get() = LocalStore.get(ctx)

    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun stop() { scenario?.close(); backend.stop() }

    private fun open(id: Int, review: Boolean = false, shown: String) {
        store.setOnboardingDone()
        TestBackend.startProviders()
        val uri = "quadania://dacha/$id" + if (review) "?review=1" else ""
        scenario = ActivityScenario.launch(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(ctx, MainActivity::class.java))
        waitFor(shown)
    }

    private fun waitFor(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for a condition while the app runs (its main thread too). */
    private fun until(condition: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); condition() }

    /** Scrolls the detail's list to the text, then finds it. */
    private fun scrolledTo(text: String) =
        compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performScrollToNode(hasText(text, substring = true))

    private fun day(n: Int) = DateUtils.addDays(DateUtils.today(), n)

    private fun pickDates(from: String, to: String) {
        compose.onNodeWithText("Sanalarni tanlang").performClick()
        listOf(from, to).forEach { date ->
            if (compose.onAllNodesWithContentDescription(date).fetchSemanticsNodes().isEmpty()) compose.onNodeWithContentDescription("Keyingi oy").performClick()
            compose.onNodeWithContentDescription(date).performClick()
        }
        compose.onNodeWithText("Tanlash").performClick()
    }

    @Test fun showsFactsAndTheTotalForChosenDatesAndGuests() {
        open(3, shown = "Mevali bog' ichidagi shinam dacha")
        compose.onNodeWithText("6 kishigacha • 3 xona").assertExists()
        // Day prices on +5 and +6 (1 100 000 each); capacity 6, so a 7th guest adds 50 000 a night.
        pickDates(day(5), day(7))
        repeat(5) { compose.onNodeWithContentDescription("Ko'paytirish").performClick() }
        compose.onNodeWithText("Jami: 2 300 000 so'm").assertExists()
        scrolledTo("Qo'shimcha mehmonlar (1 × 50 000)")
        assertEquals(3, store.getRecentlyViewedIds().first())
        assertEquals(1, backend.state()["dachas"].asJsonArray.first { it.asJsonObject["id"].asInt == 3 }.asJsonObject["views"].asInt)
    }

    @Test fun aBusyDateCannotBeChosenNorBooked() {
        backend.login(TestBackend.GUEST, TestBackend.GUEST_PHONE, "guest")
        open(1, shown = "Chorvoq suv ombori yonida")
        compose.onNodeWithText("Sanalarni tanlang").performClick()
        if (compose.onAllNodesWithContentDescription(day(10)).fetchSemanticsNodes().isEmpty()) compose.onNodeWithContentDescription("Keyingi oy").performClick()
        compose.onNodeWithContentDescription(day(10)).assertIsNotEnabled()
        compose.onNodeWithText("Tanlash").performClick()
        // A range around the busy night is refused when booking.
        pickDates(day(9), day(11))
        compose.onNodeWithText("Hozir bron qilish").performClick()
        compose.onNodeWithText("Tanlangan sanalarda dacha band").assertExists()
        assertEquals(6, backend.state()["bookings"].asJsonArray.size())
    }

    @Test fun aPostedReviewShows() {
        // Aziz has a pending booking at Qibray Villa, so he may review it; the review link opens the form.
        backend.login(TestBackend.GUEST, TestBackend.GUEST_PHONE, "guest")
        open(4, review = true, shown = "Dachani baholang")
        compose.onNodeWithText("Fikringizni yozing...").performTextInput("Karaoke zo'r ekan")
        compose.onNodeWithContentDescription("4 yulduz").performClick()
        compose.onNodeWithText("Yuborish").performClick()
        until { compose.onAllNodesWithText("Dachani baholang").fetchSemanticsNodes().isEmpty() }
        scrolledTo("Karaoke zo'r ekan")
        compose.onNodeWithText("Karaoke zo'r ekan").assertExists()
        assertEquals(4, backend.state()["reviews"].asJsonArray.last().asJsonObject["stars"].asInt)
    }

    @Test fun aQuestionGetsItsAnswer() {
        open(1, shown = "Chorvoq suv ombori yonida")
        scrolledTo("So'rash")
        compose.onNodeWithText("Dacha haqida savol").performTextInput("Basseyn bormi?")
        compose.onNodeWithText("So'rash").performClick()
        waitFor("«Chorvoq Oromgohi» — Chorvoq")
    }

    @Test fun bookingWithoutAnAccountAsksToRegister() {
        open(2, shown = "Chimyon tog'lari etagida")
        pickDates(day(2), day(4))
        compose.onNodeWithText("Hozir bron qilish").performClick()
        compose.onNodeWithText("Ro'yxatdan o'ting").assertExists()
        assertEquals(emptyList<Any>(), store.getBookingRequests())
    }

    @Test fun aBookingRequestReachesTheStandIn() {
        backend.login(TestBackend.GUEST, TestBackend.GUEST_PHONE, "guest").userName = "Aziz Toshmatov"
        open(2, shown = "Chimyon tog'lari etagida")
        pickDates(day(2), day(4))
        compose.onNodeWithText("Hozir bron qilish").performClick()
        until { store.getBookingRequests().firstOrNull()?.remoteBookingId != null }
        val booking = backend.state()["bookings"].asJsonArray.last().asJsonObject
        assertEquals(store.getBookingRequests().single().remoteBookingId, booking["id"].asInt)
        assertEquals(listOf(2, 201, 2), listOf(booking["dacha_id"].asInt, booking["user_id"].asInt, booking["nights"].asInt))
        until { backend.state()["messages"].asJsonObject["direct"].asJsonArray.any { "Yangi bron so'rovi" in it.toString() } }
    }
}
