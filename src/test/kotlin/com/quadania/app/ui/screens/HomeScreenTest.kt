/*
 * Drives the home screen through MainActivity against TestBackend's five seeded dachas: keyword
 * search, the filter and sort sheet, nearby sort from a simulated location, date ranges from the
 * picker and from a search link, saved searches, favourites, and the home sections. The class runs
 * on a 400 by 2400 dp screen, so more of the list is laid out at once and rows can be compared by
 * their top edges. Each test goes through launch(), which marks onboarding done and waits for text
 * containing "dacha". Results are read from the count line and by checking that left-out dachas
 * are gone.
 */
package com.quadania.app.ui.screens

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.quadania.app.DeepLink
import com.quadania.app.MainActivity
import com.quadania.app.TestBackend
import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.model.BookingRequest
import com.quadania.app.data.model.BookingStatus
import com.quadania.app.util.DateUtils
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The home screen through MainActivity against the stand-in's seeded dachas 1..5. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class HomeScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = TestBackend()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val store get() = LocalStore.get(ctx)

    @After fun stop() = backend.stop()

    /**
     * The default intent starts MainActivity plainly; tests with a link pass their own intent.
     */
    private fun launch(intent: Intent = Intent(ctx, MainActivity::class.java)) {
        store.setOnboardingDone()
        backend.launch(intent)
        // Any text holding "dacha", such as the count line, shows that the list has loaded.
        waitFor("dacha")
    }

    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    private fun gone(text: String) = compose.onNodeWithText(text).assertDoesNotExist()
    /**
     * A row's top edge in the root; a smaller value means the row is higher on the screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /** Filter sheet: taps the chip, then the sheet's own "show" button closes it. */
    private fun filter(chip: String) {
        compose.onNodeWithContentDescription("Filtrlar").performClick()
        // The chip is looked up inside the dialog so same-named text on the home screen behind it
        // is not matched.
        compose.onNode(hasText(chip) and hasAnyAncestor(isDialog())).performClick()
        // Matched by substring, since the button's label holds the word "ko'rsatish" among other
        // text.
        compose.onNode(hasText("ko'rsatish", substring = true)).performClick()
        compose.waitForIdle()
    }

    private fun day(offset: Int) = DateUtils.addDays(DateUtils.today(), offset)

    @Test fun keywordNarrowsTheList() {
        launch()
        // Replaces the search field's text so only the keyword is searched.
        compose.onNode(hasSetTextAction()).performTextReplacement("Chimyon")
        waitFor("1 ta dacha topildi")
        compose.onNodeWithText("Chimyon Tog' Uyi").assertExists()
        gone("Oqtosh Bog'i")
    }

    @Test fun filterNarrowsTheList() {
        launch()
        // Of the five dachas, the "10+" chip leaves three.
        filter("10+")
        waitFor("3 ta dacha topildi")
        compose.onNodeWithText("Qibray Villa").assertExists()
        gone("Oqtosh Bog'i")
        gone("Yusufxona Dam Olish")
    }

    @Test fun sortOrdersTheList() {
        launch()
        filter("Arzon → qimmat")
        waitFor("5 ta dacha topildi")
        // Rows listed in the order expected from cheapest to dearest, mapped to their top edges.
        val order = listOf("Oqtosh Bog'i", "Chorvoq Oromgohi", "Yusufxona Dam Olish", "Chimyon Tog' Uyi", "Qibray Villa").map(::top)
        // The tops equal their own sorted copy only if each row is above the next, for example
        // 120, 340, 560 stays as it is.
        assertEquals(order.sorted(), order)
    }

    @Test fun nearbySortUsesTheDeviceLocation() {
        // Location permission, an enabled GPS provider and a known fix are set before launch so
        // nearby sorting can use them.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(ctx.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 41.39; longitude = 69.46; time = System.currentTimeMillis() })
        launch()
        compose.onNodeWithContentDescription("Filtrlar").performClick()
        // The sort list in the sheet is found as the scrollable node in the dialog that holds
        // "Mashhur", then scrolled to the nearby option.
        compose.onNode(hasScrollToIndexAction() and hasAnyAncestor(isDialog()) and hasAnyDescendant(hasText("Mashhur")))
            .performScrollToNode(hasText("Yaqin atrofda"))
        compose.onNode(hasText("Yaqin atrofda") and hasAnyAncestor(isDialog())).performClick()
        compose.onNode(hasText("ko'rsatish", substring = true)).performClick()
        waitFor("5 ta dacha topildi")
        // Qibray is nearest to the device, Oqtosh the farthest.
        assertTrue(top("Qibray Villa") < top("Chimyon Tog' Uyi"))
        assertTrue(top("Chorvoq Oromgohi") < top("Oqtosh Bog'i"))
    }

    @Test fun dateRangeFromThePickerLeavesOutBusyDachas() {
        launch()
        compose.onNodeWithContentDescription("Bo'sh kunlar").performClick()
        // Dacha 1 is busy on day +10.
        listOf(day(10), day(11)).forEach { date ->
            val cal = DateUtils.parse(date)!!
            // The month label of the day's month is what shows once the picker reaches it.
            val label = DateUtils.monthYearLabel(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH))
            // Unlike a single tap, this loop pages forward as many months as it takes to reach the
            // label.
            while (compose.onAllNodesWithText(label).fetchSemanticsNodes().isEmpty()) compose.onNodeWithContentDescription("Keyingi oy").performClick()
            // The day number is matched inside the dialog, as the same digits may appear elsewhere
            // on screen.
            compose.onNode(hasText("${cal.get(Calendar.DAY_OF_MONTH)}") and hasAnyAncestor(isDialog())).performClick()
        }
        tap("Tanlash")
        // Dacha 1 is busy on night +10, so four of the five are left.
        waitFor("4 ta dacha topildi")
        gone("Chorvoq Oromgohi")
    }

    @Test fun deepLinkRangePrefillsTheDatesOnce() {
        // Opens the app with a search link whose from and to are days +10 and +11.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("quadania://search?from=${day(10)}&to=${day(11)}")).setClass(ctx, MainActivity::class.java))
        waitFor("4 ta dacha topildi")
        gone("Chorvoq Oromgohi")
        // Once applied, the pending range is cleared, so it is used only once.
        assertNull(DeepLink.pendingRange.value)
        compose.onNodeWithContentDescription("Sanani tozalash").performClick()
        // Clearing the dates brings back the regions section of the plain home screen.
        compose.onNodeWithText("Hududlar").assertExists()
    }

    /**
     * Saves the Chimyon filter under the name "Tog'", goes back, reapplies it from its chip, then
     * deletes it.
     */
    @Test fun savedSearchComesBackAndApplies() {
        launch()
        filter("Chimyon")
        tap("+ Saqlash")
        // The name field is found by its text "Qidiruv nomi" and that text replaced with the name.
        compose.onNode(hasSetTextAction() and hasText("Qidiruv nomi")).performTextReplacement("Tog'")
        tap("Saqlash")
        compose.onNodeWithContentDescription("Orqaga").performClick()
        compose.onNodeWithText("Hududlar").assertExists()
        tap("Tog'")
        // Tapping the saved chip applies its filter again, leaving one dacha.
        waitFor("1 ta dacha topildi")
        compose.onNodeWithText("Chimyon Tog' Uyi").assertExists()
        compose.onNodeWithContentDescription("O'chirish").performClick()
        gone("Tog'")
        // Deleting the chip also empties the saved searches kept on the device.
        assertTrue(store.getSavedSearches().isEmpty())
    }

    @Test fun favouriteFromTheListIsKeptHereAndOnTheServer() {
        backend.login(TestBackend.GUEST, TestBackend.GUEST_PHONE, "guest")
        launch()
        compose.onNode(hasSetTextAction()).performTextReplacement("Oqtosh")
        waitFor("1 ta dacha topildi")
        // Oqtosh Bog'i is the one row left, so this is its favourite button.
        compose.onNodeWithContentDescription("Sevimli").performClick()
        // The favourite is kept on the device right away.
        assertTrue(store.isFavorite(3))
        // The server copy is updated later, so the test waits until the guest's favourites on the
        // backend include 3.
        compose.waitUntil(10_000) {
            backend.state()["users"].asJsonArray.first { it.asJsonObject["id"].asLong == TestBackend.GUEST }
                .asJsonObject["favorites"].asJsonArray.any { it.asInt == 3 }
        }
    }

    /**
     * Seeds a coming booking at dacha 4, a past paid stay at dacha 3 and a viewed dacha 5, then
     * checks the sections, the active booking banner and the review prompt.
     */
    @Test fun sectionsBannerAndReviewPrompt() {
        val now = System.currentTimeMillis()
        // Check-in at day +3 and check-out at day +5, so the booking lies ahead and counts as
        // active.
        store.addBookingRequest(BookingRequest("a1", 4, "Qibray Villa", day(3), day(5), 2, 7_600_000, 6, null, now))
        // The dates lie in the past and the status is PAID, which the review prompt below asks
        // about.
        store.addBookingRequest(BookingRequest("p1", 3, "Oqtosh Bog'i", day(-5), day(-3), 2, 1_800_000, 4, null, now, status = BookingStatus.PAID))
        // Dacha 5 being viewed gives the recently viewed section something to show.
        store.recordViewed(5)
        launch()
        listOf("Hududlar", "Tanlangan dachalar", "Eng ko'p bron qilinganlar", "Yuqori reyting", "Yaqinda ko'rilganlar")
            .forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Faol broningiz: Qibray Villa").assertExists()
        compose.onNodeWithText("Oqtosh Bog'i qanday o'tdi?").assertExists()
        compose.onNodeWithContentDescription("Yopish").performClick()
        gone("Oqtosh Bog'i qanday o'tdi?")
        // Closing the prompt stores the booking's id "p1" among the dismissed ones.
        assertTrue("p1" in store.getReviewPromptDismissedIds())
        // Scrolls the home list, found by holding "Hududlar", to the statistics block at its end.
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Hududlar"))).performScrollToNode(hasText("QuadaNia raqamlarda"))
    }
}
