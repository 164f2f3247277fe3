/*
 * Builds the main menu from the fixed function table, keeping only the entries the server's
 * function states allow for this user. On first composition the screen refreshes the session and
 * then the company once, outside cancellation, so the cached user, function states and company
 * data are current. Weisungen and Strecken flows are collected only as keys, so badge counts taken
 * from repository properties are recalculated when those lists change. Each card navigates to its
 * function's route, and the account icon opens the account page.
 */
package de.miradex.app.ui.screens.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material.icons.filled.Train
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Badge
import androidx.compose.material3.Card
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import de.miradex.app.api.ApiClient
import de.miradex.app.data.repository.Repositories
import de.miradex.app.ui.Routes
import de.miradex.app.ui.theme.ErrorRed
import de.miradex.app.ui.theme.InfoPurple
import de.miradex.app.ui.theme.SuccessGreen
import de.miradex.app.ui.theme.WarningOrange
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Alle Funktionen des Hauptmenüs; die ids sind die Funktions-ids des Servers (function_states). */
internal val menuFunctions = listOf(
    MenuFunction(1, "Haltekraft", "Festhaltekraft berechnen", Icons.Default.Speed, Color(0xFF1E88E5), Routes.HOLDING),
    MenuFunction(2, "Hemmschuhe", "Benötigte Hemmschuhe berechnen", Icons.Default.Block, WarningOrange, Routes.WHEELCHOCKS),
    MenuFunction(3, "Wegstrecke", "Strecke per GPS messen", Icons.Default.Straighten, Color(0xFF00897B), Routes.WEGSTRECKE),
    MenuFunction(4, "PZB-Zwangsbremsung", "Zwangsbremsungen erfassen", Icons.Default.Warning, ErrorRed, Routes.PZB),
    MenuFunction(5, "Fahrgastzählung", "Fahrgäste zählen", Icons.Default.People, InfoPurple, Routes.FAHRGAST),
    MenuFunction(6, "Streckenkenntnis", "Streckenkenntnisse verwalten", Icons.Default.Train, SuccessGreen, Routes.STRECKEN),
    MenuFunction(7, "RL100", "Betriebsstellen suchen", Icons.AutoMirrored.Filled.MenuBook, Color(0xFF5C6BC0), Routes.RL100),
    MenuFunction(8, "Bahnhofspläne", "Pläne laden und anzeigen", Icons.Default.PictureAsPdf, Color(0xFF8D6E63), Routes.STATION_PLANS),
    MenuFunction(9, "Telefonbuch", "Kontakte suchen", Icons.Default.Contacts, Color(0xFF039BE5), Routes.PHONEBOOK),
    MenuFunction(10, "Unternehmen", "Firma und Vorlagen", Icons.Default.Business, Color(0xFF546E7A), Routes.COMPANY),
    MenuFunction(11, "Weisungen", "Weisungen lesen und quittieren", Icons.Default.Campaign, Color(0xFFD81B60), Routes.WEISUNGEN),
)

/**
 * Recomposes whenever the user, function states, weisungen, strecken or their settings flows emit.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainMenuScreen(navController: NavController) {
    val session = Repositories.session
    val user by session.user.collectAsStateWithLifecycle()
    // Used only as a remember key; the actual checks go through session.state and
    // session.hasFunction.
    val states by session.functionStates.collectAsStateWithLifecycle()
    // Gelesen, damit die Badges bei neuen Weisungen/Strecken oder geänderten Fristen neu gezeichnet werden.
    val weisungen by Repositories.company.weisungen.collectAsStateWithLifecycle()
    // Neither value is read directly; both only invalidate the badge map.
    val strecken by Repositories.strecken.items.collectAsStateWithLifecycle()
    val streckenSettings by Repositories.strecken.settings.collectAsStateWithLifecycle()

    // Beim Betreten Session und Firma auffrischen; ein 401 beendet die Session (ApiClient).
    // NonCancellable: wer sofort eine Funktion öffnet, bricht den Abgleich nicht ab (sonst meldet
    // refreshTemplates den Abbruch als Fehler).
    LaunchedEffect(Unit) {
        // Without a token, no refresh happens and the menu shows whatever is cached.
        val token = session.token ?: return@LaunchedEffect
        withContext(NonCancellable) {
            // The cache is updated only when the reply is successful and contains a user. A failed
            // call or an empty body leaves the previous user and function states in place, without
            // any message.
            runCatching { ApiClient.api.session(ApiClient.authHeader(token)) }.getOrNull()?.body()?.let { r ->
                if (r.success && r.user != null) session.updateCachedUser(r.user, r.functionStates)
            }
            // Runs after the session call, whatever that call's outcome was.
            Repositories.company.refresh(token)
        }
    }

    // Sichtbar, wenn die Funktion global aktiv ist und, falls sie eine Freischaltung braucht, der Nutzer sie hat.
    val visible = remember(states, user) {
        // A function with no server state gives null, and `== true` hides it. For example, a state
        // that is globally enabled and requires permission stays hidden until hasFunction returns
        // true for that id.
        menuFunctions.filter { f ->
            session.state(f.id)?.let { it.globallyEnabled && (!it.requiresPermission || session.hasFunction(f.id)) } == true
        }
    }
    // Only Weisungen and Strecken carry badges. The counts are read once each time one of the
    // three keys changes.
    val badges = remember(weisungen, strecken, streckenSettings) {
        mapOf(Routes.WEISUNGEN to Repositories.company.unconfirmedCount, Routes.STRECKEN to Repositories.strecken.unacknowledgedWarningCount)
    }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("MiraDex") }, actions = {
                IconButton(onClick = { navController.navigate(Routes.ACCOUNT) }) { Icon(Icons.Default.AccountCircle, "Konto") }
            })
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // With no cached user the greeting reads "Hallo, " followed by nothing.
            Text("Hallo, ${user?.anzeigename.orEmpty()}", style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold))
            if (visible.isEmpty()) {
                Text("Keine Funktionen freigeschaltet. Löse im Konto einen Freischaltcode ein.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Cards keep the table's order. Routes without a badge entry get 0, which MenuCard
            // hides.
            visible.forEach { f -> MenuCard(f, badges[f.route] ?: 0) { navController.navigate(f.route) } }
        }
    }
}

/**
 * The icon sits on its accent colour at 15% opacity. A badge is drawn only for counts above zero.
 */
@Composable
private fun MenuCard(f: MenuFunction, badge: Int, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Box(Modifier.size(44.dp).background(f.accent.copy(alpha = 0.15f), RoundedCornerShape(12.dp)), Alignment.Center) {
                Icon(f.icon, null, tint = f.accent)
            }
            Column(Modifier.weight(1f)) {
                Text(f.title, fontWeight = FontWeight.SemiBold)
                Text(f.subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (badge > 0) Badge { Text("$badge") }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null)
        }
    }
}
