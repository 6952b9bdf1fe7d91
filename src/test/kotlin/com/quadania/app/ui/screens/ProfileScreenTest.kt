/*
 * Exercises the profile tab of the whole app, launched through TestBackend under Robolectric:
 * account details, nickname, QR ticket and sharing, dark mode, backup and restore, logout and
 * account deletion. Tests sign in either with backend.login alone or through signIn, which also
 * applies the server's account sync to LocalStore. openProfile then marks onboarding done,
 * launches the app and opens the Profil tab. Results are checked in the composed UI, in LocalStore
 * and in the backend's state dump. File pickers and the share sheet are answered or read through
 * Robolectric shadows of the scenario's activity.
 */
package com.quadania.app.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.quadania.app.TestBackend
import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.repository.DachaRepository
import com.quadania.app.util.Money
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    /**
     * The empty rule starts no activity; the app comes from backend.launch, and the rule finds
     * whatever Compose hierarchy that activity shows.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = TestBackend()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Looked up on each use through LocalStore.get rather than held in a field.
     */
    private val store get() = LocalStore.get(ctx)
    /**
     * The scenario exists only after backend.launch, so using it before openProfile throws on the
     * !!.
     */
    private val scenario get() = backend.scenario!!

    @After fun stop() = backend.stop()

    /** Signs in the way the login does: the account is saved, then the server's account data merged in. */
    private fun signIn(uid: Long, phone: String, role: String) {
        backend.login(uid, phone, role)
        // runBlocking waits for the sync call; the !! fails the test if the sync returns null.
        val sync = runBlocking { DachaRepository().syncAccount(uid) }!!
        // Passes every synced field to the store at once, so role, favourites, bookings, listings,
        // blocked flag, balance and Telegram link all match the server before launch.
        store.applyAccountSync(sync.role, sync.favoriteIds, sync.bookings, sync.dachalar, sync.blocked, sync.balance, sync.telegramLinked)
    }

    private fun openProfile() {
        // Set before backend.launch so the launched app already sees onboarding as finished.
        store.setOnboardingDone()
        backend.launch()
        compose.waitForIdle()
        compose.onNodeWithText("Profil").performClick()
        compose.waitForIdle()
    }

    private fun tap(text: String) {
        // onNode requires exactly one node with a scroll-to-node action, so this helper fails on a
        // screen with two scroll containers.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    /**
     * A substring match with a 10-second limit; unlike OwnerScreensTest it gives no custom message
     * on timeout.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Answers the file picker the screen opened with this file. */
    private fun answerPicker(file: File) = scenario.onActivity {
        val sa = shadowOf(it)
        // Takes the picker intent that the screen must already have started and answers it with
        // the file's URI. For export the screen writes into that file, and for import it reads
        // from it.
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * Null once the user is gone from the backend's users array, which is how the deletion test
     * checks removal.
     */
    private fun user(id: Long): JsonObject? =
        backend.state()["users"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["id"].asLong == id }

    @Test fun ownerSeesRoleBalanceAndThisMonthsIncome() {
        // A booking checking in today on the owner's dacha 5, paid: the server echoes its date as yyyy-MM-dd.
        val today = LocalDate.now()
        // User 201 books dacha 5, one of owner 101's listings, for one night from today, then an
        // admin call marks the booking paid.
        val id = backend.call("POST", "admin/as/201/api/dachalar/5/book",
            """{"tid":201,"checkin":"$today","checkout":"${today.plusDays(1)}","guests":2}""").asJsonObject["booking_id"].asInt
        backend.call("POST", "admin/bookings/$id/payment", """{"status":"paid"}""")
        // YearMonth prints as yyyy-MM, so startsWith matches every check-in date in the current
        // month.
        val month = YearMonth.now().toString()
        // The expected income is summed from the backend's own bookings: confirmed ones on dachas
        // 1, 2 and 5 that check in this month.
        val income = backend.state()["bookings"].asJsonArray.map { it.asJsonObject }
            .filter { it["dacha_id"].asInt in setOf(1, 2, 5) && it["status"].asString == "confirmed" && it["checkin"].asString.startsWith(month) }
            .sumOf { it["total"].asLong }
        signIn(TestBackend.OWNER, TestBackend.OWNER_PHONE, "owner")
        openProfile()
        compose.onNodeWithText(TestBackend.OWNER_PHONE).assertExists()
        compose.onNodeWithText("Dacha egasi · egasi tasdiqlangan").assertExists()
        // The balance comes from the backend's user record, formatted with the same Money.full the
        // screen uses.
        compose.onNodeWithText("Balans: ${Money.full(user(TestBackend.OWNER)!!["balance"].asLong)} so'm").assertExists()
        // Waited for rather than asserted at once, since the monthly income appears only after it
        // loads.
        waitFor("Shu oydagi daromad: ${Money.full(income)} so'm")
    }

    @Test fun nicknameIsSetOnceAndRefusedTheSecondTime() {
        // Only backend.login is called, with no sync, so the nickname starts as the backend's
        // automatic one.
        backend.login(202, "+998909998877", "guest")
        openProfile()
        tap("Nikni o'zgartirish")
        // The nickname dialog has a single text field, so onNode finds it without a label.
        compose.onNode(hasSetTextAction()).performTextReplacement("malika_99")
        tap("O'zgartirish (1 marta)")
        waitFor("@malika_99")
        assertEquals("malika_99", store.getNickname())

        tap("Nikni o'zgartirish")
        compose.onNode(hasSetTextAction()).performTextReplacement("malika_2")
        tap("O'zgartirish (1 marta)")
        // The second change is refused with a message containing "faqat bir marta", and the
        // backend keeps the first nickname.
        waitFor("faqat bir marta")
        assertEquals("malika_99", user(202)!!["nickname"].asString)
    }

    @Test fun theServersNicknameIsShownAndKept() {
        signIn(TestBackend.GUEST, TestBackend.GUEST_PHONE, "guest")
        openProfile()
        waitFor("@aziz")
        // After signIn and opening the profile, the server's nickname "aziz" is shown and is also
        // stored locally.
        assertEquals("aziz", store.getNickname())
    }

    @Test fun paidBookingShowsItsQrTicketAndShares() {
        // Malika has one paid booking (server id 2, Chimyon Tog' Uyi) and one rejected, without a ticket.
        signIn(202, "+998909998877", "guest")
        openProfile()
        tap("QR chipta")
        // The booking number appears inside the dialog only, which tells it apart from any same
        // text on the card behind.
        compose.onNode(hasText("Bron raqami: 2") and hasAnyAncestor(isDialog())).assertExists()
        compose.onNodeWithText("Yopish").performClick()
        // Several bookings may have a share button; restricting to one under a node containing
        // "Chimyon" picks that booking's card.
        compose.onNode(hasText("Ulashish") and hasAnyAncestor(hasText("Chimyon", substring = true))).performClick()
        lateinit var activity: Activity
        scenario.onActivity { activity = it }
        // Sharing starts a chooser, so the sent text sits in the inner intent carried as
        // EXTRA_INTENT; the deprecated getter keeps the call the same on every API level.
        @Suppress("DEPRECATION")
        val text = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("Chimyon") && text.contains("2 kecha"))
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun darkModeSwitchesTheTheme() {
        // No sign-in is needed: the dark-mode switch is shown on the profile of a signed-out user.
        openProfile()
        // The top bar's colour, drawn the way the screen is.
        val topLeft = {
            lateinit var bmp: Bitmap
            scenario.onActivity { a -> val v = a.window.decorView; bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888); v.draw(Canvas(bmp)) }
            Color(bmp.getPixel(4, bmp.height / 10)).luminance()
        }
        // Samples the decor view's pixel at x 4 and one tenth of its height, e.g. row 80 of an
        // 800-pixel window, inside the top bar; native graphics mode is what makes the drawn
        // pixels real.
        val before = topLeft()
        tap("Tungi rejim")
        compose.waitForIdle()
        assertEquals(true, store.getDarkModeOverride())
        // Dark theme gives a darker top bar, so its luminance must fall.
        assertTrue(topLeft() < before)
    }

    @Test fun backupExportThenImportRestoresFavourites() {
        signIn(TestBackend.GUEST, TestBackend.GUEST_PHONE, "guest")
        // Toggling 2 and 3 marks both as favourites before the export; the test expects the guest
        // to start with none.
        store.toggleFavorite(2); store.toggleFavorite(3)
        openProfile()
        val file = File(ctx.cacheDir, "zaxira.json")
        tap("Zaxira nusxa olish")
        answerPicker(file)
        // The exported JSON must contain "quadania", so the picker file was actually written.
        assertTrue(file.readText().contains("quadania"))

        // Toggling again removes both favourites, so only the restore can bring them back.
        store.toggleFavorite(2); store.toggleFavorite(3)
        tap("Zaxiradan tiklash")
        answerPicker(file)
        compose.waitForIdle()
        // The toast is read after waitForIdle so the restore has finished and posted it.
        assertEquals("Zaxira tiklandi", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Sevimlilar").performClick()
        // Two favourites counted on the Favourites tab prove the restore brought back exactly 2
        // and 3.
        waitFor("2 ta sevimli dacha")
    }

    @Test fun logoutSignsOutOnThisDevice() {
        signIn(TestBackend.GUEST, TestBackend.GUEST_PHONE, "guest")
        openProfile()
        compose.onNodeWithContentDescription("Chiqish").performClick()
        // The icon carries "Chiqish" only as a content description; the node with that text and a
        // click action is the confirm button of the dialog.
        compose.onNode(hasText("Chiqish") and hasClickAction()).performClick()
        waitFor("Hisobingizga kiring")
        // The local account is removed as well as the screen changed.
        assertFalse(store.hasAccount())
    }

    @Test fun deleteAccountRemovesItOnTheServer() {
        backend.login(202, "+998909998877", "guest")
        openProfile()
        tap("Hisobni o'chirish")
        compose.onNode(hasText("Hisobni o'chirish") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        // waitForIdle inside each poll lets the deletion finish and post its toast before the
        // check.
        compose.waitUntil(10_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Hisob o'chirildi", ShadowToast.getTextOfLatestToast())
        // The user record is gone from the backend, not only from the device.
        assertEquals(null, user(202))
        assertFalse(store.hasAccount())
        // Scrolling to the sign-in prompt fails if it is missing, so this doubles as a check that
        // the signed-out profile is shown.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Hisobingizga kiring"))
    }
}
