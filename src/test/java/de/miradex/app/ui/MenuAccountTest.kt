/*
 * Checks the main menu and the account screen against the test server. The menu shows only the
 * functions the session allows, and opening one shows its screen. When a token expires before
 * launch, the app returns to the auth screen with a notice. Account actions send their requests to
 * the server, show its messages, and update Repositories.session, including logging out. Between
 * actions the test advances the Compose clock by 5 s, so the previous message does not hide the
 * next one.
 */
package de.miradex.app.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import de.miradex.app.TestBase
import de.miradex.app.api.ApiClient
import de.miradex.app.data.model.LoginBody
import de.miradex.app.data.repository.Repositories
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Main menu (allowed functions, open one, 401 ends the session), account. */
@RunWith(RobolectricTestRunner::class)
class MenuAccountTest : TestBase() {
    /**
     * No scrolling, unlike AuthTest's helper.
     */
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction())

    @Test fun `menu shows the functions the session allows and opens one`() {
        start(email = "test@miradex.de")
        waitForText("Hallo, Test Nutzer")
        // RL100 is allowed for this user.
        compose.onNodeWithText("RL100").assertExists()
        // PZB, Streckenkenntnis and Weisungen require a permission this user lacks.
        compose.onNodeWithText("PZB-Zwangsbremsung").assertDoesNotExist()
        compose.onNodeWithText("Weisungen").assertDoesNotExist()
        // Tapping the entry opens the holding-force screen, recognised by its weight field.
        compose.onNodeWithText("Haltekraft").performClick()
        waitForText("Zuggewicht (t)")
    }

    @Test fun `permitted functions show for a user who has them`() {
        start(email = "lokf@mira-rail.de")
        waitForText("Hallo, Lena Lokführerin")
        compose.onNodeWithText("PZB-Zwangsbremsung").assertExists()
        // These entries lie further down the menu, so they are scrolled into view first.
        compose.onNodeWithText("Streckenkenntnis").performScrollTo().assertExists()
        compose.onNodeWithText("Weisungen").performScrollTo().assertExists()
    }

    @Test fun `an expired token returns to the auth screen`() {
        // The stored session's token expires before the app starts; the menu's refresh gets the 401.
        start(email = "test@miradex.de") { server.expireTokens("test@miradex.de") }
        waitForText("Anmeldung abgelaufen", substring = true)
        compose.onNodeWithText("Willkommen").assertExists()
        assertTrue(Repositories.session.token == null)
    }

    @Test fun `account - change password, redeem a code, export data, log out`() {
        start(email = "test@miradex.de")
        waitForText("Hallo, Test Nutzer")
        compose.onNodeWithContentDescription("Konto").performClick()
        waitForText("test@miradex.de")
        compose.onNodeWithText("Passwort ändern").performClick()
        compose.onNodeWithText("Altes Passwort").performTextInput("Passwort123!")
        compose.onNodeWithText("Neues Passwort").performTextInput("Anders123!")
        button("Ändern").performClick()
        waitForText("Passwort geändert.")
        compose.mainClock.advanceTimeBy(5_000) // snackbar gone
        // Logging in through the API with the new password proves the change reached the server.
        assertTrue(runBlocking { ApiClient.api.login(LoginBody("test@miradex.de", "Anders123!")) }.body()!!.success)

        compose.onNodeWithText("Freischaltcode einlösen").performClick()
        compose.onNodeWithText("Freischaltcode").performTextInput("PZB-2024")
        button("Einlösen").performClick()
        waitForText("Freigeschaltet: PZB-Zwangsbremsungen")
        // Redeeming the code adds function 4 to the current session without a new login.
        assertTrue(Repositories.session.hasFunction(4))
        compose.mainClock.advanceTimeBy(5_000)
        compose.onNodeWithText("Daten exportieren").performScrollTo().performClick()
        waitForText("Dein Datenexport wird vorbereitet", substring = true)
        compose.mainClock.advanceTimeBy(5_000)

        compose.onNodeWithText("Abmelden").performScrollTo().performClick()
        // Logging out needs a confirmation in a dialog.
        button("Ja, abmelden").performClick()
        waitForText("Willkommen")
        assertTrue(Repositories.session.token == null)
    }

    @Test fun `account - wrong old password and unknown code show the server's messages, a failed export says so`() {
        start(email = "test@miradex.de")
        waitForText("Hallo, Test Nutzer")
        compose.onNodeWithContentDescription("Konto").performClick()
        compose.onNodeWithText("Passwort ändern").performClick()
        compose.onNodeWithText("Altes Passwort").performTextInput("Falsch123!")
        compose.onNodeWithText("Neues Passwort").performTextInput("Anders123!")
        button("Ändern").performClick()
        waitForText("Das alte Passwort ist falsch.")
        compose.mainClock.advanceTimeBy(5_000)
        compose.onNodeWithText("Freischaltcode einlösen").performClick()
        compose.onNodeWithText("Freischaltcode").performTextInput("GIBTSNICHT")
        button("Einlösen").performClick()
        waitForText("Unbekannter Freischaltcode.")
        // The unknown code leaves the user's function list empty.
        assertTrue(Repositories.session.user.value!!.functionIds.isEmpty())
        compose.mainClock.advanceTimeBy(5_000)
        // With the server stopped, the export request fails and the screen shows a network error.
        server.stop()
        compose.onNodeWithText("Daten exportieren").performScrollTo().performClick()
        waitForText("Netzwerkfehler")
    }
}
