/*
 * Drives the app through its Compose UI against the test server: the update dialog, registration
 * with code verification, login, and password reset. Each test launches with start() from TestBase
 * and moves on by waiting for screen texts. button() matches only clickable nodes with the text
 * and scrolls to them, so a title or field with the same text is not picked. server.lastCode
 * returns the code the server issued for an address, standing in for reading the mail.
 */
package de.miradex.app.ui

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import de.miradex.app.TestBase
import de.miradex.app.data.repository.Repositories
import de.miradex.app.data.repository.UpdateRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Update dialog, register + verify, login, forgot/reset password. */
@RunWith(RobolectricTestRunner::class)
class AuthTest : TestBase() {
    /**
     * onNode needs exactly one match. Adding hasClickAction keeps headings with the same text out.
     */
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo()

    /** Restarts the app and checks that the update check (run again) keeps the dialog hidden. */
    private fun restartWithoutDialog() {
        // Calling start again relaunches the app with the state stored so far.
        start()
        waitForText("Willkommen")
        // Runs the check directly to prove it finds an update marked suppressed. The hidden dialog
        // therefore comes from suppression, not from the absence of an update.
        val state = runBlocking { Repositories.update.checkForUpdate() }
        assertTrue(state is UpdateRepository.UpdateState.Available && state.suppressed)
        compose.onNodeWithText("Neue Version verfügbar").assertDoesNotExist()
    }

    @Test fun `update dialog - remind later hides it on the next start`() {
        server.setLatestRelease(2, "1.1.0", 1)
        start()
        waitForText("Neue Version verfügbar")
        compose.onNodeWithText("Später erinnern").performClick()
        compose.onNodeWithText("Neue Version verfügbar").assertDoesNotExist()
        restartWithoutDialog()
    }

    @Test fun `update dialog - skipped version stays hidden, a mandatory one cannot be dismissed`() {
        server.setLatestRelease(2, "1.1.0", 1)
        start()
        // The dialog shows version name and version code, here "1.1.0" and 2.
        waitForText("Neu: 1.1.0 (2)")
        compose.onNodeWithText("Version überspringen").performClick()
        restartWithoutDialog()
        // The installed version is below minSupported 2, so the dialog is mandatory and offers no
        // remind-later button.
        server.setLatestRelease(3, "2.0.0", minSupported = 2)
        start()
        waitForText("Update erforderlich")
        compose.onNodeWithText("Später erinnern").assertDoesNotExist()
        compose.onNodeWithText("Jetzt herunterladen").performClick()
        // The download button launches an activity. Robolectric's shadow application records it
        // for inspection.
        val intent = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(server.baseUrl + "downloads/miradex-1.1.0.apk", intent.dataString)
    }

    @Test fun `register then verify with the mailed code`() {
        start()
        waitForText("Willkommen")
        button("Registrieren").performClick()
        compose.onNodeWithText("Anzeigename").performTextInput("Max Muster")
        compose.onNodeWithText("Email").performTextInput("max@example.de")
        compose.onNodeWithText("Passwort").performTextInput("Geheim123!")
        // Clicks the last toggleable control on the form and scrolls to it first, before
        // submitting.
        compose.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        button("Registrieren").performClick()
        waitForText("Bestätigungscode")
        // A code the server does not accept, which leads to the error text.
        compose.onNodeWithText("Bestätigungscode").performTextInput("000000")
        button("Bestätigen").performClick()
        waitForText("Der Code ist ungültig.")
        // Replaces the wrong entry with the code the server actually issued.
        compose.onNodeWithText("Bestätigungscode").performTextReplacement(server.lastCode("max@example.de")!!)
        button("Bestätigen").performClick()
        waitForText("Hallo, Max Muster")
    }

    /**
     * Uses replacement rather than input, so a second call overwrites the earlier email and
     * password instead of appending.
     */
    private fun login(email: String, password: String) {
        compose.onNodeWithText("Email").performTextReplacement(email)
        compose.onNodeWithText("Passwort").performTextReplacement(password)
        button("Anmelden").performClick()
    }

    @Test fun `login - wrong password shows the server message, then logs in`() {
        start()
        waitForText("Willkommen")
        button("Anmelden").performClick()
        login("test@miradex.de", "falsch")
        waitForText("E-Mail-Adresse oder Passwort ist falsch.")
        login("test@miradex.de", "Passwort123!")
        waitForText("Hallo, Test Nutzer")
    }

    @Test fun `login of an unverified account goes to verification`() {
        start()
        waitForText("Willkommen")
        button("Anmelden").performClick()
        // The account is not verified yet, so login leads to the code screen instead of the menu.
        login("neu@miradex.de", "Passwort123!")
        waitForText("Bestätigungscode")
        compose.onNodeWithText("Bestätigungscode").performTextInput(server.lastCode("neu@miradex.de")!!)
        button("Bestätigen").performClick()
        waitForText("Hallo, Neu Nutzer")
    }

    @Test fun `forgot password - reset with the mailed code, then log in`() {
        start()
        waitForText("Willkommen")
        button("Anmelden").performClick()
        compose.onNodeWithText("Passwort vergessen?").performScrollTo().performClick()
        compose.onNodeWithText("Email").performTextInput("test@miradex.de")
        button("Code anfordern").performClick()
        waitForText("Neues Passwort")
        compose.onNodeWithText("Code").performTextInput(server.lastCode("test@miradex.de")!!)
        // "kurz" is rejected locally: the save button stays disabled and no request is sent.
        compose.onNodeWithText("Neues Passwort").performTextInput("kurz")
        button("Passwort speichern").assertIsNotEnabled()
        compose.onNodeWithText("Neues Passwort").performTextReplacement("Neu12345!")
        button("Passwort speichern").performClick()
        // After saving, the app is back on the login screen, recognised by the forgot-password
        // link.
        waitForText("Passwort vergessen?")
        login("test@miradex.de", "Neu12345!")
        waitForText("Hallo, Test Nutzer")
    }
}
