/*
 * Shows a form that collects a full name and a phone number for owner verification. The form keeps
 * both values in the view model's state and sends each edit back through the model's setters. The
 * screen redraws from the state flow it collects. Once that state reports verified, the submit
 * button is replaced by one that calls onDone, so the caller moves on only after state.verified
 * becomes true. Titles, labels, placeholders, icons and button contents come from the shared
 * singleton lambdas imported as S.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quadania.app.ui.components.Text
import com.quadania.app.ui.screens.OwnerVerificationScreenSingletons as S
import com.quadania.app.ui.viewmodel.OwnerVerificationViewModel

/** Egasini tasdiqlash: ism va telefon, "Tasdiqlash"; tasdiqlangach "Davom etish" → onDone. */
@Composable
fun OwnerVerificationScreen(
    onBack: () -> Unit,
    onDone: () -> Unit,
    model: OwnerVerificationViewModel = viewModel(),
) {
    // Each new state value recomposes the screen, and both fields read their text from this state.
    // A keystroke therefore shows up only after the model's setter has stored it.
    val state by model.state.collectAsState()
    Scaffold(
        topBar = { TopAppBar(title = S.titleText, navigationIcon = { IconButton(onClick = onBack, content = S.backIcon) }) },
    ) { padding ->
        Column(Modifier.padding(padding).padding(20.dp)) {
            OutlinedTextField(
                value = state.name,
                onValueChange = model::setName,
                modifier = Modifier.fillMaxWidth(),
                label = S.fullNameLabel,
                placeholder = S.fullNameValue,
                leadingIcon = S.personIcon,
                singleLine = true,
            )
            Spacer(Modifier.height(12.dp))
            // The prefix slot only draws S.countryCodeText in front of the input and is not part
            // of the field's value. So state.phone holds just the digits the user typed, and the
            // Phone keyboard type steers input toward them.
            OutlinedTextField(
                value = state.phone,
                onValueChange = model::setPhone,
                modifier = Modifier.fillMaxWidth(),
                label = S.phoneLabel,
                placeholder = S.phoneValue,
                leadingIcon = S.phoneIcon,
                prefix = S.countryCodeText,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
            )
            // The spacer sits inside the let, so no extra gap is left when there is no error.
            state.error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            Spacer(Modifier.height(20.dp))
            // state.verified picks the button. Before verification a tap calls model.submit, and
            // after it the same slot calls onDone.
            if (state.verified) Button(onClick = onDone, modifier = Modifier.fillMaxWidth(), content = S.continueButtonText)
            else Button(onClick = model::submit, modifier = Modifier.fillMaxWidth(), content = S.verifyButtonText)
        }
    }
}
