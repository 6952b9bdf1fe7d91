/*
 * Drives a phone-number sign-in and sign-up flow in Jetpack Compose from the state of
 * PhoneAuthViewModel. PhoneAuthScreen collects that state and fires the onDone, onTelegramLink and
 * onBlocked callbacks from effects. It also draws the green header and picks between a welcome
 * view, a spinner and PhoneAuthContent. PhoneAuthContent renders the phone step or the code step
 * and sends every edit and tap back to the view model through small remembered callback objects,
 * so no form data lives in the composables. The one extra piece of shared state is showOrbit: it
 * is set when verification starts, makes the code step show OtpOrbitVerify instead of its inputs,
 * and is cleared by that view's onSettled after a failure shake.
 */
package com.quadania.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quadania.app.ui.components.GradientActionButton
import com.quadania.app.ui.components.Text
import com.quadania.app.ui.theme.BoldTextSoft
import com.quadania.app.ui.theme.QuadaNiaTheme
import com.quadania.app.ui.theme.boldCreamSunk
import com.quadania.app.ui.theme.boldGreen
import com.quadania.app.ui.theme.boldGreenDeep
import com.quadania.app.ui.theme.boldInk
import com.quadania.app.ui.theme.boldInkSoft
import com.quadania.app.ui.theme.verifiedGreen
import com.quadania.app.ui.viewmodel.PHONE_DIGITS
import com.quadania.app.ui.viewmodel.PhoneAuthUiState
import com.quadania.app.ui.viewmodel.PhoneAuthViewModel
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * onTelegramLink defaults to onDone, so a caller that passes nothing for it finishes the same way
 * whether or not the account needs a Telegram link. register is passed on to PhoneAuthContent,
 * where it shows the name field and makes a valid name a condition for requesting a code.
 */
@Composable
fun PhoneAuthScreen(
    onBack: () -> Unit,
    onDone: () -> Unit,
    onBlocked: () -> Unit = {},
    register: Boolean = false,
    onTelegramLink: () -> Unit = onDone,
    model: PhoneAuthViewModel = viewModel()
) {
    // The State object itself is kept, not only its value, because PhoneAuthContent and
    // ResendPhase take it and read the newest value themselves.
    val uiState = model.state.collectAsState()
    // Every read of state goes through uiState. Code that runs later, such as the
    // needsTelegramLink check after the 1500 ms delay, therefore sees the current value, not the
    // one present when the effect was launched.
    val state by uiState
    val clipboard = LocalClipboardManager.current
    // Tekshiruv boshlangach true qilinadi; xato kodda orbit silkinib bo'lgach o'chadi.
    val showOrbit = remember { mutableStateOf(false) }
    // Keyed on verifying, the effect runs on each change of the flag but acts only on true. It
    // never clears showOrbit; that is left to OtpOrbitVerify's onSettled through hideOrbit.
    LaunchedEffect(state.verifying) { if (state.verifying) showOrbit.value = true }
    // The 1500 ms pause keeps the success view on screen before onDone runs. If state.done turns
    // false during the pause, the effect is cancelled and onDone is not called. A login whose
    // Telegram is not linked goes on to the link instead.
    LaunchedEffect(state.done) { if (state.done) { kotlinx.coroutines.delay(1500); if (state.needsTelegramLink) onTelegramLink() else onDone() } }
    // The effect is keyed on blocked, so onBlocked runs once each time the flag turns true, not on
    // every recomposition.
    LaunchedEffect(state.blocked) { if (state.blocked) onBlocked() }

    // Header and content sit in one scrolling column, so the header scrolls away together with the
    // fields.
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
                // On the code step, the back arrow returns to the phone step inside this screen
                // through backToPhone. Only on the other step does it leave through onBack.
                IconButton(
                    onClick = { if (state.step == 2) model.backToPhone() else onBack() }
                ) { Icon(Icons.Rounded.ArrowBack, contentDescription = "Orqaga", tint = Color.White) }

                Spacer(Modifier.height(6.dp))
                Column(Modifier.padding(start = 16.dp), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                    // The step number is passed as the badge kind: step 1 shows the SMS icon, and
                    // any other step shows a check mark.
                    AuthHeroBadge(state.step)
                    Spacer(Modifier.height(16.dp))
                    Text(
                        if (state.step == 1) "Telefon raqamingiz" else "Kodni kiriting",
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        color = Color.White
                    )
                    Spacer(Modifier.height(6.dp))
                    // On the code step the hint quotes state.fullPhone, the number as the view
                    // model reports it, rather than the raw digits typed in the field.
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
        // Order matters here. done is tested before verifying, so a finished state shows the
        // welcome view even if verifying were still true. PhoneAuthContent is composed only when
        // neither flag is set.
        when {
            state.done -> Column(
                Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 40.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(Icons.Rounded.CheckCircle, null, tint = boldGreen, modifier = Modifier.size(72.dp))
                Spacer(Modifier.height(16.dp))
                Text("Xush kelibsiz!", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground)
                Spacer(Modifier.height(6.dp))
                Text("QuadaNia hisobingiz yaratildi ✓", style = MaterialTheme.typography.bodyMedium, color = BoldTextSoft)
            }
            // While verifying, only the spinner is shown and PhoneAuthContent leaves composition.
            // The orbit view inside it therefore appears once verifying is false again, with fresh
            // animation state, because showOrbit is held up here and survives.
            state.verifying -> Column(
                Modifier.fillMaxWidth().padding(48.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) { CircularProgressIndicator(color = boldGreen, strokeWidth = 4.dp, modifier = Modifier.size(52.dp)) }
            else -> PhoneAuthContent(model, uiState, clipboard, showOrbit, register)
        }
            }
        }
    }
}

