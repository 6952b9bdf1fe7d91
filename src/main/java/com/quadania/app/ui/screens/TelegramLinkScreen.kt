/*
 * Shows a screen that guides the user through linking a Telegram bot and reacts to the linked,
 * checking and justCheckedStillUnlinked flags it collects from TelegramLinkViewModel. While
 * unlinked it offers four actions: open the bot deep link through openUri, ask the model to
 * recheck, copy the start command and open the bot page, or leave through onDone. Once linked, the
 * action buttons disappear and a keyed effect waits briefly before calling onDone. Every URL used
 * here comes from model.getDeepLinkUrl() and is reshaped with string replacements, so these
 * actions depend on that URL keeping its t.me/…?start= layout.
 */
package com.quadania.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import com.quadania.app.ui.components.Text
import com.quadania.app.ui.viewmodel.TelegramLinkViewModel
import kotlinx.coroutines.delay

/**
 * Telegram botini ulash ekrani: bot havolasini ochish, ulanishni tekshirish
 * va "/start" buyrug'ini nusxalash.
 */
@Composable
fun TelegramLinkScreen(
    onDone: () -> Unit,
    model: TelegramLinkViewModel = viewModel(),
) {
    // Collecting the state flow as Compose state makes every change in the model's state recompose
    // the whole screen, which switches between the linked and unlinked variants.
    val state by model.state.collectAsState()
    val context = LocalContext.current

    // Ulangach, qisqa kutib, onDone chaqiriladi.
    LaunchedEffect(state.linked) {
        // The effect is keyed on state.linked, so it restarts whenever the flag changes; if linked
        // flips back to false within the 1100 ms delay, the running coroutine is cancelled and
        // onDone is not called.
        if (state.linked) {
            delay(1100)
            onDone()
        }
    }

    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                // Scrolls on short screens, so the lower buttons ("Keyinroq") stay reachable.
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // When linked, the target equals the initial value (1f), so the icon stops pulsing;
            // otherwise the scale swings between 1.0 and 1.08 and back, each leg lasting 1100 ms.
            val infiniteTransition = rememberInfiniteTransition(label = "tgPulse")
            val pulse by infiniteTransition.animateFloat(
                initialValue = 1f,
                targetValue = if (state.linked) 1f else 1.08f,
                animationSpec = infiniteRepeatable(
                    animation = tween(1100, easing = FastOutSlowInEasing),
                    repeatMode = RepeatMode.Reverse,
                ),
                label = "tgPulseScale",
            )

            // One colour drives the shadow, the gradient and the icon tint, so the whole badge
            // switches from the secondary to the primary colour at once when the link succeeds.
            val primary = if (state.linked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.secondary

            // The scale is applied before shadow and clip, so the shadow and the circular clip
            // grow and shrink together with the pulse.
            Box(
                modifier = Modifier
                    .size(84.dp)
                    .scale(pulse)
                    .shadow(5.dp, CircleShape, ambientColor = primary, spotColor = primary)
                    .clip(CircleShape)
                    .background(
                        Brush.linearGradient(
                            listOf(
                                primary.copy(alpha = 0.24f),
                                primary.copy(alpha = 0.10f),
                            ),
                        ),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = if (state.linked) Icons.Filled.CheckCircle else Icons.Filled.Send,
                    contentDescription = null,
                    modifier = Modifier.size(42.dp),
                    tint = primary,
                )
            }

            Spacer(Modifier.height(24.dp))
            Text(
                text = if (state.linked) "Ulandi!" else "Telegramni ulang",
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = if (state.linked) {
                    "Endi Suhbatdagi xabarlar Telegram orqali ham sizga yetib boradi."
                } else {
                    "Suhbat orqali kelgan xabarlardan Telegramda ham xabardor bo'lish uchun botga bir marta \"Start\" bosing."
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )

            // Only the unlinked state shows these actions; after linking, the screen shows just
            // the badge and texts until the delayed onDone fires.
            if (!state.linked) {
                Spacer(Modifier.height(32.dp))
                Button(
                    onClick = { openUri(context, model.getDeepLinkUrl()) },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = MaterialTheme.shapes.large,
                ) {
                    Text("Telegramda ochish")
                }

                Spacer(Modifier.height(12.dp))
                // The button is disabled while state.checking is true, so a check cannot be
                // started again while one is still running, and a small spinner replaces its
                // label.
                OutlinedButton(
                    onClick = { model.recheck() },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    enabled = !state.checking,
                    shape = MaterialTheme.shapes.large,
                ) {
                    if (state.checking) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        Text("Tekshirish")
                    }
                }

                Spacer(Modifier.height(8.dp))
                TextButton(
                    onClick = {
                        // "/start <token>" buyrug'ini buferga nusxalaymiz.
                        val startCommand = "/start " + model.getDeepLinkUrl().substringAfter("start=")
                        val cb = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                        cb.setPrimaryClip(android.content.ClipData.newPlainText("start", startCommand))
                        android.widget.Toast.makeText(
                            context,
                            "Nusxalandi. Botga yuboring: $startCommand",
                            android.widget.Toast.LENGTH_LONG,
                        ).show()
                        // Bot sahifasini ham ochamiz.
                        runCatching {
                            context.startActivity(
                                android.content.Intent(
                                    android.content.Intent.ACTION_VIEW,
                                    android.net.Uri.parse("https://t.me/" + model.getDeepLinkUrl().substringAfter("t.me/").substringBefore("?")),
                                ),
                            )
                        }
                    },
                ) {
                    Text("Buyruqni nusxalash")
                }

                // The model sets this flag; the hint appears only while it is true, and nothing on
                // this screen clears it.
                if (state.justCheckedStillUnlinked) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "Hali ulanmadi — botda \"Start\" bosganingizga ishonch hosil qiling.",
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                Spacer(Modifier.height(20.dp))
                // Calls onDone at once, without linking and without the delay used after a
                // successful link.
                TextButton(onClick = onDone) { Text("Keyinroq") }
            }
        }
    }
}

/**
 * Tries to open the link in the Telegram app first and falls back to the web URL; both launches
 * are wrapped in runCatching, so a device with no handler for either gets no error and no visible
 * reaction.
 */
private fun openUri(context: android.content.Context, url: String) {
    // Avval tg:// havolani ochishga urinamiz; bo'lmasa asl URL ochiladi.
    val appUri = url.replace("https://t.me/", "tg://resolve?domain=")
        .replace("?start=", "&start=")
    val appIntent = Intent(Intent.ACTION_VIEW, Uri.parse(appUri))
    // A launch counts as opened whenever startActivity does not throw, such as when no app handles
    // the tg scheme.
    val opened = runCatching { context.startActivity(appIntent) }.isSuccess
    if (!opened) {
        runCatching {
            // The unchanged https URL is passed here, so a browser or any other handler of t.me
            // links can take it.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }
}
