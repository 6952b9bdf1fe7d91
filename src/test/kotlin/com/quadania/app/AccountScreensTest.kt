/*
 * Drives the account screens end to end under Robolectric against a test backend. Each test marks
 * onboarding done and launches MainActivity. It then taps and types by visible text and reads the
 * backend's admin state to learn one-time codes and check stored users. Helpers wait up to eight
 * seconds for text, because screens fill in after network replies. A new TestBackend per test
 * resets LocalStore and the server data.
 */
package com.quadania.app

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.quadania.app.data.local.LocalStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Through the app: phone login and registration, blocked account, Telegram link, owner verification. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    /**
     * An empty rule: TestBackend.launch starts the activity, and the rule only finds its
     * composition.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = TestBackend()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so each use calls LocalStore.get again after TestBackend cleared the singleton.
     */
    private val store get() = LocalStore.get(ctx)

    @After fun stop() = backend.stop()

    /**
     * Onboarding is marked done before launch, so the app opens on the main screens rather than
     * the intro.
     */
    private fun launch() {
        store.setOnboardingDone()
        backend.launch()
        compose.waitForIdle()
    }

    /**
     * Matches by substring, so a phrase inside a longer message counts; the test fails after 8000
     * ms.
     */
    private fun seen(text: String) =
        compose.waitUntil(8000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) {
        seen(text)
        // The window is small: the button is scrolled into view first.
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    /**
     * Picks the first editable node whose text or label contains label and replaces its whole
     * content.
     */
    private fun type(label: String, text: String) {
        compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).onFirst().performTextReplacement(text)
        compose.waitForIdle()
    }

    /**
     * Finds a user in the backend's admin state by full phone number; null when none matches.
     */
    private fun user(phone: String): JsonObject? =
        backend.state()["users"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["phone"].asString == phone }

    /** Phone step, then the code shown on screen (or [code]) and "Tasdiqlash". */
    private fun signIn(local: String, code: String? = null) {
        type("Telefon raqami", local)
        tap("Kod olish")
        seen("Sizning tasdiqlash kodingiz")
        // The stand-in returns the code, and the screen shows it.
        val given = backend.state()["codes"].asJsonObject["+998$local"].asString
        seen(given)
        type("Tasdiqlash kodi", code ?: given)
        tap("Tasdiqlash")
    }

    /**
     * Registers, skips the Telegram step, logs out, logs in again with the same number, and checks
     * that the backend still holds only one user for it.
     */
    @Test fun registerWithTheServersCodeThenLogInAgain() {
        launch()
        tap("Profil")
        tap("Ro'yxatdan o'tish")
        type("Ismingiz", "Bobur Aliyev")
        signIn("901112233")
        seen("Xush kelibsiz!")
        // A new account has no Telegram link yet: the login goes on to it.
        seen("Telegramni ulang")
        assertEquals("Bobur Aliyev", user("+998901112233")!!["name"].asString)
        assertEquals("+998901112233", store.getAccountPhone())
        tap("Keyinroq")
        // Signed out on this device, then in again.
        compose.onNodeWithContentDescription("Chiqish").performClick()
        compose.onNode(hasText("Chiqish") and hasClickAction()).performClick()
        tap("Kirish")
        signIn("901112233")
        seen("Telegramni ulang")
        assertEquals(1, backend.state()["users"].asJsonArray.count { it.asJsonObject["phone"].asString == "+998901112233" })
    }

    /**
     * Logs in with the owner's seeded number and checks that the stored id and role come from the
     * server's reply.
     */
    @Test fun linkedAccountLogsInAndReturns() {
        launch()
        tap("Profil")
        tap("Kirish")
        signIn("901234567")
        seen("Xush kelibsiz!")
        seen("Statistikam")
        assertEquals(TestBackend.OWNER, store.getAccountUserId())
        assertEquals("owner", store.getAccountRole())
        // Another number saved without a logout keeps none of the owner's identity or rights.
        store.saveAccount("+998971112233", null, null, null, null)
        assertFalse(store.isOwnerVerified())
        assertEquals(null, store.getAccountUserId())
        assertEquals(null, store.getAccountToken())
    }

    /**
     * With 000000 the server refuses, and no account is saved.
     */
    @Test fun wrongCodeIsRefused() {
        launch()
        tap("Profil")
        tap("Kirish")
        signIn("971112233", code = "000000")
        seen("Kod noto'g'ri")
        assertFalse(store.hasAccount())
    }

    /**
     * Registering a known number offers login instead, and logging in with an unknown one offers
     * registration; after each switch a code is sent.
     */
    @Test fun alreadyRegisteredAndNotRegisteredNumbersSwitchMode() {
        launch()
        tap("Profil")
        tap("Ro'yxatdan o'tish")
        type("Ismingiz", "Aziz")
        type("Telefon raqami", "971112233")
        tap("Kod olish")
        seen("allaqachon ro'yxatdan o'tgan")
        tap("Kirish")
        seen("Sizning tasdiqlash kodingiz")
        // Back from the code step goes to the phone step, and from there out of the screen.
        repeat(2) { compose.onNodeWithContentDescription("Orqaga").apply { performScrollTo() }.performClick(); compose.waitForIdle() }

        tap("Kirish")
        type("Telefon raqami", "933334455")
        tap("Kod olish")
        seen("Bu raqam ro'yxatdan o'tmagan")
        type("Ismingiz", "Lola Karimova")
        tap("Ro'yxatdan o'tish")
        seen("Sizning tasdiqlash kodingiz")
        assertTrue(backend.state()["codes"].asJsonObject.has("+998933334455"))
    }

    /**
     * The blocked flag is set both locally and on the server, so the app opens on the blocked
     * screen, and a recheck clears it only once the server unblocks.
     */
    @Test fun blockedAccountIsUnblockedOnRecheck() {
        backend.login(TestBackend.GUEST, TestBackend.GUEST_PHONE, "guest").setAccountBlocked(true)
        backend.call("POST", "admin/users/${TestBackend.GUEST}/block", """{"blocked":true}""")
        launch()
        tap("Qayta tekshirish")
        seen("Hisob hali ham bloklangan")
        backend.call("POST", "admin/users/${TestBackend.GUEST}/block", """{"blocked":false}""")
        tap("Qayta tekshirish")
        seen("Profil")
        assertFalse(store.isAccountBlocked())
    }

    /**
     * User 202 is blocked only on the server, so the block appears after the login reply.
     */
    @Test fun blockedUserLoggingInSeesTheBlockedScreen() {
        backend.call("POST", "admin/users/202/block", """{"blocked":true}""")
        launch()
        tap("Profil")
        tap("Kirish")
        signIn("909998877")
        seen("Hisobingiz bloklangan")
        tap("Chiqish")
        seen("Profil")
    }

    /**
     * The copy button is pressed inside waitUntil until the clipboard holds a token the backend
     * has issued. That token is then linked through the admin route, as the bot would do.
     */
    @Test fun telegramLinkIsCompletedOnTheStandIn() {
        backend.login(102, "+998935551122", "owner")
        launch()
        tap("Profil")
        tap("Telegramni ulash")
        tap("Tekshirish")
        seen("Hali ulanmadi")
        // The copied "/start acct_<token>" is what the person sends to the bot.
        val clip = ctx.getSystemService(ClipboardManager::class.java)!!
        compose.waitUntil(8000) {
            compose.onNodeWithText("Buyruqni nusxalash").performClick()
            val cmd = clip.primaryClip?.getItemAt(0)?.text.toString()
            cmd.removePrefix("/start acct_") in backend.state()["telegram_link_tokens"].asJsonObject.keySet()
        }
        val cmd = clip.primaryClip!!.getItemAt(0).text.toString()
        backend.call("POST", "admin/telegram/link", """{"token":"${cmd.removePrefix("/start ")}"}""")
        tap("Tekshirish")
        seen("Ulandi!")
        seen("Balans")
        assertTrue(store.isTelegramLinked())
    }

    /**
     * Checks the name length rule and that only the number used to log in can be verified. It also
     * checks that the server then records the role as owner.
     */
    @Test fun ownerIsVerified() {
        backend.login(TestBackend.GUEST, TestBackend.GUEST_PHONE, "guest")
        launch()
        tap("Profil")
        tap("Dacha egasi sifatida tasdiqlash")
        seen("971112233")
        type("Ism-familiyangiz", "A")
        tap("Tasdiqlash")
        seen("Ism-familiyangizni kiriting")
        type("Ism-familiyangiz", "Aziz Toshmatov")
        // Only the number the account logged in with can be verified.
        type("Telefon raqamingiz", "901112299")
        tap("Tasdiqlash")
        seen("Avval shu raqam bilan kiring")
        assertFalse(store.isOwnerVerified())
        type("Telefon raqamingiz", "971112233")
        tap("Tasdiqlash")
        tap("Davom etish")
        seen("Telegramni ulash")
        assertTrue(store.isOwnerVerified())
        // The role change reaches the server later, so it is polled.
        compose.waitUntil(8000) { user(TestBackend.GUEST_PHONE)!!["role"].asString == "owner" }
    }
}
