/*
 * Renders the email-and-password sign-in screen and reacts to the login state exposed by
 * AuthViewModel. The typed email and password live in local saveable state, while the view model's
 * state drives the loading indicator, the error box and two navigation effects. A successful login
 * opens the main route and clears the auth screens from the back stack. A pending email
 * verification opens the verify route and then resets the view model.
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
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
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
import androidx.compose.runtime.saveable.rememberSaveable
import de.miradex.app.ui.Routes
import de.miradex.app.ui.components.AuthCard
import de.miradex.app.ui.components.ErrorBox
import de.miradex.app.viewmodel.AuthViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen(
    navController: NavController,
    viewModel: AuthViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle collects the flow only while the lifecycle is at least STARTED,
    // so the effects below see state changes while the screen is visible.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps the typed values across configuration changes and saved-state
    // restoration, not only across recompositions.
    var email by rememberSaveable { mutableStateOf("") }
    var passwort by rememberSaveable { mutableStateOf("") }

    // Keyed on loggedIn, so this reruns only when the flag changes, and the if skips the first run
    // while it is false. With inclusive = true, popUpTo removes AUTH_CHOICE and everything above
    // it, so Back from MAIN cannot return to this screen.
    LaunchedEffect(state.loggedIn) {
        if (state.loggedIn) navController.navigate(Routes.MAIN) {
            popUpTo(Routes.AUTH_CHOICE) { inclusive = true }
        }
    }

    LaunchedEffect(state.verificationEmailNeeded) {
        state.verificationEmailNeeded?.let {
            navController.navigate(Routes.verify(it))
            viewModel.reset()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                }
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // A null contentDescription marks this icon as decorative, so accessibility services
            // skip it.
            Icon(
                imageVector = Icons.Default.VerifiedUser,
                contentDescription = null,
                modifier = Modifier.size(58.dp),
                tint = MaterialTheme.colorScheme.primary
            )

            Text(
                text = "Anmelden",
                style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold)
            )

            Text(
                text = "Melde dich mit deiner Email und deinem Passwort an.",
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
                textAlign = TextAlign.Center,
            )

            AuthCard {
                AuthInputRow(
                    label = "Email",
                    icon = Icons.Default.Email,
                    value = email,
                    onValueChange = { email = it },
                    keyboardType = KeyboardType.Email,
                )
                AuthInputRow(
                    label = "Passwort",
                    icon = Icons.Default.Lock,
                    value = passwort,
                    onValueChange = { passwort = it },
                    isPassword = true,
                )

                // No popUpTo is given here, so Back from the forgot-password screen returns to
                // this login screen.
                TextButton(
                    onClick = { navController.navigate(Routes.FORGOT) },
                    modifier = Modifier.align(Alignment.End),
                ) {
                    Text("Passwort vergessen?")
                }

                AuthPrimaryButton(
                    text = "Anmelden",
                    loading = state.isLoading,
                    enabled = email.isNotBlank() && passwort.isNotEmpty(),
                ) { viewModel.login(email, passwort) }

                // The error box appears only while errorMessage is non-null, and it sits inside
                // the card below the button.
                state.errorMessage?.let { ErrorBox(it) }
            }
        }
    }
}
