/*
 * Shows the entry screen where a signed-out user chooses between logging in and registering. It
 * reads the session repository's expired flag as lifecycle-aware state and shows a warning banner
 * while that flag is true. Navigation goes through the given NavController using the Routes
 * constants. Only the login path resets the flag before leaving the screen.
 */
package de.miradex.app.ui.screens.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Login
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import de.miradex.app.data.repository.Repositories
import de.miradex.app.ui.Routes
import de.miradex.app.ui.components.AuthCard
import de.miradex.app.ui.components.LegalFooter

@Composable
fun AuthChoiceScreen(navController: NavController) {
    // The scroll position is remembered across recompositions, so the content can still scroll on
    // short screens.
    val scroll = rememberScrollState()
    // Collected only while the lifecycle is at least STARTED; any change to the flag recomposes
    // the screen and toggles the banner below.
    val sessionExpired by Repositories.session.sessionExpired.collectAsStateWithLifecycle()
    // The gradient runs top to bottom, from the theme's background colour to its surface colour.
    Box(
        Modifier.fillMaxSize().background(
            Brush.verticalGradient(listOf(MaterialTheme.colorScheme.background, MaterialTheme.colorScheme.surface))
        )
    ) {
        // Scroll is applied before padding, so the 24dp inset scrolls with the content; spacedBy
        // also puts 24dp between every child, including the spacers.
        Column(
            Modifier.fillMaxSize().verticalScroll(scroll).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            Spacer(Modifier.height(28.dp))
            // A null content description marks the icon as decorative for accessibility services.
            Icon(
                Icons.Default.VerifiedUser, null, Modifier.size(72.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Text("Willkommen", style = MaterialTheme.typography.displaySmall.copy(fontWeight = FontWeight.Bold))
            Text(
                "Melde dich an oder registriere dich, um deine freigeschalteten Funktionen zu nutzen.",
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = .7f),
                textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium
            )
            if (sessionExpired) {
                Surface(
                    Modifier.fillMaxWidth(),
                    RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.errorContainer
                ) { Text("Anmeldung abgelaufen — bitte erneut einloggen.", Modifier.padding(12.dp)) }
            }
            AuthCard {
                // Clears the expired flag before navigating to login. The register button below
                // leaves the flag as it is, so the banner can still show after returning from
                // registration.
                Button({ Repositories.session.clearSessionExpired(); navController.navigate(Routes.LOGIN) }, Modifier.fillMaxWidth().height(54.dp).clip(RoundedCornerShape(16.dp))) { Icon(Icons.Default.Login, null); Spacer(Modifier.width(8.dp)); Text("Anmelden") }
                OutlinedButton({ navController.navigate(Routes.REGISTER) }, Modifier.fillMaxWidth().height(54.dp).clip(RoundedCornerShape(16.dp))) { Icon(Icons.Default.PersonAdd, null); Spacer(Modifier.width(8.dp)); Text("Registrieren") }
            }
            // With fill set to false, the spacer may take less than its weighted share rather than
            // being forced to fill it.
            Spacer(Modifier.weight(1f, false))
            LegalFooter()
        }
    }
}
