/*
 * Checks how MainActivity starts under Robolectric: the intro is shown only once, the biometric
 * lock works, the offline banner appears, a saved crash file is sent and deep links open. Each
 * test gets a new TestBackend and launches through it, so content providers start first. System
 * services are driven through Robolectric shadows.
 */
package com.quadania.app

import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.ConnectivityManager
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quadania.app.data.local.LocalStore
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = TestBackend()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val store get() = LocalStore.get(ctx)

    @After fun stop() = backend.stop()

    /**
     * Returns the scenario so a test can recreate the activity.
     */
    private fun launch(intent: Intent = Intent(ctx, MainActivity::class.java)): ActivityScenario<MainActivity> =
        backend.launch(intent).also { compose.waitForIdle() }

    // Waits: a screen may still be loading from the stand-in.
    private fun seen(text: String) = compose.waitUntil(5000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Recreating the activity must not show the intro again, so skipping it has to be persisted.
     */
    @Test fun firstStartShowsOnboardingOnce() {
        val scenario = launch()
        seen("Dachangizni toping")
        compose.onNodeWithText("O'tkazib yuborish").performClick()
        seen("Hudud, nom yoki qulaylik bo'yicha qidiring")
        scenario.recreate()
        compose.waitForIdle()
        compose.onNodeWithText("Dachangizni toping").assertDoesNotExist()
    }

    @Test fun lockShowsAndOpensWithBiometrics() {
        store.setOnboardingDone()
        store.setAppLockEnabled(true)
        // Makes BiometricManager report that authentication is possible, so the app offers the
        // lock.
        Shadow.extract<ShadowBiometricManager>(ctx.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        launch()
        seen("QuadaNia qulflangan")
        // The sensor is not there: the system prompt that the app opened is answered with a good scan.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // Runs pending main-looper work so the callback's effect reaches Compose.
        ShadowLooper.idleMainLooper()
        compose.waitForIdle()
        seen("Hudud, nom yoki qulaylik bo'yicha qidiring")
        compose.onNodeWithText("QuadaNia qulflangan").assertDoesNotExist()
    }

    /**
     * Simulates losing the network by marking it inactive and notifying every registered callback,
     * then brings it back through onAvailable on the same network.
     */
    @Test fun offlineBannerComesAndGoes() {
        store.setOnboardingDone()
        launch()
        val cm = shadowOf(ctx.getSystemService(ConnectivityManager::class.java))
        val net = ShadowNetwork.newInstance(7)
        val banner = "Internet yo'q — oxirgi saqlangan ma'lumot ko'rsatilmoqda"
        cm.setDefaultNetworkActive(false)
        cm.setActiveNetworkInfo(null)
        cm.networkCallbacks.forEach { it.onLost(net) }
        compose.waitForIdle()
        seen(banner)
        cm.networkCallbacks.forEach { it.onAvailable(net) }
        compose.waitForIdle()
        compose.onNodeWithText(banner).assertDoesNotExist()
    }

    @Test fun crashFileIsSentOnTheNextStart() {
        store.setOnboardingDone()
        val crash = File(ctx.filesDir, "last_crash.txt").apply { writeText("XATO: java.lang.IllegalStateException: boom") }
        launch()
        // Polls up to 100 times, 50 ms apart, because the upload finishes later; repeat cannot
        // stop early, so later rounds return at once.
        repeat(100) { if (!crash.exists()) return@repeat; Thread.sleep(50); compose.waitForIdle() }
        assertFalse(crash.exists())
        // Exactly one error report containing the crash text reached the backend.
        assertEquals(1, backend.state()["client_errors"].asJsonArray.count { "boom" in it.toString() })
    }

    @Test fun deepLinkIsTakenUpByTheGraph() {
        store.setOnboardingDone()
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("quadania://dacha/3?review=1")).setClass(ctx, MainActivity::class.java))
        // The handler's pending values are already cleared because the navigation graph has taken
        // them.
        assertNull(DeepLink.dachaId.value)
        assertNull(DeepLink.reviewDacha.value)
        // The linked dacha's detail opens, with its review form.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Mevali bog' ichidagi shinam dacha", substring = true).fetchSemanticsNodes().isNotEmpty() }
        seen("Dachani baholang")
    }
}
