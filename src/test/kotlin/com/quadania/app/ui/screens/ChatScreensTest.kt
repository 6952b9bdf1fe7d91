/*
 * Drives the chat screens through the full app against TestBackend: the conversation list, one
 * conversation, the search for people by nickname, and the nickname dialog that guards the chats.
 * Each test logs in first, may set a local nickname, then launch() marks onboarding done and
 * starts the app before opening chats from the home screen. until() waits for exact text and
 * returns its node, so most steps wait for the backend's data to show before acting on it.
 * LocalStore's unread counter and backend.state() are both checked, so the UI, the device and the
 * server are held to the same result.
 */
package com.quadania.app.ui.screens

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.quadania.app.TestBackend
import com.quadania.app.TestBackend.Companion.GUEST
import com.quadania.app.TestBackend.Companion.GUEST_PHONE
import com.quadania.app.data.local.LocalStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ChatScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = TestBackend()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val store get() = LocalStore.get(ctx)

    @After fun stop() = backend.stop()

    /**
     * Onboarding is marked done before the app starts, then the first composition is let settle.
     */
    private fun launch() {
        store.setOnboardingDone()
        backend.launch()
        compose.waitForIdle()
    }

    /**
     * Waits up to 10 s for an exact-text match, then returns that node so a caller can read its
     * bounds.
     */
    private fun until(text: String): SemanticsNodeInteraction {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNodeWithText(text)
    }

    // The home screen's search field stands behind the dialog.
    private fun nickField() = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))

    /**
     * The chats entry is found by its content description "Suhbatlar".
     */
    private fun openChats() = compose.onNodeWithContentDescription("Suhbatlar").performClick()

    /**
     * Reads the seeded unanswered reply, opens the conversation, sends a message, gets a new
     * answer from the owner, and checks the unread count at each step.
     */
    @Test fun guestWritesToOwnerAndTheAnswerCountsAsUnread() {
        backend.login(GUEST, GUEST_PHONE, "guest")
        store.setNickname("aziz")
        launch()
        openChats()
        // Seeded: Jasur has answered Aziz's question about dacha 1, not seen yet.
        until("Va alaykum assalom! Ha, shanba va yakshanba bo'sh.")
        // The seeded answer counts as one unread before the conversation is opened.
        assertEquals(1, LocalStore.chatUnreadCount.value)
        compose.onNodeWithText("Jasur Karimov").performClick()
        until("Assalomu alaykum, shu dam olish kunlari bo'shmi?")
        // Opening the conversation marks it read, bringing the counter to zero.
        assertEquals(0, LocalStore.chatUnreadCount.value)
        compose.onNode(hasSetTextAction()).performTextInput("Bugun kelsak bo'ladimi?")
        compose.onNodeWithContentDescription("Yuborish").performClick()
        // The composer's placeholder shows again once the field is emptied after sending.
        until("Xabar yozing...")
        // The whole messages state is turned to a string and searched, so the message may sit in
        // any list under it.
        val sent = backend.state()["messages"].toString()
        assertTrue(sent, sent.contains("Bugun kelsak"))

        // An admin route acting as user 101 posts an owner message to user 201 about dacha 1.
        backend.call("POST", "admin/as/101/api/message/owner", """{"dacha_id":1,"from_tid":101,"to_tid":201,"text":"Ha, kelavering"}""")
        // Moves the compose clock 6 s ahead so time-driven refreshes run before the answer is
        // awaited.
        compose.mainClock.advanceTimeBy(6_000)
        val answer = until("Ha, kelavering").fetchSemanticsNode().boundsInRoot
        val mine = compose.onNodeWithText("Bugun kelsak bo'ladimi?").fetchSemanticsNode().boundsInRoot
        // The own message's left edge lies further right than the answer's, so the two sides are
        // laid out apart.
        assertTrue("my message sits on the right", mine.left > answer.left)

        compose.onNodeWithContentDescription("Orqaga").performClick()
        until("Ha, kelavering")
        // The "1" badge on the list marks the new answer as unread after leaving the conversation.
        compose.onNodeWithText("1").assertExists()
        assertEquals(1, LocalStore.chatUnreadCount.value)
    }

    /**
     * User 202 has no conversations, so the empty hint shows and a nickname search is started from
     * the button.
     */
    @Test fun searchByNicknameFindsTheUser() {
        backend.login(202, "+998909998877", "guest")
        store.setNickname("malika")
        launch()
        openChats()
        until("Hali suhbat yo'q. Yuqoridagi qidiruv orqali odam toping.")
        compose.onNodeWithText("+ Yangi suhbat boshlash").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("jasur")
        // Runs main-thread work queued for up to one second so a delayed search can fire.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // The found user is shown by the nickname with an @ and by the full name checked next.
        until("@jasur_dacha")
        compose.onNodeWithText("Jasur Karimov").assertExists()
    }

    /**
     * Creates a new user with no nickname, checks that a taken nickname is refused, saves a free
     * one, then checks that the dialog is skipped next time.
     */
    @Test fun nicknameIsSetOnceThenTheDialogIsSkipped() {
        val u = backend.call("POST", "admin/users", """{"phone":"+998905554433","name":"Nodir","role":"guest"}""").asJsonObject
        // Logs in with the id and token the admin call returned.
        backend.login(u["id"].asLong, "+998905554433", "guest", u["token"].asString)
        launch()
        openChats()
        compose.onNodeWithText("Chat uchun nik").assertExists()
        // "jasur_dacha" is already held by another user, so saving it is refused.
        nickField().performTextInput("jasur_dacha")
        compose.onNodeWithText("Saqlash").performClick()
        until("Bu nik band, boshqasini tanlang")
        // Replaces the refused text instead of appending, so the field holds only the new
        // nickname.
        nickField().performTextReplacement("nodir_99")
        compose.onNodeWithText("Saqlash").performClick()
        until("+ Yangi suhbat boshlash")
        assertEquals("nodir_99", store.getNickname())
        compose.onNodeWithContentDescription("Orqaga").performClick()
        compose.waitForIdle()
        openChats()
        // With the nickname stored, opening chats again shows no dialog.
        compose.onNodeWithText("Chat uchun nik").assertDoesNotExist()
        until("+ Yangi suhbat boshlash")
    }

    @Test fun nicknameRefusedTheSecondTimeFallsBackToTheServers() {
        // Aziz set "aziz" before; this device does not know it yet.
        backend.login(GUEST, GUEST_PHONE, "guest")
        launch()
        openChats()
        // The server refuses the new nickname because this user already has one.
        nickField().performTextInput("yangi_nik")
        compose.onNodeWithText("Saqlash").performClick()
        until("+ Yangi suhbat boshlash")
        // The nickname kept is the server's "aziz", not the one typed.
        assertEquals("aziz", store.getNickname())
    }
}
