/*
 * Drives the dacha detail screen end to end. Each test opens a dacha through DachaDriver's link
 * launch, acts on the composed UI, then checks what is shown and what TestBackend and LocalStore
 * recorded. One TestBackend is shared with the driver, so the driver's launches and the
 * assertions' backend.state() calls read the same data, and stop() ends it after each test. Tests
 * that need an account log in before opening the dacha; the test without a login expects the
 * register prompt instead of a booking.
 */
package com.quadania.app.ui

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.doubleClick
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
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import com.quadania.app.TestBackend
import com.quadania.app.data.local.LocalStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The dacha detail through the app: a dacha opened by its link, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class DetailScreenTest {
    /**
     * An empty rule launches no activity: backend.launch, called from the driver, starts
     * MainActivity, and the rule only finds and drives whatever is composed.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = TestBackend()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so every use calls LocalStore.get(ctx) again instead of holding one instance
     * across the test.
     */
    private val store get() = LocalStore.get(ctx)

    /**
     * Built with the same rule and backend as the test, so its waits and launches act on the same
     * screen and data as the assertions.
     */
    private val drive = DachaDriver(compose, backend)

    /**
     * Stops the backend after each test so the next test class starts its own.
     */
    @After fun stop() = backend.stop()

    /** Scrolls the detail's list to the text, then finds it. */
    private fun scrolledTo(text: String) =
        compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performScrollToNode(hasText(text, substring = true))

    /**
     * Opens dacha 3, picks a two-night stay, raises the guest count and checks the total, the
     * extra-guest line and the view recorded locally and on the server.
     */
    @Test fun showsFactsAndTheTotalForChosenDatesAndGuests() {
        drive.open(3, shown = "Mevali bog' ichidagi shinam dacha")
        compose.onNodeWithText("6 kishigacha • 3 xona").assertExists()
        // Day prices on +5 and +6 (1 100 000 each); capacity 6, so a 7th guest adds 50 000 a night.
        drive.pickDates(drive.day(5), drive.day(7))
        // The assertions expect the five taps to leave exactly one guest over capacity.
        repeat(5) { compose.onNodeWithContentDescription("Ko'paytirish").performClick() }
        // Worked total: two nights at 1 100 000 make 2 200 000, and one extra guest at 50 000 for
        // each of the two nights adds 100 000, giving 2 300 000.
        compose.onNodeWithText("Jami: 2 300 000 so'm").assertExists()
        // The extra-guest line sits lower in the scrolling list, so it is scrolled to rather than
        // looked up directly.
        scrolledTo("Qo'shimcha mehmonlar (1 × 50 000)")
        // Opening the detail puts dacha 3 at the head of the recently viewed ids.
        assertEquals(3, store.getRecentlyViewedIds().first())
        // The backend's view counter for dacha 3 reads 1 after this single opening.
        assertEquals(1, backend.state()["dachas"].asJsonArray.first { it.asJsonObject["id"].asInt == 3 }.asJsonObject["views"].asInt)
    }

    /**
     * Zooms the first gallery photo, pinches it back, then swipes, expecting the pager to move to
     * the second photo.
     */
    @Test fun aPhotoPinchedBackToItsSizePagesOnInTheGallery() {
        drive.open(3, shown = "Mevali bog' ichidagi shinam dacha")
        compose.onNodeWithText("Ko'rish").performClick()
        val first = compose.onNodeWithContentDescription("Rasm 1 / 3")
        // The double tap zooms the photo in; the pinch below starts from that zoomed state.
        first.performTouchInput { doubleClick() }
        // Lets the double tap's effect settle before the pinch gesture is sent.
        compose.waitForIdle()
        // Pinched from 2x back to 1x, the photo no longer holds the pager.
        first.performTouchInput { pinch(center - Offset(150f, 0f), center - Offset(15f, 0f), center + Offset(150f, 0f), center + Offset(15f, 0f)) }
        first.performTouchInput { swipeLeft() }
        compose.waitForIdle()
        // The photo descriptions count as "Rasm n / 3", so the second one showing proves the page
        // changed.
        compose.onNodeWithContentDescription("Rasm 2 / 3").assertIsDisplayed()
    }

    /**
     * Logs in as the guest, checks that day +10 of dacha 1 cannot be tapped in the picker, then
     * tries a range across it and expects the booking to be refused.
     */
    @Test fun aBusyDateCannotBeChosenNorBooked() {
        backend.login(TestBackend.GUEST, TestBackend.GUEST_PHONE, "guest")
        drive.open(1, shown = "Chorvoq suv ombori yonida")
        compose.onNodeWithText("Sanalarni tanlang").performClick()
        // The picker may open on a month that does not hold day +10; one tap on the next-month
        // arrow brings it into view.
        if (compose.onAllNodesWithContentDescription(drive.day(10)).fetchSemanticsNodes().isEmpty()) compose.onNodeWithContentDescription("Keyingi oy").performClick()
        // The busy day is drawn but disabled, so it cannot start or end a range.
        compose.onNodeWithContentDescription(drive.day(10)).assertIsNotEnabled()
        // Closes the picker before pickDates reopens it from the start.
        compose.onNodeWithText("Tanlash").performClick()
        // A range around the busy night is refused when booking.
        drive.pickDates(drive.day(9), drive.day(11))
        compose.onNodeWithText("Hozir bron qilish").performClick()
        // Nights +9 and +10 are picked, and +10 is busy, so booking reports the dates as taken.
        compose.onNodeWithText("Tanlangan sanalarda dacha band").assertExists()
        // The backend's bookings list still holds six entries, so the refused attempt added none.
        assertEquals(6, backend.state()["bookings"].asJsonArray.size())
    }

    @Test fun aPostedReviewShows() {
        // Aziz has a pending booking at Qibray Villa, so he may review it; the review link opens the form.
        backend.login(TestBackend.GUEST, TestBackend.GUEST_PHONE, "guest")
        // review = true adds "?review=1" to the link, which opens the rating form that the wait
        // looks for.
        drive.open(4, review = true, shown = "Dachani baholang")
        compose.onNodeWithText("Fikringizni yozing...").performTextInput("Karaoke zo'r ekan")
        compose.onNodeWithContentDescription("4 yulduz").performClick()
        compose.onNodeWithText("Yuborish").performClick()
        // The form's title disappearing marks that the review was sent and the form closed.
        drive.until { compose.onAllNodesWithText("Dachani baholang").fetchSemanticsNodes().isEmpty() }
        scrolledTo("Karaoke zo'r ekan")
        compose.onNodeWithText("Karaoke zo'r ekan").assertExists()
        // The newest review on the backend carries the four stars tapped above.
        assertEquals(4, backend.state()["reviews"].asJsonArray.last().asJsonObject["stars"].asInt)
    }

    /**
     * Sends a question about dacha 1 and waits for an answer naming the dacha and its location.
     */
    @Test fun aQuestionGetsItsAnswer() {
        drive.open(1, shown = "Chorvoq suv ombori yonida")
        scrolledTo("So'rash")
        compose.onNodeWithText("Dacha haqida savol").performTextInput("Basseyn bormi?")
        compose.onNodeWithText("So'rash").performClick()
        // The answer is matched by the dacha's name in guillemets and its place, as a substring,
        // not by a fixed reply text.
        drive.waitFor("«Chorvoq Oromgohi» — Chorvoq")
    }

    /**
     * With no login, pressing book shows the register prompt and stores nothing.
     */
    @Test fun bookingWithoutAnAccountAsksToRegister() {
        drive.open(2, shown = "Chimyon tog'lari etagida")
        drive.pickDates(drive.day(2), drive.day(4))
        compose.onNodeWithText("Hozir bron qilish").performClick()
        compose.onNodeWithText("Ro'yxatdan o'ting").assertExists()
        // No booking request is kept on the device when the guest has no account.
        assertEquals(emptyList<Any>(), store.getBookingRequests())
    }

    /**
     * Logs in as a named guest, books two nights at dacha 2 and checks that the request, the
     * booking and the owner's notice line up.
     */
    @Test fun aBookingRequestReachesTheStandIn() {
        // The session returned by login carries the user name that the booking sends along.
        backend.login(TestBackend.GUEST, TestBackend.GUEST_PHONE, "guest").userName = "Aziz Toshmatov"
        drive.open(2, shown = "Chimyon tog'lari etagida")
        drive.pickDates(drive.day(2), drive.day(4))
        compose.onNodeWithText("Hozir bron qilish").performClick()
        // The local request gets its remote id only after the backend answers, so the test waits
        // for it instead of reading right away.
        drive.until { store.getBookingRequests().firstOrNull()?.remoteBookingId != null }
        val booking = backend.state()["bookings"].asJsonArray.last().asJsonObject
        // single() also checks that exactly one request was stored locally; its remote id must be
        // the id of the backend's newest booking.
        assertEquals(store.getBookingRequests().single().remoteBookingId, booking["id"].asInt)
        // Dacha 2, user 201, and two nights from check-in at day +2 to check-out at day +4.
        assertEquals(listOf(2, 201, 2), listOf(booking["dacha_id"].asInt, booking["user_id"].asInt, booking["nights"].asInt))
        // The owner's "new booking request" notice lands among the direct messages, and the test
        // waits for it since it may arrive after the booking itself.
        drive.until { backend.state()["messages"].asJsonObject["direct"].asJsonArray.any { "Yangi bron so'rovi" in it.toString() } }
    }
}
