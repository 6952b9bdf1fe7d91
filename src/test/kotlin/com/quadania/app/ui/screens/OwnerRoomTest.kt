/*
 * Tests the owners' club, owner rooms and direct messages by composing each screen alone against
 * TestBackend. Like the share sheet test, a rule chain registers the bare ComponentActivity before
 * the compose rule starts it. Setup goes through admin calls, then a login, then setContent;
 * assertions read both the screen and the rooms and messages in backend.state(). waitFor moves the
 * compose clock forward half a second whenever the text is not yet shown, so polling that is
 * driven by time keeps running while the test waits.
 */
package com.quadania.app.ui.screens

import android.Manifest
import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.quadania.app.TestBackend
import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.model.DmTarget
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/** Owners' club, owner rooms and direct messages, composed on their own against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OwnerRoomTest {
    /**
     * A getter, so each use fetches the current application context.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val compose = createComposeRule()
    @get:Rule val rules: TestRule = RuleChain.outerRule { base, _ ->
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java)); base
    }.around(compose)
    /**
     * One backend per test instance, stopped after each test.
     */
    private val backend = TestBackend()

    @After fun stop() = backend.stop()

    // Texts on the screen, not in the composer's field.
    private fun shown(t: String) = compose.onAllNodes(hasText(t, substring = true) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()
    // Time goes on while waiting, as on a device: the room's 5-second poll mends a reload that an older one overtook.
    private fun waitFor(t: String) = compose.waitUntil(10_000) { shown(t).also { if (!it) compose.mainClock.advanceTimeBy(500) } }
    /**
     * Taps shown text, skipping the composer's field in case it holds the same words.
     */
    private fun tap(t: String) = compose.onNode(hasText(t) and !hasSetTextAction()).performClick()
    /**
     * There is one text field on these screens, and its whole content is replaced.
     */
    private fun type(t: String) = compose.onNode(hasSetTextAction()).performTextReplacement(t)
    /**
     * The messages of one room, read from the backend's messages.rooms under the room's key.
     */
    private fun roomMessages(key: String) =
        backend.state().getAsJsonObject("messages").getAsJsonObject("rooms").getAsJsonArray(key).map { it.asJsonObject }

    private fun openRoom(key: String, title: String) {
        // The room is opened with no direct-message target and empty callbacks.
        compose.setContent { OwnerRoomScreen(key, title, null, {}, {}, {}) }
        // Loaded means the empty-room placeholder is gone and some text with a colon is shown.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Hali xabar", substring = true)).fetchSemanticsNodes().isEmpty() && shown(":") }
    }

    /**
     * Creates an owner, submits a dacha and activates it through admin calls, then checks that
     * asking for membership opens the rooms.
     */
    @Test fun requestedMembershipOpensTheRooms() {
        val u = backend.call("POST", "admin/users", """{"phone":"+998911112233","name":"Bobur","role":"owner"}""").asJsonObject
        val id = u["id"].asLong
        val d = backend.call("POST", "admin/as/$id/api/dachalar/submit",
            """{"name":"Bobur Bog'i","location":"Chorvoq","phone":"+998911112233","price":900000,"capacity":6}""").asJsonObject
        backend.call("POST", "admin/dachalar/${d["id"].asInt}/status", """{"status":"active"}""")
        backend.login(id, "+998911112233", "owner", u["token"].asString)
        // Records the key and title that the club passes when a room is opened.
        var opened: Pair<String, String>? = null
        compose.setContent { OwnerClubScreen(onOpenRoom = { k, t -> opened = k to t }, onBack = {}) }
        waitFor("A'zolikka so'rov yuborish")
        tap("A'zolikka so'rov yuborish")
        waitFor("Mijoz so'rovlari")
        // Everything in the rooms is new to a new member; the club keeps the total for its badge.
        assertEquals(3, LocalStore.clubUnreadCount.value)
        tap("Umumiy suhbat")
        // Tapping the general room passes its key "umumiy" and its title.
        assertEquals("umumiy" to "Umumiy suhbat", opened)
        // Members, online first, below the rooms.
        compose.waitUntil(10_000) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText("A'zolar (3)")) }.isSuccess }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Dilnoza Rahimova"))
    }

    /**
     * An owner with no active listing can send a request but is left waiting, with no rooms shown.
     */
    @Test fun ownerWithoutListingWaitsForApproval() {
        val u = backend.call("POST", "admin/users", """{"phone":"+998911112244","name":"Sardor","role":"owner"}""").asJsonObject
        backend.login(u["id"].asLong, "+998911112244", "owner", u["token"].asString)
        compose.setContent { OwnerClubScreen(onOpenRoom = { _, _ -> }, onBack = {}) }
        waitFor("kamida bitta faol e'loningiz")
        tap("A'zolikka so'rov yuborish")
        waitFor("So'rovingiz ko'rib chiqilmoqda")
        // The rooms heading stays hidden while the request is under review.
        assertTrue(!shown("Xonalar"))
    }

    /**
     * User 102 posts a message first; the owner then sends, edits, reacts, reports the other
     * message and deletes their own.
     */
    @Test fun sendEditReactReportDeleteInARoom() {
        backend.call("POST", "admin/as/102/api/owners/rooms/umumiy/send", """{"kind":"text","text":"Men shu yerdaman"}""")
        backend.login(TestBackend.OWNER, TestBackend.OWNER_PHONE, "owner")
        openRoom("umumiy", "Umumiy suhbat")
        type("Salom @dilnoza")
        compose.onNodeWithContentDescription("Yuborish").performClick()
        waitFor("Salom @dilnoza")

        // Tapping a message opens its actions, from which editing is picked.
        tap("Salom @dilnoza"); tap("Tahrirlash")
        type("Salom hammaga")
        compose.onNodeWithContentDescription("Yuborish").performClick()
        // An edited message gets the "tahrirlangan" mark.
        waitFor("tahrirlangan")

        tap("Salom hammaga"); tap("🔥")
        // The reaction shows with its count of one.
        waitFor("🔥 1")

        tap("Men shu yerdaman"); tap("Shikoyat qilish")
        // The report is only seen on the backend, so the test waits for it there.
        compose.waitUntil(10_000) { roomMessages("umumiy").any { it["text"].asString == "Men shu yerdaman" && it["reports"].asJsonArray.size() == 1 } }

        tap("Salom hammaga"); tap("O'chirish")
        compose.waitUntil(10_000) { !shown("Salom hammaga") }
        // No message by the owner starting with "Salom" is left on the backend.
        assertTrue(roomMessages("umumiy").none { it["uid"].asLong == TestBackend.OWNER && it["text"].asString.startsWith("Salom") })
    }

    /**
     * Owner 102 answers a client request in the referral room with a dacha, then posts a client
     * request through the attach menu.
     */
    @Test fun referralAskedAndAnsweredWithMyDacha() {
        backend.login(102, "+998935551122", "owner")
        openRoom("bron", "Mijoz so'rovlari")
        // Jasur's client asks; Dilnoza offers her dacha.
        tap("Menda bo'sh dacha bor")
        tap("🏡 Oqtosh Bog'i")
        // The answer quotes the dacha's name in guillemets.
        waitFor("«Oqtosh Bog'i» — menda bo'sh")

        compose.onNodeWithContentDescription("Biriktirish").performClick()
        tap("Mijoz so'rovi")
        // Each field is found by its label as a substring, and its text replaced.
        mapOf("Kelish sanasi" to "2030-07-01", "Ketish sanasi" to "2030-07-03", "Mehmonlar soni" to "8", "Joy" to "Chimyon").forEach { (label, v) ->
            compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextReplacement(v)
        }
        tap("So'rovni yuborish")
        // The posted request shows its dates as a range.
        waitFor("📅 2030-07-01 — 2030-07-03")
        // The newest referral message keeps the form's values in its meta.
        val asked = roomMessages("bron").last { it["kind"].asString == "referral" }["meta"].asJsonObject
        assertEquals(8, asked["guests"].asInt)
        assertEquals("Chimyon", asked["location"].asString)
    }

    /**
     * Holds the microphone long enough to record, writes 2048 bytes to the recorder's file, moves
     * the clock 3 s and releases, expecting a three-second voice message.
     */
    @Test fun heldMicrophoneSendsAVoiceMessage() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        backend.login(TestBackend.OWNER, TestBackend.OWNER_PHONE, "owner")
        openRoom("umumiy", "Umumiy suhbat")
        val mic = compose.onNodeWithContentDescription("Ovozli xabar")
        // Presses without lifting, so the press can turn into a recording.
        mic.performTouchInput { down(center) }
        // Longer than a tap: the press turns into a recording.
        Thread.sleep(300); compose.mainClock.advanceTimeBy(400)
        waitFor("chapga — bekor")
        // The microphone is not there: what it would have recorded is written to the recorder's file.
        AppMedia.recFile!!.writeBytes(ByteArray(2048) { it.toByte() })
        // The system clock moves 3 s ahead, which the recorder reads as the length of the
        // recording.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        // Lifting the finger ends the recording and sends it.
        mic.performTouchInput { up() }
        compose.waitUntil(10_000) { roomMessages("umumiy").any { it["kind"].asString == "voice" } }
        val voice = roomMessages("umumiy").last()
        // The voice message on the backend is three seconds long.
        assertEquals(3, voice["voice_dur"].asInt)
        // The duration is shown as 0:03.
        waitFor("0:03")
    }

    /**
     * Switches the button to video, holds it, and expects a camera error and no video message.
     */
    @Test fun heldCameraOpensCameraXForAVideoCircle() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        backend.login(TestBackend.OWNER, TestBackend.OWNER_PHONE, "owner")
        openRoom("umumiy", "Umumiy suhbat")
        // A tap switches the button from voice to video circle.
        compose.onNodeWithContentDescription("Ovozli xabar").performClick()
        val cam = compose.onNodeWithContentDescription("Video xabar")
        cam.performTouchInput { down(center) }
        // Waits as for the voice recording so the press turns into a recording.
        Thread.sleep(300); compose.mainClock.advanceTimeBy(400)
        // CameraX starts; the device has no camera, which the recorder says.
        waitFor("Kamera ochilmadi")
        // Releasing after the failure sends nothing.
        cam.performTouchInput { up() }
        assertTrue(roomMessages("umumiy").none { it["kind"].asString == "video" })
    }

    /**
     * Opens a direct conversation about dacha 1 with Aziz, sends a message, then rates his
     * profile.
     */
    @Test fun directMessageSentAndProfileRated() {
        backend.login(TestBackend.OWNER, TestBackend.OWNER_PHONE, "owner")
        val aziz = DmTarget(TestBackend.OWNER, 1, TestBackend.GUEST, "Aziz Toshmatov")
        // An empty room key together with a target opens the direct conversation instead of a
        // room.
        compose.setContent { OwnerRoomScreen("", "Aziz Toshmatov", aziz, {}, {}, {}) }
        waitFor("shanba va yakshanba bo'sh")
        type("Shanba kuni kutamiz")
        compose.onNodeWithContentDescription("Yuborish").performClick()
        waitFor("Shanba kuni kutamiz")
        val sent = backend.state().getAsJsonObject("messages").getAsJsonArray("direct").map { it.asJsonObject }.last()
        // The message goes to the guest's id about dacha 1.
        assertEquals(TestBackend.GUEST, sent["to_tid"].asLong)
        assertEquals(1, sent["dacha_id"].asInt)

        // Tapping the name opens the profile with its rating.
        tap("Aziz Toshmatov")
        waitFor("Reyting: 0.0 (0)")
        compose.onNodeWithContentDescription("4 yulduz").performClick()
        // One four-star rating moves the profile from 0.0 with no votes to 4.0 with one.
        waitFor("Reyting: 4.0 (1)")
    }
}
