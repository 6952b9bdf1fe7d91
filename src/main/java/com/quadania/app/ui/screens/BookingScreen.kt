/*
 * Drives the booking screen for one dacha from BookingViewModel state. On entry it loads the dacha
 * and its active booking. A one-second loop then refreshes the clock, checks the reply deadline
 * and, every fifth tick, polls the booking status. The body picks a section by booking status:
 * pending shows a countdown, a cancel button and the payment form, rejected shows the payment form
 * again, and paid shows the address, contact and trip controls. While a trip is active, a location
 * listener reports the distance to the dacha to the view model; if tracking cannot start, a dialog
 * offers the location settings.
 */
package com.quadania.app.ui.screens

import android.content.Intent
import android.location.LocationListener
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.model.ADMIN_CARD_NUMBER
import com.quadania.app.data.model.BookingRequest
import com.quadania.app.data.model.BookingStatus
import com.quadania.app.data.model.Dacha
import com.quadania.app.ui.components.Text
import com.quadania.app.ui.viewmodel.BookingUiState
import com.quadania.app.ui.viewmodel.BookingViewModel
import com.quadania.app.util.BookingActions
import com.quadania.app.util.DateUtils
import com.quadania.app.util.LocationTracker
import com.quadania.app.util.Money
import com.quadania.app.util.haversineKm
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Short alias for BookingScreenSingletons, which supplies the icon and label lambdas used by every
 * composable below.
 */
private val s = BookingScreenSingletons

