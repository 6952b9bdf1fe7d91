package com.quadania.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quadania.app.ui.components.Text
import com.quadania.app.ui.viewmodel.AccountBlockedViewModel

/** Hisob bloklangan: qayta tekshirish (blok olinsa onUnblocked) yoki hisobdan chiqish. */
@Composable
fun AccountBlockedScreen(
    onUnblocked: () -> Unit,
    onLogout: () -> Unit,
    model: AccountBlockedViewModel = viewModel(),
) {
    val state by model.state.collectAsState()
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(Icons.Filled.Block, null, tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(64.dp))
        Spacer(Modifier.height(16.dp))
        Text("Hisobingiz bloklangan", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(
            "Administrator hisobingizni bloklagan. Blok olingach \"Qayta tekshirish\" ni bosing.",
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (state.stillBlocked) {
            Spacer(Modifier.height(8.dp))
            Text("Hisob hali ham bloklangan", color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(24.dp))
        Button(onClick = { model.recheck(onUnblocked) }, enabled = !state.checking, modifier = Modifier.fillMaxWidth()) {
            if (state.checking) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            else Text("Qayta tekshirish")
        }
        TextButton(onClick = { model.logout(); onLogout() }) { Text("Chiqish") }
    }
}
