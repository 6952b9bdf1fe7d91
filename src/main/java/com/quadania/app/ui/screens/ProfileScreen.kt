/*
 * Builds the profile tab from two sources: the ProfileViewModel state, which holds bookings,
 * balance and monthly income, and LocalStore. The account values from LocalStore are copied into
 * remembered MutableStates at first composition. Those copies are what the logout and delete paths
 * reset. A change of hasAccount re-runs the LaunchedEffect that reloads bookings and income and
 * refreshes the nickname from the server. The nickname editor, the settings section and the
 * booking cards are helper composables that receive these states or callbacks. saveNickname and
 * deleteAccount run from scope on the main dispatcher, while settings are written to LocalStore at
 * once.
 */
package com.quadania.app.ui.screens

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.model.BookingRequest
import com.quadania.app.data.model.BookingStatus
import com.quadania.app.i18n.LANGUAGES
import com.quadania.app.ui.components.BookingQrDialog
import com.quadania.app.ui.components.SectionTitle
import com.quadania.app.ui.components.Text
import com.quadania.app.ui.viewmodel.ProfileViewModel
import com.quadania.app.util.BiometricAuth
import com.quadania.app.util.DateUtils
import com.quadania.app.util.Money
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Profil tabi: hisob (ism, telefon, rol, nik), balans va oylik daromad, bronlarim,
 * egasi bo'limlari, sozlamalar, chiqish va hisobni o'chirish.
 */
