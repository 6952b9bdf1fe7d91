/*
 * Drives the owner's Compose screens under Robolectric with native graphics against a TestBackend,
 * then checks both what each screen shows and what the backend holds afterwards. Each test signs
 * in with backend.login, mounts one screen through show, and acts through helpers that scroll a
 * node into view before touching it. It waits either on a text appearing or on a backend condition
 * through waitFor. The rule chain registers ComponentActivity with the package manager before the
 * compose rule starts that activity. Backend reads use raw API paths through backend.call, and
 * stop shuts the backend down after every test.
 */
package com.quadania.app.ui.screens

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.quadania.app.TestBackend
import com.quadania.app.ui.theme.QuadaNiaTheme
import com.quadania.app.util.DateUtils
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The owner's screens (stats, add and edit listing, day prices, Telegram post) against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OwnerScreensTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Not annotated as a rule itself: it runs only as the inner link of the chain below, so the
     * activity is always registered before the rule launches it.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()
    // The compose rule's host activity is not in the app manifest; register it first.
    @get:Rule val rules: TestRule = RuleChain.outerRule { base, _ ->
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java)); base
    }.around(compose)
    /**
     * JUnit builds a new instance for each test method, so each test gets its own backend starting
     * from the same seeded data, and stop discards it afterwards.
     */
    private val backend = TestBackend()

    @After fun stop() = backend.stop()

    /**
     * Wrapping in QuadaNiaTheme lets the screen read the app's colours and typography rather than
     * bare Material defaults.
     */
    private fun show(content: @Composable () -> Unit) = compose.setContent { QuadaNiaTheme { content() } }

    /**
     * Polls cond for up to 15 seconds. runCatching also catches an exception thrown by cond
     * itself, such as a failed backend read, so that ends the wait at once instead of retrying.
     * Every failure is reported as "not seen" plus the label, which is empty unless given.
     */
    private fun waitFor(what: String = "", cond: () -> Boolean) =
        runCatching { compose.waitUntil(15_000, cond) }.getOrElse { throw AssertionError("not seen: $what") }

    /**
     * hasText here is an exact, case-sensitive match, so a longer text that merely contains the
     * wanted one does not satisfy the wait.
     */
    private fun waitText(text: String) = waitFor(text) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Scrolls the screen's list to the node. */
    private fun seen(m: SemanticsMatcher) = compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(m)

    /**
     * Only the first scrollable node is searched. performScrollToNode fails if the matcher is not
     * found inside it, so tap cannot reach nodes in any other scroll container.
     */
    private fun tap(m: SemanticsMatcher) {
        seen(m)
        compose.onAllNodes(m).onFirst().performClick()
    }

    private fun type(label: String, text: String) {
        // A text field's semantics carry its label as text, so a substring match on the label
        // finds the field. Where several fields contain the label, the first one in tree order is
        // chosen.
        val m = hasSetTextAction() and hasText(label, substring = true)
        seen(m)
        // performTextReplacement replaces the field's whole content rather than appending, so
        // earlier or default text does not stay.
        compose.onAllNodes(m).onFirst().performTextReplacement(text)
    }

    /**
     * Reads the owner's listings through the public per-user endpoint and picks one by id. first
     * throws if the id is absent, which inside waitFor ends the wait with a failure.
     */
    private fun dacha(id: Int, owner: Long): JsonObject =
        backend.call("GET", "api/user/dachalar/$owner").asJsonArray.map { it.asJsonObject }.first { it["id"].asInt == id }

    /**
     * Returns photo file ids in their stored order. The delete and reorder test compares these
     * lists, so the order matters as well as the members.
     */
    private fun photos(id: Int, owner: Long) = dacha(id, owner)["photos"].asJsonArray.map { it.asString }

    private fun png(name: String): Uri {
        val f = File(app.cacheDir, name)
        // Writes a solid 40×30 PNG into the cache directory. Calling it again with the same name
        // overwrites the file, and the file URI is handed back as if a picker had chosen it.
        f.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3C8D5A.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(f)
    }

    @Test fun statsShowTheTotalsOfSeededBookings() {
        backend.login(TestBackend.OWNER, TestBackend.OWNER_PHONE, "owner")
        show { StatsScreen(onBack = {}, onEditListing = {}, onAddListing = {}, onVerify = {}) }
        // Confirmed bookings of owner 101: 2 nights of dacha 1 (1 200 000) and twice 2 nights of dacha 2 (2 500 000).
        waitText("Jami tushum: 12 400 000 so'm")
        // The bookings list is longer than the screen, so each row is scrolled to before it counts
        // as present; the card number shows with only its first and last groups in digits.
        seen(hasText("Aziz Toshmatov · Chorvoq Oromgohi"))
        seen(hasText("To'lov kartasi: 8600 **** **** 9012"))
        // The button opens the bookings list, whose rows add the guest's phone, so the wait below
        // proves the list loaded.
        tap(hasText("Bronlarni ko'rish"))
        waitText("Malika Yusupova · +998909998877")
    }

    @Test fun submittedListingReachesTheStandInWithItsPhotosAndShowsForItsOwner() {
        backend.login(TestBackend.OWNER, TestBackend.OWNER_PHONE, "owner")
        show {
            // remember keeps done across recompositions, so once onDone fires the same composition
            // swaps the form for the stats screen, much as navigation would.
            var done by remember { mutableStateOf(false) }
            if (done) StatsScreen(onBack = {}, onEditListing = {}, onAddListing = {}, onVerify = {})
            else AddListingScreen(onBack = {}, onDone = { done = true })
        }
        type("Nomi", "Bo'ston Bog'i")
        type("Narx", "800000")
        type("Sig'im", "6")
        type("Telefon", "+998901234567")
        // The region is a chip tapped by its text, not typed; the backend's location field is
        // checked against it further down.
        tap(hasText("Chimyon"))
        tap(hasText("Rasm qo'shish"))
        // Tapping the add-photo button starts an activity for result; the shadow records that
        // intent so the test can answer it without a real picker.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        // The reply carries a.png in data and b.png and c.png in the clip data, the shape of a
        // multi-select result. The counter "3/8" shows the screen took all three.
        val result = Intent().setData(png("a.png")).apply {
            clipData = ClipData.newRawUri("", png("b.png")).apply { addItem(ClipData.Item(png("c.png"))) }
        }
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, result)
        waitText("Rasmlar (3/8)")
        tap(hasText("E'lonni yuborish"))
        waitText("E'lon yuborildi")
        // Checked right after the success text, with no extra wait: the new listing is shown as
        // under review at once.
        compose.onNodeWithText("Holati: Ko'rib chiqilmoqda").assertExists()
        val mine = backend.call("GET", "api/user/dachalar/${TestBackend.OWNER}").asJsonArray.map { it.asJsonObject }
        val added = mine.first { it["name"].asString == "Bo'ston Bog'i" }
        assertEquals("Chimyon", added["location"].asString)
        // All three picked images reached the backend as stored photos of the new listing.
        assertEquals(3, added["photos"].asJsonArray.size())
        compose.onNodeWithText("Tayyor").performClick()
        // The total does not change, since the new listing has no bookings, but the stats screen
        // now lists it.
        waitText("Jami tushum: 12 400 000 so'm")
        seen(hasText("Bo'ston Bog'i"))
    }

    @Test fun priceAboveTheLimitIsNotSubmitted() {
        backend.login(TestBackend.OWNER, TestBackend.OWNER_PHONE, "owner")
        show { AddListingScreen(onBack = {}, onDone = {}) }
        type("Nomi", "Qimmat")
        // 600 000 000 is above the 500 000 000 limit named in the inline warning checked below.
        type("Narx", "600000000")
        type("Sig'im", "4")
        type("Telefon", "+998901234567")
        compose.onNodeWithText("Narx 500 000 000 so'mdan oshmasin").assertExists()
        tap(hasText("E'lonni yuborish"))
        // Submitting with the over-limit price gives the generic required-fields message, as if
        // the price were empty.
        waitText("Majburiy maydonlarni to'ldiring: nomi, narx, sig'im, telefon")
        // Owner 101 starts with three listings (1, 2 and 5, the set ProfileScreenTest sums over),
        // so a count of three means nothing was created.
        assertEquals(3, backend.call("GET", "api/user/dachalar/${TestBackend.OWNER}").asJsonArray.size())
    }

    @Test fun editIsSaved() {
        backend.login(TestBackend.OWNER, TestBackend.OWNER_PHONE, "owner")
        show { EditListingScreen(1, null, onBack = {}, onDayPrices = { _, _ -> }) }
        waitText("Chorvoq Oromgohi")
        type("Nomi", "Chorvoq Oromgohi Plus")
        // The discount is typed into a field labelled with "(%)"; 10 must come back from the
        // backend as the integer discount_percent.
        type("Chegirma (%)", "10")
        tap(hasText("Saqlash"))
        // Polls the backend rather than the UI, since the save goes over the network and the
        // screen gives no fixed text to wait for.
        waitFor("saved") { dacha(1, TestBackend.OWNER)["name"].asString == "Chorvoq Oromgohi Plus" }
        assertEquals(10, dacha(1, TestBackend.OWNER)["discount_percent"].asInt)
    }

    @Test fun photoIsDeletedAndAnotherMadeMain() {
        backend.login(TestBackend.OWNER, TestBackend.OWNER_PHONE, "owner")
        // Destructuring needs dacha 1 to have at least three seeded photos; component3 throws
        // otherwise.
        val (first, second, third) = photos(1, TestBackend.OWNER)
        show { EditListingScreen(1, null, onBack = {}, onDayPrices = { _, _ -> }) }
        waitText("Chorvoq Oromgohi")
        // "Asosiy" marks the main photo; scrolling to it brings the photo row, and with it the
        // delete buttons, into the composed part of the list.
        seen(hasText("Asosiy"))
        // The test expects the first delete button to remove the first photo id, leaving second
        // and third in that order.
        compose.onAllNodesWithContentDescription("O'chirish").onFirst().performClick()
        compose.onNodeWithText("Ha, o'chirish").performClick()
        waitFor("deleted") { photos(1, TestBackend.OWNER) == listOf(second, third) }
        // After the delete, only the third photo offers to become the main one.
        compose.onNodeWithText("Asosiy qilish").performClick()
        // After the tap, the third photo is moved to the front and the second follows it, with no
        // other ids present.
        waitFor("reordered") { photos(1, TestBackend.OWNER) == listOf(third, second) }
        assertEquals(false, first in photos(1, TestBackend.OWNER))
    }

    @Test fun missingListingShowsNotFound() {
        backend.login(TestBackend.OWNER, TestBackend.OWNER_PHONE, "owner")
        // Dacha 3 exists but belongs to user 102 (see the Telegram test), so for owner 101 the
        // edit screen treats it as not found.
        show { EditListingScreen(3, null, onBack = {}, onDayPrices = { _, _ -> }) }
        waitText("E'lon topilmadi")
    }

    @Test fun telegramPostIsRefusedBeforeLinking() {
        backend.login(102, "+998935551122", "owner")
        show { EditListingScreen(3, null, onBack = {}, onDayPrices = { _, _ -> }) }
        waitText("Oqtosh Bog'i")
        // User 102 has no Telegram link yet, so the first post is refused and only the message
        // below appears.
        compose.onNodeWithText("Telegram'ga yuborish").performClick()
        waitText("Telegram ulanmagan — Profil orqali ulang")
        // The admin/as/102 path issues the link token as user 102. The admin link call then
        // consumes the token, which links the account without a real bot.
        val token = backend.call("POST", "admin/as/102/api/telegram/link_token").asJsonObject["token"].asString
        backend.call("POST", "admin/telegram/link", """{"token":"$token"}""")
        compose.onNodeWithText("Telegram'ga yuborish").performClick()
        waitText("Telegram'ga yuborildi")
        // Exactly one tg_post notification: the refused first tap added none, and the second added
        // one.
        assertEquals(1, backend.state()["admin_notifications"].asJsonArray.count { "tg_post" in it.toString() })
    }

    @Test fun dayPriceIsSetAndCleared() {
        backend.login(102, "+998935551122", "owner")
        val today = DateUtils.today()
        // Gives null when no entry for today is in the day_prices list, which is what a cleared
        // price should produce.
        fun priceToday() = backend.call("GET", "api/dachalar/3/day_prices").asJsonObject["prices"].asJsonArray
            .map { it.asJsonObject }.firstOrNull { it["date"].asString == today }?.get("price")?.asLong
        show { DayPricingScreen(3, 900_000L, onBack = {}) }
        // The calendar labels a day without a leading zero, so a date ending in "-05" is looked up
        // as "5".
        val day = today.substringAfterLast('-').toInt().toString()
        waitText(day)
        compose.onNodeWithText(day).performClick()
        // The first editable field on screen is the price input of the day that was just tapped.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("1500000")
        compose.onNodeWithText("Saqlash").performClick()
        waitFor("set") { priceToday() == 1_500_000L }
        // 1 500 000 is shown in the calendar in short form as "1.5 mln".
        waitText("1.5 mln")
        compose.onNodeWithText(day).performClick()
        // Tapping the same day again and choosing "Tozalash" deletes the entry rather than storing
        // zero, so priceToday becomes null.
        compose.onNodeWithText("Tozalash").performClick()
        waitFor("cleared") { priceToday() == null }
    }
}