/**
 * Bron ekrani: so'rov holati va 15 daqiqalik javob muddati, bekor qilish, to'lov (karta, to'liq yoki
 * 50%, ism, chek rasmi), admin tekshiruvi kuzatuvi, tasdiqdan keyin manzil, xarita, qo'ng'iroq,
 * yo'nalish va safar, egasiga xabar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookingScreen(dachaId: Int, cached: Dacha?, onBack: () -> Unit, model: BookingViewModel = viewModel()) {
    val state by model.state.collectAsState()
    val context = LocalContext.current
    // Updated every second by the loop below. Reading it in the pending branch makes the countdown
    // recompose on each tick.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on dachaId, so opening another dacha cancels the old loop together with this effect
    // and starts loading again.
    LaunchedEffect(dachaId) {
        model.load(dachaId, cached)
        model.loadActiveBooking(dachaId)
        // Har soniya: javob muddati; har 5 soniya: to'lov holati (admin qarori).
        launch(Dispatchers.Default) {
            var tick = 0
            // The delay runs off the main thread, but each tick switches to Main because it writes
            // Compose state and calls view model methods. The loop ends only when the effect is
            // cancelled.
            while (true) {
                delay(1000)
                withContext(Dispatchers.Main) {
                    now = System.currentTimeMillis()
                    model.checkExpiry()
                    // tick is incremented before the test, so polling happens on ticks 5, 10, 15
                    // and so on, once every five seconds.
                    if (++tick % 5 == 0) model.pollBookingStatus()
                }
            }
        }
    }
    // Safar paytida joylashuv kuzatiladi; GPS o'chiq yoki ruxsat yo'q bo'lsa — oyna.
    var gpsOff by remember { mutableStateOf(false) }
    val d = state.dacha
    // Keyed on trip.active and the dacha, so starting or stopping a trip disposes the old listener
    // and may register a new one.
    DisposableEffect(state.trip.active, d) {
        // The listener sits in a holder object that is also given to LocationTrackingDisposable,
        // which is returned as this effect's cleanup.
        val listener = Ref.ObjectRef<LocationListener>()
        listener.element = LocationListener { loc ->
            if (d?.lat != null && d.lng != null) {
                // Runs only when the dacha has both coordinates. haversineKm gives kilometres and
                // the factor 1000 turns them into metres, so 1.25 km is reported as 1250.0.
                model.updateTripDistance(d.id, d.name, (haversineKm(loc.latitude, loc.longitude, d.lat, d.lng) * 1000).toFloat())
            }
        }
        // A listener is built even when no trip is active, but it is registered only when a trip
        // is active and the dacha is loaded. A false return from start opens the GPS dialog.
        if (state.trip.active && d != null && !LocationTracker.start(context, listener.element)) gpsOff = true
        LocationTrackingDisposable(context, listener)
    }
    val b = state.lastBooking

    Column(Modifier.fillMaxSize()) {
        // The title falls back from the dacha name to the booking's dacha name, and to "Bron"
        // while neither is loaded.
        TopAppBar(
            title = { Text(d?.name ?: b?.dachaName ?: "Bron", maxLines = 1) },
            navigationIcon = { IconButton(onClick = onBack, content = s.getBackIconLambda()) },
        )
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                s.getLocationIconLambda()()
                Spacer(Modifier.width(8.dp))
                s.getBookingStatusLambda()()
            }
            if (b == null) {
                Text("Faol bron so'rovi yo'q", style = MaterialTheme.typography.titleMedium)
                OutlinedButton(onClick = onBack, content = s.getBackTextLambda())
            } else {
                BookingSummary(b)
                when (b.status) {
                    BookingStatus.PENDING -> {
                        // Seconds left until respondByAt, clamped at zero. For example, 125
                        // seconds left shows "02:05", and any time past the deadline shows
                        // "00:00".
                        val left = ((b.respondByAt - now) / 1000).coerceAtLeast(0)
                        StatusText("Egasining javobi kutilmoqda", "Javob muddati: %02d:%02d".format(left / 60, left % 60))
                        OutlinedButton(onClick = model::cancelBooking, content = s.getCancelOutlinedLambda())
                        // Payment can be sent while the owner's reply is still pending.
                        PaymentSection(state, b, onSubmit = model::submitPaymentForReview)
                    }
                    // The shown amount falls back to 0 when paidAmount is null.
                    BookingStatus.AWAITING_REVIEW -> StatusText("To'lov tekshirilmoqda",
                        "${Money.full(b.paidAmount ?: 0)} so'm — admin tasdiqlagach manzil ochiladi.")
                    BookingStatus.REJECTED -> {
                        StatusText("To'lov rad etildi", b.reviewNote?.let { "Izoh: $it" } ?: "Chek tasdiqlanmadi. Qayta yuborishingiz mumkin.")
                        // A rejected payment shows the same payment form again, so a new receipt
                        // can be sent.
                        PaymentSection(state, b, onSubmit = model::submitPaymentForReview)
                    }
                    BookingStatus.PAID -> {
                        // Here a missing paidAmount falls back to the full total instead of 0.
                        StatusText("To'lov tasdiqlandi", "${Money.full(b.paidAmount ?: b.totalPrice)} so'm to'langan.")
                        // The paid details need the loaded dacha; while d is null, only the status
                        // text shows. Starting a trip records it in the view model before
                        // openDirections is called.
                        if (d != null) PaidSection(d, b, state, onStartTrip = { model.startTrip(d.id, d.name); openDirections(context, d) },
                            onStopTrip = model::stopTrip)
                    }
                    BookingStatus.EXPIRED -> {
                        StatusText("So'rov muddati tugadi", "Egasi 15 daqiqa ichida javob bermadi. Boshqa sanani tanlab ko'ring.")
                        OutlinedButton(onClick = onBack, content = s.getBackTextLambda())
                    }
                    else -> {
                        StatusText("Bron bekor qilindi", "")
                        OutlinedButton(onClick = onBack, content = s.getBackTextLambda())
                    }
                }
                // The message box is shown under every booking status once a booking exists.
                MessageToOwner(state) { model.sendMessage(b.dachaId, it) }
            }
        }
    }

    // The dialog closes on dismiss, on cancel, or after opening the system location source
    // settings in a new task.
    if (gpsOff) AlertDialog(
        onDismissRequest = { gpsOff = false },
        icon = s.getLocationIconLambda(),
        title = s.getLocationDisabledLambda(),
        text = s.getGpsMessageLambda(),
        confirmButton = {
            Button(onClick = {
                gpsOff = false
                context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }, content = s.settingsTextLambda)
        },
        dismissButton = { TextButton(onClick = { gpsOff = false }, content = s.getCancelTextLambda()) },
    )
}

@Composable
private fun StatusText(title: String, detail: String) {
    Column {
        Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        // A blank detail skips the second line entirely.
        if (detail.isNotBlank()) Text(detail, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun BookingSummary(b: BookingRequest) {
    Surface(shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .5f)) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(b.dachaName, fontWeight = FontWeight.SemiBold)
            // Check-in and check-out are formatted through DateUtils.displayLabel, followed by the
            // night count and guest count.
            Text("${DateUtils.displayLabel(b.checkIn)} — ${DateUtils.displayLabel(b.checkOut)} • ${b.nights} kecha • ${b.guests} kishi")
            Text("Jami: ${Money.full(b.totalPrice)} so'm", fontWeight = FontWeight.Bold)
        }
    }
}

/** To'lov: karta raqami, to'liq yoki 50%, ism, chek rasmi — admin tekshiruviga. */
@Composable
private fun PaymentSection(state: BookingUiState, b: BookingRequest, onSubmit: (String, Boolean, String?) -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // rememberSaveable keeps the name, payment choice and receipt across configuration changes.
    // The name starts from the stored user name, or empty if there is none.
    var name by rememberSaveable { mutableStateOf(LocalStore.get(context).userName.orEmpty()) }
    var payFull by rememberSaveable { mutableStateOf(true) }
    var receipt by rememberSaveable { mutableStateOf<String?>(null) }
    // The receipt is kept as a URI string, which rememberSaveable can store. Cancelling the picker
    // leaves the previous receipt unchanged.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) receipt = uri.toString() }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("To'lov", style = MaterialTheme.typography.titleMedium)
        Text("Summani quyidagi kartaga o'tkazing va chek rasmini yuboring.", style = MaterialTheme.typography.bodySmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(ADMIN_CARD_NUMBER, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // Copies the card number to the clipboard and confirms with a short toast.
            IconButton(onClick = {
                clipboard.setText(AnnotatedString(ADMIN_CARD_NUMBER))
                Toast.makeText(context, "Karta raqami nusxalandi", Toast.LENGTH_SHORT).show()
            }, content = s.getCopyIconLambda())
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(payFull, onClick = { payFull = true }, label = { Text("To'liq: ${Money.full(b.totalPrice)} so'm") })
            FilterChip(!payFull, onClick = { payFull = false }, label = { Text("50%: ${Money.full(b.totalPrice / 2)} so'm") })
        }
        // The on-site remainder is the total minus the half shown above, so the two parts always
        // add up to the total. With whole-number amounts, 1,000,001 splits into 500,000 paid now
        // and 500,001 on site.
        if (!payFull) Text("Qolgan ${Money.full(b.totalPrice - b.totalPrice / 2)} so'm joyida to'lanadi.", style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = s.getNameLabelLambda(), placeholder = s.getPersonNameLambda(),
            leadingIcon = s.getPersonIconLambda(), singleLine = true)
        val current = receipt
        // Before a receipt is picked only the pick button shows; afterwards a thumbnail with a
        // change button replaces it.
        if (current == null) OutlinedButton(onClick = { pick.launch("image/*") }) { Text("Chek rasmini tanlash") }
        else Row(verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(current, "Chek", Modifier.size(72.dp).clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop)
            TextButton(onClick = { pick.launch("image/*") }, content = s.getChangeTextLambda())
        }
        if (state.bookingCreating) Text("Bron serverga yozilmoqda...", style = MaterialTheme.typography.bodySmall)
        state.paymentSubmitError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Passes the current name, choice and receipt, which may still be null. The button is
        // disabled only while a submission is in progress.
        Button(onClick = { onSubmit(name, payFull, receipt) }, Modifier.fillMaxWidth(), enabled = !state.paymentSubmitting) {
            Text(if (state.paymentSubmitting) "Yuborilmoqda..." else "Chekni yuborish")
        }
    }
}

