package com.quadania.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.quadania.app.ui.components.GradientActionButton
import com.quadania.app.ui.components.Text
import com.quadania.app.ui.theme.boldGreenDeep
import com.quadania.app.ui.viewmodel.PhoneAuthUiState
import com.quadania.app.ui.viewmodel.PhoneAuthViewModel

// Main column of the phone sign-in screen: shows the phone step (step 1) or the code step.
@Composable
fun PhoneAuthContent(
    vm: PhoneAuthViewModel,
    uiState: State<PhoneAuthUiState>,
    clipboard: ClipboardManager,
    otpReleaseTriggered: MutableState<Boolean>
) {
    // Delegating with `by` reads the State during composition, so this screen recomposes whenever
    // the view model publishes a new PhoneAuthUiState.
    val state by uiState

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp)
            .padding(top = 26.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only step 1 shows phone entry; every other step value falls through to the code-entry
        // branch.
        if (state.step == 1) {
            AuthField(
                label = "Telefon raqami",
                placeholder = "90 123 45 67",
                value = state.phone,
                onValueChange = remember(vm) { vm::onPhoneChange },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                prefix = "+998 ",
                supportingText = "${state.phone.length}/9"
            )

            if (state.error != null) {
                // Smart casts do not work on a delegated local like `state`, so the null check
                // above cannot narrow `state.error`; the `!!` relies on that check.
                AuthError(state.error!!)
            }
            // alreadyRegistered and notRegistered are checked independently, so both notices
            // appear if both flags are set.
            if (state.alreadyRegistered) {
                Spacer(Modifier.height(10.dp))
                AuthError("Bu raqam allaqachon ro'yxatdan o'tgan. Ro'yxatdan o'tish shart emas, kirish orqali davom eting yoki boshqa raqam kiriting.")
                TextButton(
                    onClick = remember(vm) { vm::completeAvailableRoute },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Kirish")
                }
            }
            if (state.notRegistered) {
                Spacer(Modifier.height(10.dp))
                AuthError("Bu raqam ro'yxatdan o'tmagan. Avval ro'yxatdan o'ting.")
                TextButton(
                    onClick = remember(vm) { vm::jumpToRegistration },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Ro'yxatdan o'tish")
                }
            }

            Spacer(Modifier.height(22.dp))

            // Disabled while a send is in flight so repeated taps cannot start a second request;
            // the label switches to the progress text at the same time.
            GradientActionButton(
                text = if (state.sending) "Yuborilmoqda..." else "Kod olish",
                onClick = remember(vm) { { vm.sendPhoneNumber() } },
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Filled.Send,
                enabled = state.isPhoneValid && !state.sending,
                gradientStart = boldGreenDeep,
                gradientEnd = boldGreenDeep
            )

            Spacer(Modifier.height(18.dp))
            val uriHandler = LocalUriHandler.current
            Surface(
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
            ) {
                telegramLinkContent(uriHandler)
            }
        } else {
            // The delivery hint appears only when no code is shown on screen and test mode is off.
            // Any deliveredVia other than "sms", including null, shows the Telegram wording.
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

            // The on-screen code panel and the test-mode banner are independent, so both can
            // appear together.
            if (state.displayCode != null) {
                Spacer(Modifier.height(16.dp))
                Surface(
                    shape = MaterialTheme.shapes.large,
                    color = MaterialTheme.colorScheme.primaryContainer
                ) {
                    phoneCodeContent(state.displayCode!!, clipboard)
                }
            }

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

            // When showOrbitVerify is true, the orbit view replaces the boxes, input field and
            // buttons below. Its resend control appears only after an error and while no
            // verification is running.
            if (showOrbitVerify(otpReleaseTriggered)) {
                OtpOrbitVerify(
                    code = state.code,
                    done = state.done,
                    resendVisible = state.error != null && !state.verifying,
                    onResend = remember {
                        { dismissOrbitVerify(otpReleaseTriggered) }
                    }
                )
            } else {
                // The boxes only display state.code; typing goes through the AuthField below.
                CodeBoxes(code = state.code)

                Spacer(Modifier.height(12.dp))

                AuthField(
                    label = "Tasdiqlash kodi",
                    value = state.code,
                    onValueChange = remember(vm) { vm::onCodeChange },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                )

                if (state.error != null) {
                    AuthError(state.error!!)
                }

                Spacer(Modifier.height(18.dp))
                GradientActionButton(
                    text = "Tasdiqlash",
                    onClick = remember(vm) { vm::verifyCode },
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.Filled.CheckCircle,
                    enabled = state.isCodeValid && !state.verifying,
                    gradientStart = boldGreenDeep,
                    gradientEnd = boldGreenDeep
                )

                Spacer(Modifier.height(10.dp))
                TextButton(
                    onClick = remember(vm) { { vm.resendCode() } },
                    enabled = state.resendIn == 0 && !state.sending,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    resendLabel(state)
                }
            }
        }

        Spacer(Modifier.height(30.dp))
    }
}