@Composable
fun ProfileScreen(
    onLogin: (register: Boolean) -> Unit,
    onOpenBooking: (Int) -> Unit,
    onTelegram: () -> Unit,
    onVerify: () -> Unit,
    onStats: () -> Unit,
    onAddListing: () -> Unit,
    onClub: () -> Unit,
    model: ProfileViewModel = viewModel(),
) {
    // Balance, monthly income and the booking list all come from this state, so they refresh
    // whenever the model emits.
    val state by model.state.collectAsState()
    val ctx = LocalContext.current
    // remember keeps the same store reference across recompositions instead of calling
    // LocalStore.get each time.
    val store = remember { LocalStore.get(ctx) }
    // Javoblar (toast, holat) asosiy oqimda davom etadi.
    val scope = rememberCoroutineScope()

    // Hisob holati: chiqish va o'chirishdan keyin shu yerda tozalanadi.
    val hasAccount = remember { mutableStateOf(store.hasAccount()) }
    // These copies are read from the store only once, so later store changes do not reach the UI
    // by themselves. That is why the logout handler sets each one by hand.
    val displayName = remember { mutableStateOf(store.userName) }
    val ownerVerified = remember { mutableStateOf(store.isOwnerVerified()) }
    val anyVerified = remember { mutableStateOf(store.isAnyVerified()) }
    // The two flags control the dialogs at the bottom. deleting disables the delete confirm button
    // so a second tap cannot start another launch.
    val showLogoutDialog = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }

    // Nik: faqat bir marta o'zgartiriladi (server qaytarsa — xato matni ko'rsatiladi).
    val nickname = remember { mutableStateOf(store.nickname) }
    // draft starts empty and is filled from the current nickname when editing begins. A null
    // nickError means no error line is shown.
    val nickAuto = remember { mutableStateOf(store.nickAuto) }
    val editing = remember { mutableStateOf(false) }
    val draft = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val nickError = remember { mutableStateOf<String?>(null) }

    // Keyed on hasAccount, so it runs on first composition and again each time the flag flips, for
    // example after logout turns it false. Bookings and income are reloaded in both cases. The
    // server nickname is fetched only while an account exists, and a blank server nickname is
    // ignored so the stored one is kept.
    LaunchedEffect(hasAccount.value) {
        model.loadBookings()
        model.loadMonthlyIncomeForOwner()
        // The server's nickname is kept on the device, so the profile, the chat dialog and the bubble agree.
        if (hasAccount.value) com.quadania.app.data.repository.DachaRepository().nickInfo()?.takeIf { !it.nickname.isNullOrBlank() }?.let { info ->
            store.nickname = info.nickname; store.nickAuto = info.nickAuto
            // Both the store and the local states are written, so this screen updates now and
            // later readers of the store see the same value.
            nickname.value = info.nickname; nickAuto.value = info.nickAuto
        }
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("Profil", fontWeight = FontWeight.Bold) },
            actions = { if (hasAccount.value) IconButton(onClick = { showLogoutDialog.value = true }) { logOutIconMarked() } },
        )
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                Column(Modifier.padding(horizontal = 20.dp)) {
                    if (hasAccount.value) {
                        // A null stored name falls back to the generic label.
                        Text(displayName.value ?: "Foydalanuvchi", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                        Text(store.accountPhone.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // Only the exact role string "owner" gives the owner label; any other
                        // value, null included, reads as guest. Owner verification wins over phone
                        // verification, so a user with both sees only the owner suffix.
                        Text(
                            (if (store.accountRole == "owner") "Dacha egasi" else "Mehmon") +
                                (if (ownerVerified.value) " · egasi tasdiqlangan" else if (anyVerified.value) " · telefon tasdiqlangan" else ""),
                            style = MaterialTheme.typography.labelMedium,
                        )
                        // With no stored user id the lambda returns before touching saving, so
                        // nothing is sent. Otherwise saving is set and the old error cleared
                        // before the launch, which disables the save button straight away.
                        NicknameEditor(nickname.value, editing, draft, saving, nickError) {
                            val tid = store.accountUserId ?: return@NicknameEditor
                            saving.value = true
                            nickError.value = null
                            scope.launch(Dispatchers.Main) { saveNickname(tid, store, draft, saving, nickname, nickAuto, editing, nickError) }
                        }
                        Text("Balans: ${Money.full(state.balance)} so'm", Modifier.padding(top = 8.dp), fontWeight = FontWeight.SemiBold)
                        // Income is shown only to verified owners. While loading it shows a
                        // placeholder text, and a null income prints as 0.
                        if (ownerVerified.value) Text(
                            "Shu oydagi daromad: " + (if (state.monthlyIncomeLoading) "hisoblanmoqda..." else "${Money.full(state.monthlyIncome ?: 0L)} so'm"),
                            fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(Modifier.height(8.dp))
                        TextButton(onClick = onTelegram) { Text("Telegramni ulash") }
                        // Verified owners get statistics and the owners' club. Everyone else gets
                        // the entry point to owner verification instead.
                        if (ownerVerified.value) {
                            TextButton(onClick = onStats) { Text("Statistikam") }
                            TextButton(onClick = onClub) { Text("Egalar klubi") }
                        } else {
                            TextButton(onClick = onVerify) { Text("Dacha egasi sifatida tasdiqlash") }
                        }
                        TextButton(onClick = onAddListing) { Text("E'lon qo'shish") }
                    } else {
                        // Without an account the login and register buttons pass false and true to
                        // onLogin, matching its register parameter.
                        Text("Hisobingizga kiring", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(onClick = { onLogin(false) }) { Text("Kirish") }
                            OutlinedButton(onClick = { onLogin(true) }) { Text("Ro'yxatdan o'tish") }
                        }
                    }
                    // The bookings section title is shown whether or not the user is logged in.
                    SectionTitle("Mening bronlarim", "QR chipta, kalendar va ulashish")
                }
            }
            // Keys come from each booking id, so a card's remembered state, such as its QR dialog
            // flag, follows its booking when the list changes. LazyColumn rejects duplicate keys,
            // so ids must be unique within the list.
            val bookings = state.myBookings
            if (bookings.isEmpty()) item(content = emptyBookings)
            else items(
                bookings.size,
                key = BookingsKeyOf({ it.id }, bookings),
                contentType = BookingsContentTypeOf(BookingsNoContentType, bookings),
                itemContent = { BookingCards(bookings, onOpenBooking)(this, it) },
            )
            item(content = spacer24Item)
            // Passing model.loadBookings as onRestored refreshes the booking list after a backup
            // import.
            item { ProfileSettings(store, ownerVerified.value) { model.loadBookings() } }
            // Account deletion is offered only while an account exists, because the button lives
            // behind hasAccount.
            if (hasAccount.value) item {
                TextButton(onClick = { showDeleteDialog.value = true }, Modifier.padding(horizontal = 12.dp), content = deleteAccountButtonLabel)
            }
            item(content = spacer24ItemBottom)
        }
    }

    // Confirming clears the store first, then resets the local copies. Setting hasAccount to false
    // also re-triggers the LaunchedEffect above.
    if (showLogoutDialog.value) AlertDialog(
        onDismissRequest = { showLogoutDialog.value = false },
        icon = logOutIcon,
        title = logOutLabel,
        text = logOutMessage,
        confirmButton = {
            TextButton(onClick = {
                store.logout()
                ownerVerified.value = false
                anyVerified.value = false
                displayName.value = null
                hasAccount.value = false
                showLogoutDialog.value = false
            }, content = logOutTextButton)
        },
        dismissButton = { TextButton(onClick = { showLogoutDialog.value = false }, content = cancelTextButton) },
    )

    // The confirm button stays disabled while deleting is true. deleteAccount receives the same
    // states the logout path resets, plus deleting and the dialog flag.
    if (showDeleteDialog.value) AlertDialog(
        onDismissRequest = { showDeleteDialog.value = false },
        title = deleteAccountLabel,
        text = deleteAccountMessage,
        confirmButton = {
            TextButton(enabled = !deleting.value, onClick = {
                deleting.value = true
                scope.launch(Dispatchers.Main) { deleteAccount(store, ctx, deleting, ownerVerified, anyVerified, displayName, hasAccount, showDeleteDialog) }
            }, content = deleteAccountButtonLabel)
        },
        dismissButton = { TextButton(onClick = { showDeleteDialog.value = false }, content = cancelLabel) },
    )
}

