/*
 * Shows a short introduction, one page at a time, before the app content, and then skips it on
 * later launches. The page data is a fixed private list. The gate reads a persisted flag from
 * LocalStore. If that flag is already set, the wrapped content is composed directly. Otherwise a
 * saveable page index chooses which page to draw. The skip button and the last-page button both
 * call the same finish action, which saves the flag and switches the gate over to the content.
 */
package com.quadania.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quadania.app.data.local.LocalStore

/**
 * One page holds an icon, a heading and body text, and all of them are shown unchanged.
 */
private data class OnboardingPage(val icon: ImageVector, val title: String, val body: String)

/**
 * Page order here is the order the user sees; the counter and the last-page check both depend on
 * the size of this list.
 */
private val pages = listOf(
    OnboardingPage(Icons.Filled.Search, "Dachangizni toping", "Hudud, narx, sig'im va qulayliklar bo'yicha saralang, bo'sh kunlarni tanlang."),
    OnboardingPage(Icons.Filled.CalendarMonth, "Bron qiling va to'lang", "So'rov egasiga boradi, chekni yuklaysiz — tasdiqlangach QR chipta tayyor."),
    OnboardingPage(Icons.Filled.Forum, "Egasi bilan suhbat", "Savollaringizni yozing, egalar esa o'z klubida e'lonlarini boshqaradi."),
)

/** Birinchi ishga tushirishda tanishtiruv sahifalari; tugagach [content] ochiladi va boshqa ko'rsatilmaydi. */
@Composable
fun OnboardingGate(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val store = remember { LocalStore.get(context) }
    /**
     * Read from the store only on first composition. After that, only finish changes it, which
     * recomposes the gate into the content.
     */
    var done by remember { mutableStateOf(store.isOnboardingDone()) }
    /**
     * Returning early means the page index and the page layout are never created once onboarding
     * is done.
     */
    if (done) { content(); return }
    /**
     * rememberSaveable keeps the current page across configuration changes such as rotation.
     */
    var index by rememberSaveable { mutableIntStateOf(0) }
    /**
     * The flag is saved before the state flips, so the intro is not shown again after a restart
     * even if the user skipped it.
     */
    val finish = { store.setOnboardingDone(); done = true }
    /**
     * The index only increments while it is below lastIndex, so it stays in 0..lastIndex and this
     * lookup cannot go out of range.
     */
    val page = pages[index]
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier.size(96.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center,
            ) { Icon(page.icon, null, Modifier.size(44.dp), tint = MaterialTheme.colorScheme.onPrimaryContainer) }
            Spacer(Modifier.height(24.dp))
            Text(page.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            Text(page.body, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
            Spacer(Modifier.height(32.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = finish) { Text("O'tkazib yuborish") }
                // Shown one-based, e.g. index 0 of three pages reads "1/3".
                Text("${index + 1}/${pages.size}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // With three pages, taps move the index 0→1→2, and a tap on index 2 (lastIndex)
                // calls finish instead of incrementing.
                Button(onClick = { if (index < pages.lastIndex) index++ else finish() }) {
                    // The label uses the same condition as the click handler, so the final label
                    // matches the finish action.
                    Text(if (index < pages.lastIndex) "Keyingi" else "Boshlash")
                }
            }
        }
    }
}
