/*
 * Shows a registration form that keeps display name, email, password, an optional company invite
 * token, a railway-worker switch with a professional code, and privacy consent in saveable local
 * state, then passes them to AuthViewModel.register when the button is pressed. The view model's
 * state controls the loading indicator on the button, the error text, and navigation: when it
 * reports an email that needs verification, the screen opens the verify route for that email and
 * resets the view model. PasswordRequirements gives live feedback through PasswordValidator, and
 * PrivacyConsentRow shows the consent checkbox with a linked notice.
 */
package de.miradex.app.ui.screens.auth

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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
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
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import de.miradex.app.ui.Routes
import de.miradex.app.ui.components.AuthCard
import de.miradex.app.ui.components.EmailField
import de.miradex.app.ui.components.PasswordField
import de.miradex.app.ui.components.PrimaryButton
import de.miradex.app.util.PasswordValidator
import de.miradex.app.viewmodel.AuthViewModel

/**
 * The opt-in is required because TopAppBar is marked experimental in Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegisterScreen(navController: NavController, viewModel: AuthViewModel = viewModel()) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new state emission recomposes the screen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps these Strings and Booleans through configuration changes and process
    // recreation, so typed input survives a rotation.
    var email by rememberSaveable { mutableStateOf("") }
    var passwort by rememberSaveable { mutableStateOf("") }
    var anzeigename by rememberSaveable { mutableStateOf("") }
    var istEisenbahner by rememberSaveable { mutableStateOf(false) }
    var acceptedPrivacy by rememberSaveable { mutableStateOf(false) }
    var code by rememberSaveable { mutableStateOf("") }
    var companyInvite by rememberSaveable { mutableStateOf("") }

    // Wenn eine E-Mail-Verifikation nötig ist, zum Verifikations-Screen weiterleiten
    LaunchedEffect(state.verificationEmailNeeded) {
        // The effect is keyed on verificationEmailNeeded, so it restarts only when that value
        // changes; null does nothing, while a non-null email navigates once to Routes.verify and
        // then calls viewModel.reset().
        state.verificationEmailNeeded?.let { neededEmail ->
            navController.navigate(Routes.verify(neededEmail))
            viewModel.reset()
        }
    }

    // Scaffold padding is applied before verticalScroll so content starts below the top bar, and
    // the 24dp padding comes after it so it sits inside the scrollable area.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Registrieren") },
                navigationIcon = {
                    IconButton(onClick = { navController.navigate(Routes.AUTH_CHOICE) { launchSingleTop = true } }) {
                        // The back button navigates to AUTH_CHOICE instead of popping, and
                        // launchSingleTop prevents a second copy when that route is already on top
                        // of the back stack.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Text("Konto erstellen", style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold))

            AuthCard {
                // Unlike the email and password fields, editing the display name does not call
                // viewModel.errorReset(), so an existing error stays visible.
                OutlinedTextField(value = anzeigename, onValueChange = { anzeigename = it }, label = { Text("Anzeigename") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                EmailField(email = email, onEmailChange = { email = it; viewModel.errorReset() })
                // ImeAction.Next makes the keyboard action move focus onward instead of submitting
                // the form.
                PasswordField(passwort = passwort, onPasswortChange = { passwort = it; viewModel.errorReset() }, imeAction = ImeAction.Next)

                // Redrawn on every password change; it only displays results, and the register
                // button does not check these rules.
                PasswordRequirements(passwort)

                // A non-blank token hides the switch and code block below, and the token is passed
                // to register() without changes.
                OutlinedTextField(
                    value = companyInvite,
                    onValueChange = { companyInvite = it },
                    label = { Text("Firmeneinladung-Token (optional)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )

                // Hiding this block does not clear istEisenbahner or code, so their last values
                // are still passed to register() whenever a token is entered.
                if (companyInvite.isBlank()) {
                    // This block appears only when companyInvite.isBlank(), so a token made only
                    // of spaces, such as "  ", still counts as empty and keeps it visible.
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Switch(checked = istEisenbahner, onCheckedChange = { istEisenbahner = it })
                        Spacer(Modifier.width(8.dp))
                        Text("Eisenbahner (Zugnummer-Eingabe aktivieren)")
                    }
                    if (istEisenbahner) {
                        // Input is uppercased on every change, so typing "ab12" stores "AB12".
                        OutlinedTextField(value = code, onValueChange = { code = it.uppercase() }, label = { Text("Beruflicher Registrierungscode") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    }
                }

                PrivacyConsentRow(
                    checked = acceptedPrivacy,
                    onCheckedChange = { acceptedPrivacy = it },
                )

                // Enabled only when email, password and display name are each non-blank and
                // consent is checked; password strength is not part of this check, so a password
                // such as "x" still enables the button. The raw field values are sent without
                // trimming.
                PrimaryButton(
                    text = "Registrieren",
                    enabled = email.isNotBlank() && passwort.isNotBlank() && anzeigename.isNotBlank() && acceptedPrivacy,
                    isLoading = state.isLoading,
                    onClick = {
                        viewModel.register(
                            email = email,
                            passwort = passwort,
                            anzeigename = anzeigename,
                            istEisenbahner = istEisenbahner,
                            code = code,
                            companyInvite = companyInvite,
                        )
                    },
                )

                // A non-null errorMessage from the view model appears centered below the button.
                state.errorMessage?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }
}

/**
 * Shows three independent rows, each with its own PasswordValidator check; for example, "abc1!"
 * passes the digit and special-character checks but fails the length check.
 */