/** Nik qatori; tahrirlashda maydon va "O'zgartirish (1 marta)". */
@Composable
private fun NicknameEditor(
    nickname: String?,
    editing: androidx.compose.runtime.MutableState<Boolean>,
    draft: androidx.compose.runtime.MutableState<String>,
    saving: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    onSave: () -> Unit,
) {
    // In view mode a blank or null nickname shows a placeholder. Tapping edit copies the current
    // nickname into draft and clears any earlier error before switching modes.
    if (!editing.value) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(if (nickname.isNullOrBlank()) "Nik tanlanmagan" else "@$nickname", Modifier.weight(1f))
            TextButton(onClick = { draft.value = nickname.orEmpty(); error.value = null; editing.value = true }) { Text("Nikni o'zgartirish") }
        }
        return
    }
    // Every edit is trimmed, so leading and trailing spaces never enter draft. For example, typing
    // "ab " stores "ab".
    OutlinedTextField(
        draft.value, { draft.value = it.trim() },
        Modifier.fillMaxWidth(), label = { Text("Nik") }, placeholder = usernameExample, singleLine = true,
    )
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { editing.value = false }, content = cancelOutlined)
        // Save needs at least 3 characters after trimming and no save in progress. A draft of "ab"
        // keeps it disabled, while "abc" enables it.
        Button(onClick = onSave, enabled = !saving.value && draft.value.length >= 3, content = changeOnce)
    }
}

/** Bron kartasining ichi: dacha, sanalar, holat; to'langanida QR chipta; kalendar va ulashish. */
@Composable
internal fun BookingCardContent(b: BookingRequest, onOpen: (Int) -> Unit) {
    val ctx = LocalContext.current
    val showQr = remember { mutableStateOf(false) }
    // A tap anywhere on the card calls onOpen with b.dachaId, not the booking's own id.
    Column(Modifier.clickable { onOpen(b.dachaId) }.padding(16.dp)) {
        Text(b.dachaName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text(
            "${DateUtils.displayLabel(b.checkIn)} — ${DateUtils.displayLabel(b.checkOut)} · ${b.nights} kecha · ${b.guests} kishi",
            style = MaterialTheme.typography.bodySmall,
        )
        Text("${Money.full(b.totalPrice)} so'm · ${statusLabel(b.status)}", fontWeight = FontWeight.SemiBold)
        // The QR ticket button appears only for PAID bookings.
        if (b.status == BookingStatus.PAID) Button(onClick = ShowQrOn(showQr), Modifier.padding(top = 8.dp), content = qrTicket)
        Row(Modifier.padding(top = 4.dp)) {
            OutlinedButton(onClick = AddToCalendarAction(ctx, b), content = calendarButtonContent)
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = ShareBookingAction(ctx, b), content = shareButtonContent)
        }
    }
    // The dialog is drawn outside the card column and is controlled by the remembered flag for
    // this card alone.
    if (showQr.value) BookingQrDialog(b, onDismiss = ShowQrOff(showQr))
}

/**
 * Unknown status strings fall through to the raw value, so a status missing from this list is
 * shown unchanged.
 */
private fun statusLabel(status: String): String = when (status) {
    BookingStatus.PENDING -> "egasi javobini kutmoqda"
    BookingStatus.AWAITING_REVIEW -> "to'lov tekshirilmoqda"
    BookingStatus.PAID -> "to'langan"
    BookingStatus.REJECTED -> "rad etildi"
    BookingStatus.EXPIRED -> "muddati o'tdi"
    BookingStatus.CANCELLED -> "bekor qilindi"
    else -> status
}

