/*
 * Lets the user type the code mailed to the given address and submit it through
 * AuthViewModel.verifyEmail. Loading and error come from the view model's state flow; the screen
 * itself holds only the typed code. Once that state reports loggedIn, a keyed effect leaves the
 * auth flow for the main screen.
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
import androidx.compose.material.icons.filled.MarkEmailRead
import androidx.compose.material.icons.filled.Pin
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import de.miradex.app.ui.Routes
import de.miradex.app.ui.components.AuthCard
import de.miradex.app.ui.components.ErrorBox
import de.miradex.app.viewmodel.AuthViewModel

/** Bestätigt die E-Mail-Adresse mit dem zugesandten Code; danach ist der Nutzer angemeldet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EmailVerificationScreen(navController: NavController, email: String, viewModel: AuthViewModel = viewModel()) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. Each new
    // state value recomposes the screen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps the typed code across configuration changes such as rotation.
    var code by rememberSaveable { mutableStateOf("") }

    // Wie im LoginScreen: nach erfolgreicher Bestätigung zum Hauptmenü, Auth-Screens entfernen.
    LaunchedEffect(state.loggedIn) {
        // The effect runs on first composition and again whenever loggedIn changes, so a state
        // that is already logged in navigates right away. popUpTo AUTH_CHOICE inclusive removes
        // that route and everything above it from the back stack, so Back from MAIN does not
        // return to the auth screens.
        if (state.loggedIn) navController.navigate(Routes.MAIN) { popUpTo(Routes.AUTH_CHOICE) { inclusive = true } }
    }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("E-Mail bestätigen") }, navigationIcon = {
                IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück") }
            })
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Icon(Icons.Default.MarkEmailRead, null, Modifier.size(58.dp), tint = MaterialTheme.colorScheme.primary)
            Text("Code eingeben", style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold))
            // The address is shown exactly as it was passed to this screen.
            Text(
                "Wir haben einen Bestätigungscode an $email gesendet.",
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f), textAlign = TextAlign.Center,
            )
            AuthCard {
                AuthInputRow("Bestätigungscode", Icons.Default.Pin, code, { code = it }, keyboardType = KeyboardType.Number)
                // Enabled only for a non-blank code, so whitespace-only input keeps it disabled.
                // The code is sent untrimmed together with this screen's email. The shared
                // isLoading disables the button while the request runs.
                AuthPrimaryButton("Bestätigen", state.isLoading, code.isNotBlank()) { viewModel.verifyEmail(email, code) }
                // The error box appears under the button whenever the view model state holds an
                // errorMessage.
                state.errorMessage?.let { ErrorBox(it) }
            }
        }
    }
}
