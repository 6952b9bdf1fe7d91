package com.quadania.app.ui.components

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quadania.app.BuildConfig
import com.quadania.app.data.model.Dacha
import com.quadania.app.util.Money

/** Dachani ulashish oynasi: matn va havolani tizim orqali ulashish yoki havolani nusxalash. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareDachaSheet(dacha: Dacha, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Havolani ilovadagi DeepLink.handle ochadi (manifestdagi https://<host>/dacha/<id> filtri).
    val link = BuildConfig.API_BASE_URL.trimEnd('/') + "/dacha/" + dacha.id
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 28.dp)) {
            Text("Ulashish", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(dacha.name, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(6.dp))
            Text(link, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.height(16.dp))
            OutlinedButton(
                onClick = {
                    val text = "🏡 ${dacha.name}\n📍 ${dacha.location}\n💰 ${Money.full(dacha.displayPrice)} so'm / kecha\n$link"
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, text.uzNew())
                    }
                    context.startActivity(Intent.createChooser(intent, "Dachani ulashish").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    onDismiss()
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(Icons.Filled.Share, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Havolani ulashish")
            }
            Spacer(Modifier.height(8.dp))
            OutlinedButton(
                onClick = {
                    clipboard.setText(AnnotatedString(link))
                    Toast.makeText(context, "Havola nusxalandi", Toast.LENGTH_SHORT).show()
                    onDismiss()
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(Icons.Filled.ContentCopy, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Havolani nusxalash")
            }
        }
    }
}