// Main column of the phone sign-in screen: shows the phone step (step 1) or the code step.
@Composable
fun PhoneAuthContent(
    vm: PhoneAuthViewModel,
    uiState: State<PhoneAuthUiState>,
    clipboard: ClipboardManager,
    showOrbit: MutableState<Boolean>,
    register: Boolean = false
) {
    // Because state delegates to uiState, each read below and inside lambdas built here returns
    // the state current at the moment of reading.
    val state by uiState

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp)
            .padding(top = 26.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only step 1 is the phone step; any other value renders the code step.
        if (state.step == 1) {
            // Ro'yxatdan o'tishda (yoki raqam topilmaganda) ism ham so'raladi.
            if (register || state.notRegistered) {
                // remember(vm) keeps the same setter reference while the view model stays the
                // same, so the field is not handed a new lambda on every recomposition.
                AuthField(
                    label = "Ismingiz",
                    placeholder = "Anvar Yusupov",
                    value = state.name,
                    onValueChange = remember(vm) { vm::setName },
                    leadingIcon = Icons.Filled.Person
                )
                Spacer(Modifier.height(12.dp))
            }
            // The "+998 " prefix is drawn by the field and is not part of the value passed to
            // setPhone. The counter shows the length of state.phone over PHONE_DIGITS; for
            // example, seven typed characters give 7 over that constant.
            AuthField(
                label = "Telefon raqami",
                placeholder = "90 123 45 67",
                value = state.phone,
                onValueChange = remember(vm) { PhoneAuthPhoneSetter(vm) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                prefix = "+998 ",
                supportingText = "${state.phone.length}/$PHONE_DIGITS"
            )

            // The same error slot is used on both steps; here it sits directly under the phone
            // field.
            if (state.error != null) {
                AuthError(state.error!!)
            }
            // For a number that is already registered, the button switches the flow to login
            // through loginInstead rather than retrying registration.
            if (state.alreadyRegistered) {
                Spacer(Modifier.height(10.dp))
                AuthError("Bu raqam allaqachon ro'yxatdan o'tgan. Ro'yxatdan o'tish shart emas, kirish orqali davom eting yoki boshqa raqam kiriting.")
                TextButton(
                    onClick = remember(vm) { PhoneAuthLoginInstead(vm) },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Kirish")
                }
            }
            // In the not-registered case, the register button stays disabled until isNameValid is
            // true. The name field above is shown for this case even when register is false, so
            // the user can fill it in.
            if (state.notRegistered) {
                Spacer(Modifier.height(10.dp))
                AuthError("Bu raqam ro'yxatdan o'tmagan. Avval ro'yxatdan o'ting.")
                TextButton(
                    onClick = remember(vm) { PhoneAuthRegisterAndRequest(vm) },
                    enabled = state.isNameValid,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Ro'yxatdan o'tish")
                }
            }

            Spacer(Modifier.height(22.dp))

            // Enabled only with a valid phone, no send in flight and, when register is true, a
            // valid name. Example: register true, valid phone and invalid name keeps it disabled.
            // With register false, the name is not checked here, even in the notRegistered case.
            GradientActionButton(
                text = if (state.sending) "Yuborilmoqda..." else "Kod olish",
                onClick = remember(vm) { { requestCodeIfAllowed(vm) } },
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Filled.Send,
                enabled = state.isPhoneValid && !state.sending && (!register || state.isNameValid),
                gradientStart = boldGreenDeep,
                gradientEnd = boldGreenDeep
            )

            Spacer(Modifier.height(18.dp))
            // The URI handler is read during composition, because a CompositionLocal cannot be
            // read from the click lambda inside TelegramPromptSection.
            val uriHandler = LocalUriHandler.current
            Surface(
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
            ) {
                TelegramPromptSection(uriHandler)
            }
        } else {
            // The delivery hint appears only when no code is shown on screen and test mode is off.
            // deliveredVia equal to "sms" picks the SMS wording; any other value, null included,
            // picks the Telegram wording.
            if (state.displayCode == null && !state.testMode) {
                Spacer(Modifier.height(16.dp))
                Text(
                    text = if (state.deliveredVia == "sms") {
                        "Tasdiqlash kodi SMS orqali yuborildi. Xabarni oching va kodni pastga kiriting."
                    } else {
                        "Tasdiqlash kodi Telegramdagi @example_verifier ga yuborildi. Botni oching va kodni pastga kiriting."
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            // When the view model supplies displayCode, the code is shown with a copy button, so
            // the user can type it without waiting for a message.
            if (state.displayCode != null) {
                Spacer(Modifier.height(16.dp))
                Surface(
                    shape = MaterialTheme.shapes.large,
                    color = MaterialTheme.colorScheme.primaryContainer
                ) {
                    VerificationCodeSection(state.displayCode!!, clipboard)
                }
            }

            // The test-mode notice is checked independently of displayCode, so both panels can
            // appear together.
            if (state.testMode) {
                Spacer(Modifier.height(16.dp))
                Surface(
                    shape = MaterialTheme.shapes.large,
                    color = MaterialTheme.colorScheme.secondaryContainer
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            Icons.Filled.PlayArrow,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.onSecondaryContainer
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            "Test rezimi: SMS bepul sinov rejasisiz yuborilmaydi.",
                            color = MaterialTheme.colorScheme.onSecondaryContainer,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }

            Spacer(Modifier.height(20.dp))

            // When showOrbit is true, the orbit view replaces the boxes, input field and
            // buttons below. Its resend control appears only after an error and while no
            // verification is running.
            if (showOrbit.value) {
                // succeeded and failed are derived from the current state on each recomposition.
                // failed needs an error and no running verification, so an error left over from
                // before does not shake while a new check runs. onSettled is remembered without a
                // key because showOrbit is one remembered object held by PhoneAuthScreen.
                OtpOrbitVerify(
                    code = state.code,
                    succeeded = state.done,
                    failed = state.error != null && !state.verifying,
                    onSettled = remember {
                        { hideOrbit(showOrbit) }
                    }
                )
            } else {
                // CodeBoxes only mirrors state.code; the actual typing happens in the field below.
                CodeBoxes(code = state.code)

                Spacer(Modifier.height(12.dp))

                // NumberPassword asks the keyboard for digits; every change goes to setCode
                // through a setter reused for as long as vm stays the same.
                AuthField(
                    label = "Tasdiqlash kodi",
                    value = state.code,
                    onValueChange = remember(vm) { PhoneAuthCodeSetter(vm) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                )

                if (state.error != null) {
                    AuthError(state.error!!)
                }

                Spacer(Modifier.height(18.dp))
                // Verify is enabled only when isCodeValid is true and no verification is running,
                // so a second tap cannot start another verify while one is in flight.
                GradientActionButton(
                    text = "Tasdiqlash",
                    onClick = remember(vm) { PhoneAuthVerifier(vm) },
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.Filled.CheckCircle,
                    enabled = state.isCodeValid && !state.verifying,
                    gradientStart = boldGreenDeep,
                    gradientEnd = boldGreenDeep
                )

                Spacer(Modifier.height(10.dp))
                // Resend uses the same requestCode path as the first request. It stays disabled
                // until resendIn reaches exactly 0 and while a send is in flight.
                TextButton(
                    onClick = remember(vm) { { requestCodeIfAllowed(vm) } },
                    enabled = state.resendIn == 0 && !state.sending,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // ResendPhase receives the State object rather than a value, so it reads
                    // resendIn itself on each recomposition.
                    ResendPhase(uiState)
                }
            }
        }

        Spacer(Modifier.height(30.dp))
    }
}

@Composable
private fun TelegramPromptSection(handler: UriHandler) {
    // A short prompt with a button that opens the Telegram bot through the given UriHandler.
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
        // runCatching swallows any exception that openUri throws, so a tap that cannot open the
        // link does nothing instead of crashing the screen.
        TextButton(
            onClick = {
                runCatching {
                    handler.openUri("https://t.me/sample_helper")
                }
            },
        ) {
            Text("Telegram botni ochish")
        }
    }
}

/**
 * Shows the code supplied by the view model in a large style, with a button that copies it.
 */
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
            // weight(1f) gives the code all the width left over, which keeps the copy button
            // pinned to the end of the row.
            Text(
                displayCode,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.displaySmall,
            )
            // Copies the displayCode string as shown, not whatever the user has typed in the code
            // field.
            IconButton(onClick = { clipboardWriteText(clipboard, displayCode) }) {
                Icon(Icons.Filled.ContentCopy, contentDescription = "Kodni nusxalash")
            }
        }
    }
}

/**
 * The plain string is wrapped in an AnnotatedString because ClipboardManager.setText takes that
 * type.
 */
private fun clipboardWriteText(clipboardManager: ClipboardManager, text: String) {
    clipboardManager.setText(AnnotatedString(text))
}

/**
 * Used as the orbit's onSettled. Clearing the flag makes the code step show the boxes, field and
 * buttons again on the next recomposition.
 */
private fun hideOrbit(flag: MutableState<Boolean>) {
    flag.value = false
}

/**
 * Forwards straight to requestCode and makes no checks of its own; whether a request is possible
 * is decided by the enabled flags of the two buttons that call it.
 */
private fun requestCodeIfAllowed(viewModel: PhoneAuthViewModel) {
    viewModel.requestCode()
}

/**
 * Declared on RowScope because it is called inside TextButton's content lambda.
 */
@Composable
private fun RowScope.ResendPhase(uiState: State<PhoneAuthUiState>) {
    // Example: resendIn 42 gives the countdown label ending in "42s"; at 0 or below, the plain
    // resend label is shown.
    Text(
        text = if (uiState.value.resendIn > 0) {
            "Qayta yuborish — ${uiState.value.resendIn}s"
        } else {
            "Kodni qayta yuborish"
        },
    )
}

// Six animated boxes showing the entered one-time code, one character per box.
@Composable
private fun CodeBoxes(code: String) {
    // The boxes split the width equally through weight(1f), with 8 dp between them.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Example: code "47" fills boxes 0 and 1; boxes 2 to 5 get an empty string and stay empty.
        // Characters past the sixth are never shown.
        repeat(OTP_LEN) { index ->
            val char = code.getOrNull(index)?.toString().orEmpty()
            val filled = char.isNotEmpty()
            // Each box springs between 0.94 and 1. A damping ratio of 0.5 gives a small overshoot
            // when a digit appears.
            val scale by animateFloatAsState(
                targetValue = if (filled) 1f else 0.94f,
                animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f),
                label = "codeBox",
            )
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(56.dp)
                    .scale(scale)
                    .clip(RoundedCornerShape(16.dp))
                    .background(
                        if (filled) {
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)
                        } else {
                            MaterialTheme.colorScheme.surfaceVariant
                        },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    char,
                    style = MaterialTheme.typography.headlineSmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

/**
 * Sets both the number of boxes in CodeBoxes and the number of cells in OtpOrbitVerify.
 */
private const val OTP_LEN = 6

/**
 * Six code cells bobbing in a looping wave while the code is being verified. On success they
 * turn green and merge at the center behind the success badge; on failure they shake and
 * [onSettled] is called.
 */
@Composable
fun OtpOrbitVerify(code: String, succeeded: Boolean, failed: Boolean, onSettled: () -> Unit) {
    // Sizes are converted to pixels once, because the offsets and lifts below are computed in
    // pixels.
    val density = LocalDensity.current
    // Matches the 40 dp cell width used below, so spread-out cells sit exactly one gap apart.
    val dotWidth = with(density) { 40.dp.toPx() }
    val gap = with(density) { 6.dp.toPx() }
    val waveLift = with(density) { 14.dp.toPx() }
    val wave = remember { Animatable(0f) } // infinite wave crest, 0f..1f
    val converge =
        remember { Animatable(0f) } // 0 = spread out, 1 = merged at the center
    val stamp = remember { Animatable(0f) } // success badge progress
    val shakeX = remember { Animatable(0f) } // failure shake, -1..1, settles at 0
    val tint = remember { Animatable(0f) } // 0 = theme colors, 1 = verified green
    val sweep = remember { Animatable(0f) } // looping light beam, stopped on a verdict
    // The effect restarts whenever succeeded or failed changes, and the previous block is
    // cancelled, so only one branch runs at a time. With neither flag set, the else branch loops
    // the wave and suspends until a key changes.
    LaunchedEffect(succeeded, failed) {
        when {
            succeeded -> {
                // The loops are stopped before the snap. At wave 0 every cell is flat, so
                // the cells merge level.
                wave.stop(); sweep.stop(); wave.snapTo(0f)
                // Success runs three steps in order: a 320 ms tint to green, then a 380 ms merge,
                // then a bouncy spring for the badge. About 700 ms pass before the badge starts to
                // grow.
                tint.animateTo(1f, tween(320))
                converge.animateTo(1f, tween(380, easing = FastOutSlowInEasing))
                stamp.animateTo(1f, spring(Spring.DampingRatioMediumBouncy, Spring.StiffnessMedium))
            }

            failed -> {
                wave.stop(); sweep.stop(); wave.snapTo(0f)
                // Three full swings between +1 and -1 at 55 ms each, then 55 ms back to 0. That is
                // seven tweens, 385 ms in total.
                repeat(3) {
                    shakeX.animateTo(1f, tween(55)); shakeX.animateTo(-1f, tween(55))
                }
                shakeX.animateTo(0f, tween(55))
                // onSettled runs only after the shake ends. If failed or succeeded changes first,
                // this coroutine is cancelled and onSettled is not called.
                onSettled()
            }

            else -> wave.animateTo(
                1f,
                infiniteRepeatable(tween(1300, easing = LinearEasing), RepeatMode.Restart)
            )
        }
    }
    // The light beam loops from the start until a verdict stops it.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the loop starts once per composition of this view. After a verdict's
        // sweep.stop() ends it, nothing here starts it again.
        sweep.animateTo(
            1f,
            infiniteRepeatable(tween(1500, easing = LinearEasing), RepeatMode.Restart)
        )
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(120.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Cells leave composition once converge passes 0.999, so after a merge only the badge
        // remains.
        if (converge.value < 0.999f) {
            Box(
                modifier = Modifier.graphicsLayer { OtpOrbitVerifyTranslateX(shakeX, this) },
                contentAlignment = Alignment.Center,
            ) {
                for (i in 0 until OTP_LEN) {
                    val ch = code.getOrNull(i)?.toString() ?: ""
                    // Centers the row: index 0 sits at -2.5 slots and index 5 at +2.5. With 40 dp
                    // cells and 6 dp gaps, one slot is 46 dp, so index 0 is at -115 dp when spread
                    // and at -57.5 dp when converge is 0.5. At converge 1, every cell is at 0.
                    val homeX = (i - (OTP_LEN - 1) / 2f) * (dotWidth + gap) * (1f - converge.value)
                    // Each cell trails the previous one by 0.11 of a cycle, 143 ms of the 1300 ms
                    // wave. mod keeps the value in 0..1: wave 0.3 at index 3 gives -0.03, which
                    // becomes 0.97.
                    val wavePos = (wave.value - i * 0.11f).mod(1f)
                    // A cell rises along half a sine arc in the first half of its cycle and sits
                    // flat in the second half. Example: wave 0.3 at index 2 gives position 0.08
                    // and lift sin(0.16π) ≈ 0.48; at 0.97, as above, lift is 0.
                    var lift = if (wavePos < 0.5f) sin(wavePos * PI / 0.5).toFloat() else 0f
                    // The sign is negative because screen y grows downward. With a 14 dp waveLift,
                    // a lift of 0.48 raises the cell by about 6.7 dp.
                    val liftPx = -lift * waveLift
                    // This runs after liftPx is computed, so on success tint only drives the
                    // border blend below. The vertical offset is unaffected, and the wave was
                    // snapped to 0 for success, which keeps the cells level.
                    if (succeeded) lift = tint.value
                    // At tint 0 the background is the theme's surfaceVariant; at tint 1 it is
                    // verifiedGreen at 0.22 alpha.
                    val bg = lerp(
                        MaterialTheme.colorScheme.surfaceVariant,
                        verifiedGreen.copy(alpha = 0.22f),
                        tint.value
                    )
                    // Two blends: lift moves the border from outline toward primary as a cell
                    // rises, then tint pulls that result toward verifiedGreen, which wins fully at
                    // tint 1.
                    val border =
                        lerp(
                            lerp(MaterialTheme.colorScheme.outline, MaterialTheme.colorScheme.primary, lift),
                            verifiedGreen,
                            tint.value
                        )
                    val content =
                        lerp(
                            MaterialTheme.colorScheme.onSurface,
                            verifiedGreen,
                            tint.value
                        )
                    // The offset and graphicsLayer come before size, clip, background and border,
                    // so the shift, fade and scale apply to the whole bordered cell.
                    Box(
                        modifier = Modifier
                            .offset { OtpOrbitVerifyOffset(homeX, liftPx, this) }
                            .graphicsLayer {
                                // Reads converge during the draw phase, so the fade and shrink
                                // follow the merge animation frame by frame.
                                OtpOrbitVerifyFade(converge, this)
                            }
                            .size(width = 40.dp, height = 48.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(bg)
                            .border(1.5.dp, border, RoundedCornerShape(12.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            ch,
                            color = content,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge
                        )
                    }
                }
            }
        }
        // Light beam along the bottom edge while no verdict is in.
        if (!succeeded && !failed) {
            // A bar 80% of the width and 3 dp tall, aligned to the bottom of the 120 dp box.
            Canvas(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth(0.8f)
                    .height(3.dp),
            ) { OtpOrbitVerifyStripes(sweep, this) }
        }
        // The 0.01 threshold keeps the badge out of composition until the success spring has
        // started.
        if (stamp.value > 0.01f) OtpSuccessBadge(stamp.value)
    }
}

/**
 * The factor 14 is in raw pixels, not dp, so the shake travels a different visual distance on
 * screens of different density.
 */
private fun OtpOrbitVerifyTranslateX(animatable: Animatable<Float, AnimationVector1D>, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.translationX = animatable.value * 14f
}
/**
 * x and y are already in pixels and are only rounded; for example, -115.4 becomes -115.
 */
private fun OtpOrbitVerifyOffset(x: Float, y: Float, density: Density): IntOffset {
    return IntOffset(x.roundToInt(), y.roundToInt())
}
/**
 * Example: converge 0.5 gives alpha 0.7 and scale 0.8. At 1 these would be 0.4 and 0.6, but the
 * cells are removed from composition just before that.
 */
private fun OtpOrbitVerifyFade(animatable: Animatable<Float, AnimationVector1D>, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = 1 - animatable.value * .6f
    val s = 1 - animatable.value * .4f
    graphicsLayer.scaleX = s
    graphicsLayer.scaleY = s
}
/**
 * Draws a faint track over the full canvas, then a stripe 30% of the width that slides from left
 * to right as the animatable goes from 0 to 1.
 */
private fun OtpOrbitVerifyStripes(animatable: Animatable<Float, AnimationVector1D>, canvas: DrawScope) {
    val stripePct = .3f
    val sw = canvas.size.width * stripePct
    // start runs from -sw at 0 to the full width at 1, so the stripe enters past the left edge and
    // leaves past the right. Example: width 300 px gives sw 90; at 0.5, start is 105 and the
    // stripe spans 105 to 195.
    val start = -sw + (canvas.size.width + sw) * animatable.value
    // простое скругление
    val corner = CornerRadius(4f, 4f)
    canvas.drawRoundRect(
        color = Color(0xFF6FBBE8).copy(alpha = .18f),
        size = canvas.size,
        cornerRadius = corner,
    )
    // The left edge is clamped at 0 and the right edge at the canvas width, so the stripe is cut
    // at the ends rather than drawn outside the track. At 0 and at 1 its width comes out as 0.
    canvas.drawRoundRect(
        color = Color(0xFF6FBBE8),
        topLeft = Offset(
            x = start.coerceAtLeast(0f),
            y = 0f,
        ),
        size = Size(
            width = (start + sw).coerceAtMost(canvas.size.width) - start.coerceAtLeast(0f),
            height = canvas.size.height,
        ),
        cornerRadius = corner,
    )
}
/**
 * Draws a check badge that grows with progress, with a ring of dots that bursts outward and fades
 * over the later part of progress.
 */
@Composable
private fun OtpSuccessBadge(progress: Float) {
    // The layout is built once: 10 dots every 36° starting at 12°, distance factors cycling 0.7,
    // 0.85, 1.0, and radii alternating 3.5 and 5 px.
    val dots = remember {
        List(10) { index ->
            val ang = index * 36f + 12f
            val rRel = .7f + (index % 3) * .15f
            val rad = 3.5f + (index % 2) * 1.5f
            Triple(ang, rRel, rad)
        }
    }
    Box(contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(150.dp)) {
            // The burst waits for the first 35% of progress: 0.35 gives 0, 0.675 gives 0.5 and 1
            // gives 1. Spring overshoot past 1 is clamped.
            val burst = ((progress - .35f) / .65f).coerceIn(0f, 1f)
            if (burst > 0f) {
                val cx = size.width / 2f
                val cy = size.height / 2f
                dots.forEach { (ang, rRel, rad) ->
                    val rd = Math.toRadians(ang.toDouble())
                    // Distance grows with burst. On the 150 dp canvas, a dot with factor 1 ends
                    // about 68 dp (150 / 2.2) from the center.
                    val dist = size.minDimension / 2.2f * rRel * burst
                    val x = cx + (dist * cos(rd)).toFloat()
                    val y = cy + (dist * sin(rd)).toFloat()
                    // Dots fade as they travel: alpha is 0.9 at burst 0, 0.45 at 0.5 and 0 at 1,
                    // so the burst vanishes as it completes.
                    drawCircle(
                        color = verifiedGreen.copy(alpha = ((1 - burst) * .9f).coerceIn(0f, 1f)),
                        radius = rad,
                        center = Offset(x, y),
                    )
                }
            }
        }
        Box(
            Modifier
                .graphicsLayer {
                    // Scale follows progress unclamped, so the bouncy spring briefly draws the
                    // badge larger than 64 dp. Alpha is clamped to 0..1.
                    scaleX = progress; scaleY = progress; alpha = progress.coerceIn(0f, 1f)
                }
                .size(64.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(verifiedGreen.copy(.18f))
                .border(1.5.dp, verifiedGreen, RoundedCornerShape(18.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Check, null, Modifier.size(28.dp), tint = verifiedGreen)
        }
    }
}

/**
 * Renders the looping, undecided state with a sample code.
 */
@Preview(showBackground = true)
@Composable
private fun OtpOrbitVerifyingPreview() {
    QuadaNiaTheme {
        OtpOrbitVerify("471982", succeeded = false, failed = false, onSettled = {})
    }
}

/**
 * With succeeded true from the first composition, the preview plays the success sequence: tint,
 * merge, then the badge.
 */
@Preview(showBackground = true)
@Composable
private fun OtpOrbitSuccessPreview() {
    QuadaNiaTheme {
        OtpOrbitVerify("471982", succeeded = true, failed = false, onSettled = {})
    }
}

// kind 1 shows the SMS icon, any other value a check mark.
@Composable
private fun AuthHeroBadge(kind: Int) {
    // A translucent white circle, so the header gradient shows through behind the icon.
    Box(
        modifier = Modifier
            .size(56.dp)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.16f)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = if (kind == 1) Icons.Filled.Sms else Icons.Filled.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = Color.White,
        )
    }
}

/**
 * Shared field style for the name, phone and code inputs. Every optional slot left null leaves
 * that slot out of the TextField.
 */
@Composable
private fun AuthField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    prefix: String? = null,
    leadingIcon: ImageVector? = null,
    supportingText: String? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    val shape = RoundedCornerShape(16.dp)
    // All indicator colors are transparent, so the field shows only its rounded container with no
    // underline.
    val colors = TextFieldDefaults.colors(
        focusedTextColor = boldInk,
        unfocusedTextColor = boldInk,
        focusedContainerColor = boldCreamSunk,
        unfocusedContainerColor = boldCreamSunk,
        cursorColor = boldGreenDeep,
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
        disabledIndicatorColor = Color.Transparent,
        focusedLeadingIconColor = boldInkSoft,
        unfocusedLeadingIconColor = boldInkSoft,
        focusedLabelColor = boldInkSoft,
        unfocusedLabelColor = boldInkSoft,
        focusedPlaceholderColor = boldInkSoft,
        unfocusedPlaceholderColor = boldInkSoft,
        focusedSupportingTextColor = boldInkSoft,
        unfocusedSupportingTextColor = boldInkSoft,
        focusedPrefixColor = boldInk,
        unfocusedPrefixColor = boldInk,
    )
    // singleLine is fixed to true, so a newline typed or pasted does not create a second line.
    TextField(
        value = value,
        onValueChange = onValueChange,
        label = { authFieldLabel(label) },
        placeholder = placeholder?.let { ph -> { authFieldPlaceholder(ph) } },
        prefix = prefix?.let { pref -> { Text(pref) } },
        leadingIcon = leadingIcon?.let { vec -> { authFieldIcon(vec) } },
        supportingText = supportingText?.let { s -> { Text(s) } },
        singleLine = true,
        shape = shape,
        colors = colors,
        keyboardOptions = keyboardOptions,
        modifier = modifier.fillMaxWidth(),
    )
}

@Composable
private fun authFieldLabel(s: String) = Text(s)

@Composable
private fun authFieldBody(s: String) = Text(s, style = MaterialTheme.typography.bodyLarge)

@Composable
private fun authFieldIcon(v: androidx.compose.ui.graphics.vector.ImageVector) =
    Icon(v, contentDescription = null)

@Composable
private fun authFieldPlaceholder(txt: String) = Text(txt)

/**
 * Draws a message in the error container colors across the full width.
 */
@Composable
private fun AuthError(msg: String) {
    // The 12 dp spacer is part of AuthError, so every caller gets the same gap above the message
    // without adding its own.
    Spacer(Modifier.height(12.dp))
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        Text(
            msg,
            color = MaterialTheme.colorScheme.onErrorContainer,
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Start,
        )
    }
}

/**
 * Callback object that implements a function type, holds the view model and forwards one call.
 * PhoneAuthContent creates it inside remember(vm), so one instance is reused while vm stays the
 * same.
 */
private class PhoneAuthPhoneSetter(
    private val viewModel: PhoneAuthViewModel
) : (String) -> Unit {
    override fun invoke(phone: String) {
        viewModel.setPhone(phone)
    }
}

/**
 * Same pattern for the code field: each edit goes to setCode.
 */
private class PhoneAuthCodeSetter(
    private val viewModel: PhoneAuthViewModel
) : (String) -> Unit {
    override fun invoke(code: String) {
        viewModel.setCode(code)
    }
}

/**
 * Same pattern for the verify button; enablement is decided by the caller, not here.
 */
private class PhoneAuthVerifier(
    private val viewModel: PhoneAuthViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.verify()
    }
}

/**
 * Same pattern for switching an already-registered number to the login flow.
 */
private class PhoneAuthLoginInstead(
    private val viewModel: PhoneAuthViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.loginInstead()
    }
}

/**
 * Same pattern for the register button shown when the number is not registered.
 */
private class PhoneAuthRegisterAndRequest(
    private val viewModel: PhoneAuthViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.registerAndRequest()
    }
}
