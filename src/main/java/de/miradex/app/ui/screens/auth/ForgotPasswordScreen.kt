/*
 * Two-step password reset driven by the saveable codeSent flag. First the email goes to
 * AuthViewModel.forgotPassword, and only a successful reply reveals the code and new-password
 * fields; their submit calls resetPassword. Unlike the verification screen, loading and feedback
 * live in local saveable state, which the view model's callbacks update. A successful reset
 * navigates on to the login screen.
 */
package de.miradex.app.ui.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockReset
import androidx.compose.material.icons.filled.Pin
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import de.miradex.app.ui.Routes
import de.miradex.app.ui.components.AuthCard
import de.miradex.app.ui.components.ErrorBox
import de.miradex.app.ui.theme.SuccessGreen
import de.miradex.app.util.PasswordValidator
import de.miradex.app.viewmodel.AuthViewModel

/** Passwort vergessen: erst Code per E-Mail anfordern, dann mit Code ein neues Passwort setzen. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForgotPasswordScreen(navController: NavController, viewModel: AuthViewModel = viewModel()) {
    // Every value here uses rememberSaveable, so typed input and the current step survive
    // rotation.
    var email by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var passwort by rememberSaveable { mutableStateOf("") }
    // Switches the form to step two. It is set only from the forgotPassword callback's ok value,
    // so a failed request stays on step one.
    var codeSent by rememberSaveable { mutableStateOf(false) }
    // Local spinner flag, independent of the view model's isLoading. It is set true before each
    // request and cleared first in both callbacks.
    var loading by rememberSaveable { mutableStateOf(false) }
    // Letzte Antwort der Callbacks: Erfolg und Meldung.
    var success by rememberSaveable { mutableStateOf(false) }
    var message by rememberSaveable { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Passwort vergessen") }, navigationIcon = {
                IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück") }
            })
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Icon(Icons.Default.LockReset, null, Modifier.size(58.dp), tint = MaterialTheme.colorScheme.primary)
            Text("Passwort zurücksetzen", style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold))
            // The hint text follows the current step.
            Text(
                if (codeSent) "Gib den Code aus der E-Mail und dein neues Passwort ein." else "Wir senden dir einen Code an deine E-Mail-Adresse.",
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f), textAlign = TextAlign.Center,
            )
            AuthCard {
                // The email field stays editable in step two, and resetPassword receives whatever
                // it holds at that moment.
                AuthInputRow("Email", Icons.Default.Email, email, { email = it }, keyboardType = KeyboardType.Email)
                if (!codeSent) {
                    // Enabled for any non-blank email; the text is passed untrimmed.
                    AuthPrimaryButton("Code anfordern", loading, email.isNotBlank()) {
                        loading = true
                        // codeSent and success both take ok. With ok=true the reply shows in green
                        // and step two opens; with ok=false the form stays on step one and the
                        // message appears in an ErrorBox.
                        viewModel.forgotPassword(email) { ok, msg -> loading = false; codeSent = ok; success = ok; message = msg }
                    }
                } else {
                    AuthInputRow("Code", Icons.Default.Pin, code, { code = it }, keyboardType = KeyboardType.Number)
                    AuthInputRow("Neues Passwort", Icons.Default.Lock, passwort, { passwort = it }, isPassword = true)
                    // Rendered from the current password text, so it updates on every keystroke.
                    PasswordRequirements(passwort)
                    // Needs a non-blank code and a password that PasswordValidator.isValid
                    // accepts; the requirements shown above are based on the same text.
                    AuthPrimaryButton("Passwort speichern", loading, code.isNotBlank() && PasswordValidator.isValid(passwort)) {
                        loading = true
                        // On ok=false the form stays in step two and shows the error, so the user
                        // can try again with another code or password.
                        viewModel.resetPassword(email, code, passwort) { ok, msg ->
                            loading = false; success = ok; message = msg
                            // Zurück zum Login; ein Login im Back-Stack wird ersetzt.
                            if (ok) navController.navigate(Routes.LOGIN) { popUpTo(Routes.LOGIN) { inclusive = true } }
                        }
                    }
                }
                // Shows the latest callback message. Step one's success text stays visible in step
                // two until resetPassword replies.
                message?.let { if (success) Text(it, color = SuccessGreen) else ErrorBox(it) }
            }
        }
    }
}