/** To'lovdan keyin: manzil, xarita, qo'ng'iroq, yo'nalish va safar, chekni ulashish. */
@Composable
private fun PaidSection(d: Dacha, b: BookingRequest, state: BookingUiState, onStartTrip: () -> Unit, onStopTrip: () -> Unit) {
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Manzil", style = MaterialTheme.typography.titleMedium)
        // Shows the dacha's location text when it has no address.
        Text(d.address ?: d.location)
        // The call button uses the dacha phone first, then the owner phone from the booking, and
        // is hidden when both are null.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The geo URI centres on the coordinates and adds a query whose parenthesised, encoded
            // dacha name serves as the pin label.
            if (d.lat != null && d.lng != null) OutlinedButton(onClick = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:${d.lat},${d.lng}?q=${d.lat},${d.lng}(${Uri.encode(d.name)})"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }, content = s.getMapButtonLambda())
            (d.phone ?: b.ownerPhone)?.let { phone ->
                OutlinedButton(onClick = {
                    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }, content = s.getCallButtonLambda())
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Needs coordinates and is hidden while a trip is already active; the stop button in
            // the trip card covers that case.
            if (d.lat != null && d.lng != null && !state.trip.active) Button(onClick = onStartTrip, content = s.getDirectionsButtonLambda())
            OutlinedButton(onClick = { BookingActions.share(context, b, d.lat, d.lng) }, content = s.getShareButtonLambda())
        }
        // The trip card stays visible after arrival even when the trip is no longer active, but
        // then without a stop button.
        if (state.trip.active || state.trip.arrived) Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.primaryContainer) {
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(if (state.trip.arrived) "Manzilga yetib keldingiz" else "Yo'ldasiz", fontWeight = FontWeight.SemiBold)
                    // Distances of 1000 m or more show in kilometres with one decimal, so 1234 m
                    // shows "1.2 km". Shorter ones show whole metres, so 850.7 becomes "850 m".
                    state.trip.distanceMeters?.let { m ->
                        Text("Masofa: " + if (m >= 1000) "%.1f km".format(m / 1000) else "${m.toInt()} m")
                    }
                }
                if (state.trip.active) IconButton(onClick = onStopTrip, content = s.getStopIconLambda())
            }
        }
    }
}

/** Egasiga xabar. */
@Composable
private fun MessageToOwner(state: BookingUiState, onSend: (String) -> Unit) {
    var text by rememberSaveable { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Egasiga xabar", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), placeholder = s.getMessagePlaceholderLambda())
        // The field is cleared right after onSend, before any result arrives. Sending is disabled
        // while a message is in progress.
        Button(onClick = { onSend(text); text = "" }, enabled = !state.sendingMessage) { Text("Yuborish") }
        // messageResult carries the outcome text of the last send from the view model.
        state.messageResult?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}
