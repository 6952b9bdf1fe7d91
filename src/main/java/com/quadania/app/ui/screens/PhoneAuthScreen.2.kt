package com.quadania.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quadania.app.ui.components.Text
import com.quadania.app.ui.viewmodel.PhoneAuthViewModel

@Composable
fun PhoneAuthScreen(
    onAuthenticated: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: PhoneAuthViewModel = hiltViewModel(),
) {
    // State is collected only while the lifecycle is at least STARTED, so upstream flows are not
    // collected in the background.
    val phoneRaw by viewModel.phoneRaw.collectAsStateWithLifecycle()
    val code by viewModel.code.collectAsStateWithLifecycle()
    val otpCooldownSec by viewModel.otpCooldownSec.collectAsStateWithLifecycle()
    val enabledAuthMethods by viewModel.enabledAuthMethods.collectAsStateWithLifecycle()
    // The match is exact and case-sensitive on "google". An empty method list leaves this false.
    val googleEnabled = enabledAuthMethods.any { it == "google" }
    val telegramBotUsername by viewModel.telegramBotUsername.collectAsStateWithLifecycle()
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    val uriHandler = LocalUriHandler.current
    val clipboard = LocalClipboardManager.current
    // remember keeps this across recompositions only. A configuration change or leaving the screen
    // resets it to 0.
    var resendRemainingSec by remember { mutableIntStateOf(0) }

    fun requestCode() {
        viewModel.requestCode()
    }
}

@Composable
private fun TelegramPromptSection(handler: UriHandler) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Telegram botga ulanmaganmisiz?",
            style = MaterialTheme.typography.titleSmall,
        )
        Spacer(Modifier.height(2.dp))
        Text(
            "Botga ulansangiz, suhbat xabarlari va bron yangiliklari Telegramga ham keladi. Kirgandan keyin ham ulash taklif qilinadi.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        TextButton(
            onClick = {
                runCatching {
                    // Opening the link can throw when no app can handle it. runCatching swallows
                    // that, so the tap does nothing instead of crashing.
                    handler.openUri("https://t.me/sample_helper")
                }
            },
        ) {
            Text("Telegram botni ochish")
        }
    }
}

@Composable
private fun VerificationCodeSection(
    displayCode: String,
    clipboard: ClipboardManager,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Sizning tasdiqlash kodingiz",
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            style = MaterialTheme.typography.titleSmall,
        )
        Spacer(Modifier.height(2.dp))
        // The 0.75 alpha dims the hint against the title while keeping the same container colour.
        Text(
            "Pastdagi maydonga kiriting",
            color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.75f),
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the code all width left after the icon, so the copy button stays at
            // the row's end even for long codes.
            Text(
                displayCode,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.displaySmall,
            )
            // Copies exactly the string shown above, so what is pasted always matches what is
            // displayed.
            IconButton(onClick = { copyCodeToClipboard(clipboard, displayCode) }) {
                Icon(Icons.Filled.ContentCopy, contentDescription = "Kodni nusxalash")
            }
        }
    }
}
