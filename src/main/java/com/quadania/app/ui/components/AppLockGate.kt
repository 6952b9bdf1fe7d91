/*
 * Shows the app's content only after a biometric check when the stored lock setting is on, and
 * shows a full-screen lock view until that check succeeds. AppLockGate works out whether the lock
 * applies from the stored setting, whether biometrics are available and an unlocked flag. It hands
 * LockScreen a callback that starts the prompt, sets the flag on success and keeps any error
 * message for display. A lifecycle observer clears the flag on each ON_STOP, so the lock view
 * comes back the next time the screen is composed. LockScreen fires the prompt once when it
 * appears, and its button repeats the same call.
 */
package com.quadania.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.quadania.app.data.local.LocalStore
import com.quadania.app.i18n.tr
import com.quadania.app.util.BiometricAuth

// ====================== Face ID / fingerprint qulfi ======================

/**
 * Qulflanish sozlamasi va trigger'ni birlashtiruvchi gate. Root darajasida
 * (asosiy UI o'rab olinadi) ishlatiladi:
 *  - Sozlama yoqiq + biometriya tayyor bo'lsa — bloklovchi ekran ko'rsatadi va
 *    OS prompt'ini AVTO ishga tushiradi (yoki "Qulfni ochish" tugmasi bilan).
 *  - Tasdiqlanganidan keyingina asosiy UI ochiladi.
 *  - App fonga o'tish qo'zg'atuvchisi: ilova STOP bo'lsa qayta qulflaydi.
 *
 * `rememberSaveable` ishlatiladi — u composition restart'ida ham saqlanadi.
 */
@Composable
fun AppLockGate(
    activity: FragmentActivity,
    content: @Composable () -> Unit,
) {
    // Collected as Compose state, so turning the setting on or off recomposes the gate at once and
    // can switch between the lock view and the content.
    val enabled by LocalStore.appLockEnabled.collectAsState()
    // Keyed on enabled, so availability is checked again only when the setting changes. If the
    // setting is off, this is true without a check. If the setting is on and isAvailable returns
    // false, this is false, which leaves locked false and shows the content.
    val bioOk = remember(enabled) {
        !enabled || BiometricAuth.isAvailable(activity)
    }
    // rememberSaveable — composition restart bilan ham jonli qoladi.
    var unlocked by rememberSaveable { mutableStateOf(false) }
    // Plain remember, unlike unlocked, so the last error message is not saved across state
    // restoration.
    var err by remember { mutableStateOf<String?>(null) }

    // App fonga o'tganda — qulfni tiklaymiz.
    // Faqat full ON_STOP (background/foreground o'tish) bilan qulf tiklanadi.
    val owner = LocalLifecycleOwner.current
    // Keyed on owner, so the observer is re-registered if the lifecycle owner changes. onDispose
    // removes it so it does not outlive this composition.
    DisposableEffect(owner) {
        val obs = LifecycleEventObserver { _, ev ->
            if (ev == Lifecycle.Event.ON_STOP) unlocked = false
        }
        owner.lifecycle.addObserver(obs)
        onDispose { owner.lifecycle.removeObserver(obs) }
    }

    // Example: enabled = true, bioOk = true, unlocked = false gives locked = true. Changing any
    // one of the three values shows the content instead.
    val locked = enabled && bioOk && !unlocked
    if (locked) {
        LockScreen(
            error = err,
            onUnlockClick = {
                err = null
                BiometricAuth.authenticate(
                    activity = activity,
                    title = "Dacha Bot qulfi",
                    subtitle = "Davom etish uchun tasdiqlang",
                    onSuccess = { unlocked = true },
                    onError = { msg ->
                        err = msg
                    },
                )
            },
        )
    } else {
        // Content is composed only in this branch, so state remembered inside it is dropped while
        // the lock view is shown.
        content()
    }
}

/**
 * Stateless view: the error text and the unlock action both come from AppLockGate.
 */
@Composable
private fun LockScreen(error: String?, onUnlockClick: () -> Unit) {
    // Ekran ochilishi bilan tasdiqlash so'rovini avtomatik ishga tushiramiz;
    // keyingi urinishlar tugma orqali.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // With the Unit key this runs once each time LockScreen enters composition, which is each
        // switch from unlocked to locked, and not on later recompositions. The callback clears the
        // old error before starting the prompt.
        onUnlockClick()
    }
    androidx.compose.material3.Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(84.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Fingerprint,
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    tint = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            }
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(20.dp))
            Text(tr(
                "QuadaNia qulflangan",
                "QuadaNia \u0437\u0430\u0431\u043B\u043E\u043A\u0438\u0440\u043E\u0432\u0430\u043D",
                "QuadaNia is locked",
            ), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(6.dp))
            Text(
                tr(
                    "Davom etish uchun Face ID yoki barmoq izingizni tasdiqlang",
                    "\u041F\u043E\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u0435 Face ID \u0438\u043B\u0438 \u043E\u0442\u043F\u0435\u0447\u0430\u0442\u043E\u043A \u043F\u0430\u043B\u044C\u0446\u0430, \u0447\u0442\u043E\u0431\u044B \u043F\u0440\u043E\u0434\u043E\u043B\u0436\u0438\u0442\u044C",
                    "Confirm Face ID or fingerprint to continue",
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The spacer and message appear only after an authentication error, so the layout
            // stays compact on the first attempt.
            if (error != null) {
                androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(10.dp))
                Text(
                    error,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(24.dp))
            // Uses the same callback as the automatic launch, so each tap clears the shown error
            // and opens a fresh prompt.
            Button(onClick = onUnlockClick) { Text(tr("Qulfni ochish", "\u0420\u0430\u0437\u0431\u043B\u043E\u043A\u0438\u0440\u043E\u0432\u0430\u0442\u044C", "Unlock")) }
        }
    }
}
