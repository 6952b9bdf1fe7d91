/*
 * Checks that sharing a dacha from ShareDachaSheet produces text whose link, fed back to DeepLink,
 * selects the same dacha. The sheet is composed alone in a bare ComponentActivity under a plain
 * Application, so the rule chain first registers that activity with Robolectric's package manager
 * and only then lets the compose rule start it. The share button starts a chooser, which the test
 * reads from the application shadow instead of showing it.
 */
package com.quadania.app.ui.components

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.quadania.app.DeepLink
import com.quadania.app.data.model.Dacha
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

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ShareDachaSheetTest {
    /**
     * A getter, so each use fetches the current application context.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Not a rule by itself: it only runs wrapped inside the chain below, after the activity is
     * registered.
     */
    private val compose = createComposeRule()
    // The compose rule's host activity is not in the app manifest; register it first.
    @get:Rule val rules: TestRule = RuleChain.outerRule { base, _ ->
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java)); base
    }.around(compose)

    /**
     * The sheet's dismiss callback is an empty lambda, as the test never closes it.
     */
    @Test fun sharedLinkOpensThatDacha() {
        compose.setContent { ShareDachaSheet(Dacha(id = 37, name = "Chorvoq bog'i", location = "Chorvoq")) {} }
        compose.onNodeWithText("Havolani ulashish").performClick()
        // Robolectric records started activities instead of running them; the first one recorded
        // is the chooser.
        val chooser = shadowOf(app).nextStartedActivity
        // The chooser wraps the share intent in EXTRA_INTENT; its EXTRA_TEXT is the shared text,
        // and both are required to be present.
        @Suppress("DEPRECATION") val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("Chorvoq bog"))
        // The link is taken as the text's last line, with the dacha's name on the lines before it.
        DeepLink.handle(Intent(Intent.ACTION_VIEW, Uri.parse(text.lines().last())))
        // Handling the link sets DeepLink's dacha id to 37, the id the sheet was given.
        assertEquals(37, DeepLink.dachaId.value)
    }
}
