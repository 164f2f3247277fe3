/*
 * Renders the registration form inside the caller's column, binding each text field and checkbox
 * to a MutableState that the caller passes in. When the primary button is pressed, the current
 * values go to AuthViewModel.register. The observed AuthUiState drives the button's loading flag
 * and an optional error box. The button stays disabled until the required fields are filled and
 * both confirmations are checked.
 */
package de.miradex.app.ui.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import de.miradex.app.ui.components.ErrorBox
import de.miradex.app.util.PasswordValidator
import de.miradex.app.viewmodel.AuthUiState
import de.miradex.app.viewmodel.AuthViewModel

// Content of the AuthCard on the registration screen.
@Composable
internal fun ColumnScope.RegisterScreenContent(
    anzeigename: MutableState<String>,
    email: MutableState<String>,
    passwort: MutableState<String>,
    code: MutableState<String>,
    companyInvite: MutableState<String>,
    acceptedPrivacy: MutableState<Boolean>,
    viewModel: AuthViewModel,
    istEisenbahner: MutableState<Boolean>,
    state: State<AuthUiState>
) {
    AuthInputRow("Anzeigename", Icons.Filled.Person, anzeigename.value, { anzeigename.value = it })
    AuthInputRow("Email", Icons.Filled.Email, email.value, { email.value = it }, keyboardType = KeyboardType.Email)
    AuthInputRow("Passwort", Icons.Filled.Lock, passwort.value, { passwort.value = it }, isPassword = true)
    // Receives the live password value, so it recomposes with each keystroke in the password field
    // above.
    PasswordRequirements(passwort.value)
    // This code and the invite below are not part of the button's enabled check, so they may be
    // blank when register is called.
    AuthInputRow("Einladungs-/Code", Icons.Filled.Key, code.value, { code.value = it })
    AuthInputRow("EVU-Einladung (optional)", Icons.Filled.Business, companyInvite.value, { companyInvite.value = it })

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Checkbox(
            checked = istEisenbahner.value,
            onCheckedChange = { istEisenbahner.value = it }
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text("Ich bestätige, dass ich Eisenbahner*in bin und die App ausschließlich betrieblich nutze.")
    }

    PrivacyConsentRow(
        checked = acceptedPrivacy.value,
        onCheckedChange = { acceptedPrivacy.value = it }
    )

    // All five conditions must hold. For example, a valid email and password with a blank display
    // name keep the button disabled, as does leaving either checkbox unchecked. The password must
    // pass PasswordValidator.isValid, not just be non-blank.
    AuthPrimaryButton(
        text = "Registrieren",
        loading = state.value.isLoading,
        enabled = email.value.isNotBlank() &&
            PasswordValidator.isValid(passwort.value) &&
            anzeigename.value.isNotBlank() &&
            istEisenbahner.value &&
            acceptedPrivacy.value
    ) {
        // Arguments are positional, so their order must match register's parameter order exactly.
        viewModel.register(
            email.value,
            passwort.value,
            anzeigename.value,
            istEisenbahner.value,
            code.value,
            companyInvite.value
        )
    }

    // The error box appears below the button only while errorMessage is non-null.
    state.value.errorMessage?.let { ErrorBox(it) }
}