/** Sozlamalar: tungi rejim, til, ilova qulfi, narx xabarlari, zaxira nusxa, egasining kartasi. */
@Composable
private fun ProfileSettings(store: LocalStore, owner: Boolean, onRestored: () -> Unit) {
    val ctx = LocalContext.current
    // Dark mode, language and app lock are collected from LocalStore flows, so changes made
    // through the store show up here without a manual refresh.
    val dark by LocalStore.darkModeOverride.collectAsState()
    val lang by LocalStore.language.collectAsState()
    val lock by LocalStore.appLockEnabled.collectAsState()
    // Alerts and card are plain remembered copies. The alerts switch updates its copy by hand, and
    // the card field holds unsaved text until the save button is pressed.
    val alerts = remember { mutableStateOf(store.isPriceAlertsEnabled()) }
    val card = remember { mutableStateOf(store.getOwnerCardNumber().orEmpty()) }
    // A short toast is used for every message in this section.
    val toast = { msg: String -> Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }

    // The backup JSON is read again when the picker returns. Nothing is written if the user
    // cancels, which gives a null uri, or if the store has no backup.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        val json = store.exportBackupJson()
        if (uri != null && json != null) {
            ctx.contentResolver.openOutputStream(uri)?.use { it.write(json.toByteArray()) }
            toast("Zaxira nusxa saqlandi")
        }
    }
    // A cancelled picker or an unreadable stream returns early without a message. Otherwise each
    // BackupResult maps to a toast, and onRestored runs for every result, INVALID included.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val json = uri?.let { u -> ctx.contentResolver.openInputStream(u)?.use { it.readBytes().decodeToString() } } ?: return@rememberLauncherForActivityResult
        toast(when (store.importBackupJson(json)) {
            LocalStore.BackupResult.RESTORED_NOW -> "Zaxira tiklandi"
            LocalStore.BackupResult.RESTORED_ON_LOGIN -> "Zaxira shu raqam bilan kirganingizda tiklanadi"
            LocalStore.BackupResult.WRONG_ACCOUNT -> "Bu zaxira boshqa hisobga tegishli"
            LocalStore.BackupResult.INVALID -> "Zaxira fayli noto'g'ri"
        })
        onRestored()
    }

    Column(Modifier.padding(horizontal = 20.dp)) {
        SectionTitle("Sozlamalar", "Ko'rinish, til, xavfsizlik va zaxira")
        // A null override means no user choice, so the switch shows the system dark-theme setting.
        SettingSwitch("Tungi rejim", dark ?: isSystemInDarkTheme()) { store.setDarkModeOverride(it) }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Til")
            // Each LANGUAGES entry is destructured into code and label. A chip is selected when
            // its code equals the collected language.
            LANGUAGES.forEach { (code, label) ->
                FilterChip(selected = lang == code, onClick = { store.setLanguage(code) }, label = { Text(label) })
            }
        }
        // Biometric availability is checked only when turning the lock on. A non-null reason is
        // shown as a toast and the setting is left unchanged, while turning it off is always
        // stored.
        SettingSwitch("Ilova qulfi (Face ID / barmoq izi)", lock) { on ->
            val reason = if (on) BiometricAuth.unavailableReason(ctx) else null
            if (reason != null) toast(reason) else store.setAppLockEnabled(on)
        }
        SettingSwitch("Narx tushganda xabar berish", alerts.value) { store.setPriceAlertsEnabled(it); alerts.value = it }
        // Export is refused up front when the store returns no backup JSON. Otherwise the picker
        // opens with a suggested file name.
        TextButton(onClick = {
            if (store.exportBackupJson() == null) toast("Zaxira uchun avval hisobingizga kiring")
            else exportLauncher.launch("quadania-zaxira.json")
        }) { Text("Zaxira nusxa olish") }
        TextButton(onClick = { importLauncher.launch(arrayOf("application/json", "*/*")) }) { Text("Zaxiradan tiklash") }
        if (owner) {
            // The card field is shown only to verified owners. Text is kept as typed and trimmed
            // only when saved.
            OutlinedTextField(card.value, { card.value = it }, Modifier.fillMaxWidth(), label = { Text("Karta raqami (to'lovlar uchun)") }, singleLine = true)
            TextButton(onClick = { store.setOwnerCardNumber(card.value.trim()); toast("Karta raqami saqlandi") }) { Text("Kartani saqlash") }
        }
    }
}

@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row handles toggling. The Switch gets a null onCheckedChange, so a tap on the
    // switch goes through the same row handler.
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, null)
    }
}
