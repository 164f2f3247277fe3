/*
 * Builds the app's root UI: a Navigation Compose host that maps each route to its screen, a logout
 * watchdog, and an update check whose pending result is shown as a dialog. The login state from
 * the session repository picks the start destination and drives the watchdog. When that state
 * turns false outside the auth routes, the whole back stack is cleared and the auth choice screen
 * is shown. The update dialog is composed after the NavHost, so it draws on top of whichever
 * screen is current. Every screen gets the same nav controller and navigates by itself.
 */
package de.miradex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import de.miradex.app.data.repository.Repositories
import de.miradex.app.ui.components.UpdateDialog
import de.miradex.app.ui.screens.auth.AuthChoiceScreen
import de.miradex.app.ui.screens.auth.EmailVerificationScreen
import de.miradex.app.ui.screens.auth.ForgotPasswordScreen
import de.miradex.app.ui.screens.auth.LoginScreen
import de.miradex.app.ui.screens.auth.RegisterScreen
import de.miradex.app.ui.screens.company.CompanyScreen
import de.miradex.app.ui.screens.fahrgastzaehlung.FahrgastzaehlungScreen
import de.miradex.app.ui.screens.holding.HoldingForceScreen
import de.miradex.app.ui.screens.main.AccountScreen
import de.miradex.app.ui.screens.main.MainMenuScreen
import de.miradex.app.ui.screens.phonebook.PhonebookScreen
import de.miradex.app.ui.screens.pzb.PZBEntryDetailScreen
import de.miradex.app.ui.screens.pzb.PZBForcedBrakingScreen
import de.miradex.app.ui.screens.pzb.PZBTemplateEditorScreen
import de.miradex.app.ui.screens.rl100.Rl100Screen
import de.miradex.app.ui.screens.stationplans.StationPlansScreen
import de.miradex.app.ui.screens.streckenkenntnis.StreckenkenntnisScreen
import de.miradex.app.ui.screens.weisungen.WeisungenScreen
import de.miradex.app.ui.screens.wegstrecke.WegstreckeScreen
import de.miradex.app.ui.screens.wheelchocks.WheelChocksScreen
import de.miradex.app.viewmodel.UpdateViewModel

@Composable
fun MiraDexApp() {
    val navController = rememberNavController()
    // remember keeps the same session reference across recompositions, so the flow below is not
    // read from a fresh lookup each time.
    val sessionRepo = remember { Repositories.session }
    // Collection only runs while the lifecycle is at least STARTED. Each change recomposes this
    // function and restarts the watchdog effect, which is keyed on this value.
    val isLoggedIn by sessionRepo.isLoggedIn.collectAsStateWithLifecycle()

    // Update-Check: läuft einmal beim Start und zeigt bei verfügbarem Update einen Dialog.
    val updateVm: UpdateViewModel = viewModel()
    // A null value means no dialog. A non-null value shows UpdateDialog, whose remind-later and
    // skip actions go back to the view model.
    val pendingUpdate by updateVm.pending.collectAsStateWithLifecycle()
    // The Unit key makes the check launch only when MiraDexApp enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { updateVm.checkOnce() }

    // Watchdog: wird der Nutzer ausgeloggt, komplett nach Auth zurückkehren.
    // Ein Registrierungs-/E-Mail-Bestätigungs-Flow darf trotz fehlender Session nicht unterbrochen werden.
    LaunchedEffect(isLoggedIn) {
        if (!isLoggedIn) {
            // The route is null while the back stack is still empty, and that case counts as auth
            // so the watchdog does not navigate yet.
            val current = navController.currentBackStackEntry?.destination?.route
            // The verification route carries an {email} argument, so it is matched with startsWith
            // instead of equality.
            val isAuth = current == null ||
                current == Routes.AUTH_CHOICE || current == Routes.LOGIN || current == Routes.REGISTER || current == Routes.FORGOT ||
                current.startsWith(Routes.VERIFY_PREFIX)
            if (!isAuth) {
                // popUpTo(0) with inclusive removes every entry, so Back cannot return to a
                // logged-in screen. launchSingleTop prevents a second AUTH_CHOICE entry on top.
                navController.navigate(Routes.AUTH_CHOICE) { popUpTo(0) { inclusive = true }; launchSingleTop = true }
            }
        }
    }

    // For example, a session that already reports true opens MAIN directly, and otherwise
    // AUTH_CHOICE.
    val startDestination = if (isLoggedIn) Routes.MAIN else Routes.AUTH_CHOICE

    NavHost(navController = navController, startDestination = startDestination) {
        composable(Routes.AUTH_CHOICE) { AuthChoiceScreen(navController) }
        composable(Routes.LOGIN) { LoginScreen(navController) }
        composable(Routes.REGISTER) { RegisterScreen(navController) }
        composable(Routes.FORGOT) { ForgotPasswordScreen(navController) }
        // The {email} segment arrives as the "email" string argument. If it is missing, orEmpty
        // passes an empty string instead of null.
        composable("auth/verify/{email}") { backStack ->
            val email = backStack.arguments?.getString("email").orEmpty()
            EmailVerificationScreen(navController, email)
        }
        composable(Routes.MAIN) { MainMenuScreen(navController) }
        composable(Routes.ACCOUNT) { AccountScreen(navController) }
        composable(Routes.COMPANY) { CompanyScreen(navController) }
        composable(Routes.PHONEBOOK) { PhonebookScreen(navController) }
        composable(Routes.STATION_PLANS) { StationPlansScreen(navController) }
        composable(Routes.HOLDING) { HoldingForceScreen(navController) }
        composable(Routes.WHEELCHOCKS) { WheelChocksScreen(navController) }
        composable(Routes.WEGSTRECKE) { WegstreckeScreen(navController) }
        composable(Routes.PZB) { PZBForcedBrakingScreen(navController) }
        composable(Routes.PZB_TEMPLATE) { PZBTemplateEditorScreen(navController) }
        // The {id} segment is read the same way and passed through orEmpty before it reaches the
        // detail screen.
        composable("pzb/detail/{id}") { backStack ->
            PZBEntryDetailScreen(navController, backStack.arguments?.getString("id").orEmpty())
        }
        composable(Routes.FAHRGAST) { FahrgastzaehlungScreen(navController) }
        composable(Routes.STRECKEN) { StreckenkenntnisScreen(navController) }
        composable(Routes.RL100) { Rl100Screen(navController) }
        composable(Routes.WEISUNGEN) { WeisungenScreen(navController) }
    }

    // Globaler Update-Dialog — liegt über jedem Screen.
    pendingUpdate?.let { pending ->
        UpdateDialog(
            pending = pending,
            onRemindLater = updateVm::remindLater,
            onSkip = updateVm::skip,
        )
    }
}
