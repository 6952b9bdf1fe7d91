package com.quadania.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material.icons.rounded.RocketLaunch
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quadania.app.ui.components.Text
import com.quadania.app.ui.theme.BoldFont
import com.quadania.app.ui.theme.boldGreen
import com.quadania.app.ui.theme.boldGreenDeep
import com.quadania.app.ui.theme.boldOrange
import com.quadania.app.ui.theme.BoldText
import com.quadania.app.ui.theme.BoldText2
import com.quadania.app.ui.theme.ErrorRed
import com.quadania.app.ui.theme.WhiteCard
import com.quadania.app.ui.viewmodel.PhoneAuthViewModel

/**
 * This screen has two steps. Step 1 takes the phone number, and step 2 shows the code view with a
 * 60-second countdown. onDone is called 1.5 s after state.done becomes true, and onBlocked is
 * called whenever state.blocked becomes true.
 */
@Composable
fun PhoneAuthScreen(
    onBack: () -> Unit,
    onDone: () -> Unit,
    onBlocked: () -> Unit = {},
    model: PhoneAuthViewModel = viewModel()
) {
    val state by model.state.collectAsState()
    val clipboard = LocalClipboardManager.current
    // Tekshiruv boshlangach bir marta true qilinadi va qaytib o'chmaydi.
    var showOrbit by remember { mutableStateOf(false) }
    // The effect re-runs on every change of state.verifying and only ever sets the flag. A later
    // false leaves it unchanged.
    LaunchedEffect(state.verifying) { if (state.verifying) showOrbit = true }
    // The 1500 ms pause keeps the success view on screen before onDone runs. If state.done turns
    // false during the pause, the effect is cancelled and onDone is not called.
    LaunchedEffect(state.done) { if (state.done) { kotlinx.coroutines.delay(1500); onDone() } }
    // This is keyed on state.blocked, so onBlocked fires each time the flag turns true, not once
    // per screen.
    LaunchedEffect(state.blocked) { if (state.blocked) onBlocked() }

    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            // YUQORIDA yashil gradient shapka — orqaga tugma, hero badge, sarlavha va izoh.
            Column(
                Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .background(Brush.linearGradient(listOf(boldGreenDeep, boldGreen)))
                    .padding(start = 6.dp, end = 22.dp, top = 4.dp, bottom = 40.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                // In step 2, back returns to phone entry inside this screen. It only leaves the
                // screen through onBack from step 1.
                IconButton(
                    onClick = { if (state.step == 2) model.backToPhone() else onBack() }
                ) { Icon(Icons.Rounded.ArrowBack, contentDescription = "Orqaga", tint = Color.White) }

                Spacer(Modifier.height(6.dp))
                Column(Modifier.padding(start = 16.dp), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                    AuthHeroBadge(state.step)
                    Spacer(Modifier.height(16.dp))
                    Text(
                        if (state.step == 1) "Telefon raqamingiz" else "Kodni kiriting",
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        color = Color.White
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        if (state.step == 1)
                            "Raqamingizga tasdiqlash kodi yuboriladi. Bitta raqam — bitta hisob: saytda yoki Telegram'da ro'yxatdan o'tgan bo'lsangiz, o'sha hisobingizga kirasiz."
                        else "${state.fullPhone} raqamiga yuborilgan 6 xonali kod.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color.White.copy(alpha = 0.82f)
                    )
                }
            }

            // PASTDA kontent — yuqori burchaklari egri, yashil shapka ustiga 22dp chiqib turadi.
            Surface(
                Modifier.fillMaxWidth().offset(y = (-22).dp),
                shape = androidx.compose.foundation.shape.RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp),
                color = MaterialTheme.colorScheme.background
            ) {
        // Branch order decides what is shown. A finished login wins over an ongoing check, and the
        // input form only appears when neither is active.
        when {
            state.done -> Column(
                Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 40.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(Icons.Rounded.CheckCircle, null, tint = boldGreen, modifier = Modifier.size(72.dp))
                Spacer(Modifier.height(16.dp))
                Text("Xush kelibsiz!", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground)
                Spacer(Modifier.height(6.dp))
                Text("Danak hisobingiz yaratildi ✓", style = MaterialTheme.typography.bodyMedium, color = BoldText2)
            }
            state.verifying -> Column(
                Modifier.fillMaxWidth().padding(48.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) { CircularProgressIndicator(color = boldGreen, strokeWidth = 4.dp, modifier = Modifier.size(52.dp)) }
            else -> Column(
                Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(top = 12.dp, bottom = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (state.step == 1) {
                    Text("Telefon raqami", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold, color = BoldText2)
                    Spacer(Modifier.height(6.dp))
                    PhoneField(state.rawPhone, onChange = model::onRawPhoneChange)

                    // The extra contact field appears only in the public flow or when an order
                    // token is present.
                    val pickedContact = state.step == 1 && (state.publicFlow || state.orderToken != null)
                    if (pickedContact) {
                        Spacer(Modifier.height(12.dp))
                        Text("Bog'lanish raqami", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold, color = BoldText2)
                        Spacer(Modifier.height(6.dp))
                        OutlinedTextField(
                            value = state.contact,
                            onValueChange = model::onContactChange,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !state.loading,
                            singleLine = true,
                            textStyle = LocalTextStyle.current.copy(fontFamily = BoldFont),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                            placeholder = { Text("+998901234567", fontFamily = BoldFont, color = BoldText2.copy(alpha = .6f)) },
                            shape = RoundedCornerShape(14.dp),
                            colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = boldGreen)
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "Buyurtmani bog'lovchi raqamingiz — kuryer/imloda birinchi raqam shu bo'ladi. Istasangiz pastdagi kontaktlardan qo'shimcha tanlang.",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }

                    // The saved-accounts list is drawn only when at least one account exists. An
                    // empty list adds no header or spacing.
                    val saved = state.existingAccounts
                    if (saved.isNotEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        Text(
                            "Saqlangan hisob — tap qilib to'ldiring",
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.SemiBold,
                            color = BoldText2
                        )
                        Spacer(Modifier.height(6.dp))
                        saved.forEach { acc ->
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(12.dp))
                                    .clickable { model.pickExisting(acc) }
                                    .padding(vertical = 8.dp, horizontal = 4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(Icons.Rounded.Phone, null, tint = boldGreen, modifier = Modifier.size(18.dp))
                                Spacer(Modifier.width(10.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(acc, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                                    // Hali kod yuborilmagan — faqat oraliq raqam. Kod faqat "Kodni
                                    // qayta yuborish" bosilganda jo'natiladi, to'ldirishning o'zida emas
                                    Text("Qayta kod olish — kodni qayta yuborish bosilganda keladi",
                                        style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                                Icon(Icons.Rounded.ChevronRight, null, tint = Color(0xFF94A3B8), modifier = Modifier.size(18.dp))
                            }
                        }
                    }
                } else {
                    // The countdown is remembered inside the step-2 branch, so it is dropped when
                    // the screen returns to step 1 and restarts at 60 the next time step 2 is
                    // shown. LaunchedEffect(Unit) starts the loop once per entry, and the loop
                    // stops at zero.
                    var tries by remember { mutableIntStateOf(60) }
                    LaunchedEffect(Unit) {
                        while (tries > 0) { kotlinx.coroutines.delay(1000); tries-- }
                    }
                    Box(
                        Modifier.fillMaxWidth().background(WhiteCard, RoundedCornerShape(18.dp)).padding(16.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("Sizning kod raqamingiz", style = MaterialTheme.typography.labelLarge, color = BoldText2)
                            Spacer(Modifier.height(4.dp))
                            Text("0000", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Black, color = BoldText)
                            Spacer(Modifier.height(4.dp))
                            Text("Quyidagi matnni yashil tugmani bosib o'z raqamingizga yuboring. Qaytib kelganingizda bu ilova o'zi to'ldiradi.",
                                style = MaterialTheme.typography.bodySmall, color = BoldText2, textAlign = TextAlign.Center)
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    val smsText = "Men Danak ilovasihi @demo_bot telegram bot orqali ishlatmoqchiman. Mening raqamim"
                    // This button is enabled only while the countdown is above zero, and its label
                    // shows the remaining seconds.
                    Button(
                        onClick = {
                            model.expectSms()
                        },
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        enabled = tries > 0,
                        shape = RoundedCornerShape(34.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = boldGreen, disabledContainerColor = boldGreen.copy(alpha = .28f))
                    ) {
                        Icon(Icons.Rounded.RocketLaunch, null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(10.dp))
                        Text(
                            if (tries > 0) "$tries s keyin  kod qabul qilinadi" else "Telegramdan kod jo‘nat!",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold, color = Color.White
                        )
                    }

                    // The change-number action appears only after the countdown reaches zero,
                    // which is when the main button becomes usable.
                    if (tries == 0) {
                        Spacer(Modifier.height(8.dp))
                        TextButton(
                            onClick = model::goBackForNewNumber,
                            modifier = Modifier.fillMaxWidth(), enabled = !state.loading
                        ) {
                            // While loading, the button is disabled and shows a spinner, so
                            // repeated taps cannot start a second request.
                            if (state.loading) {
                                CircularProgressIndicator(color = boldOrange, strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
                                Spacer(Modifier.width(8.dp))
                            }
                            Text("Raqamni o‘zgartirish", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold, color = boldOrange)
                        }
                    }
                }

                // Errors are shown only outside step 2. The literal "404" is replaced by an
                // account-not-found message, and any other value is shown as its toString text.
                if (state.error != null && state.step != 2) {
                    Spacer(Modifier.height(10.dp))
                    val errText = state.error
                    Text(if (errText == "404") "Hisob topilmadi. Iltimos sozlab qayta urinib ko'ring"
                    else errText.toString(), style = MaterialTheme.typography.bodySmall, color = ErrorRed)
                }

            }
        }
            }
        }
    }
}