@Composable
internal fun PasswordRequirements(password: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        RequirementRow("Mindestens 8 Zeichen", PasswordValidator.hasMinLength(password))
        RequirementRow("Mindestens eine Zahl", PasswordValidator.hasDigit(password))
        RequirementRow("Mindestens ein Sonderzeichen", PasswordValidator.hasSpecial(password))
    }
}

@Composable
private fun RequirementRow(label: String, fulfilled: Boolean) {
    // Met requirements use the primary color, and unmet ones use onSurface at 60% opacity; the
    // icon and the label share this color.
    val color = if (fulfilled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon has a null contentDescription because the label text already states the
        // requirement.
        Icon(
            imageVector = if (fulfilled) Icons.Filled.Check else Icons.Filled.Close,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = color,
        )
        Spacer(Modifier.width(6.dp))
        Text(label, color = color, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
internal fun PrivacyConsentRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Builds three spans: neutral text, a link span styled in primary and semi-bold, and more
    // neutral text; LinkAnnotation.Url opens its target through the platform URI handler when
    // tapped, so no click handler is needed here.
    val annotatedText = buildAnnotatedString {
        withStyle(SpanStyle(color = MaterialTheme.colorScheme.onSurface)) {
            append("Ich habe die ")
        }
        withLink(
            LinkAnnotation.Url(
                url = "https://privacy.example/datenschutz",
                styles = TextLinkStyles(
                    style = SpanStyle(
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold,
                    ),
                ),
            ),
        ) {
            append("Datenschutzerklärung")
        }
        withStyle(SpanStyle(color = MaterialTheme.colorScheme.onSurface)) {
            append(" gelesen und akzeptiere sie.")
        }
    }

    // The row aligns its children at the top so wrapped text grows downward, and the 12dp top
    // padding on the text column brings the first line level with the checkbox.
    Row(verticalAlignment = Alignment.Top) {
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        Spacer(Modifier.width(4.dp))
        Column(verticalArrangement = Arrangement.Top, modifier = Modifier.padding(top = 12.dp)) {
            Text(
                text = annotatedText,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The required-field hint stays visible until the box is checked, and the register
            // button stays disabled for that whole time.
            if (!checked) {
                Text(
                    text = "* Pflichtangabe für die Registrierung",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
    }
}
