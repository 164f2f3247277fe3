/*
 * Runs the company, Weisungen, phonebook, RL100 and station-plan screens against the test server.
 * It logs in as one of two users: one not linked to a company, the other a member with Weisungen
 * and EVU contacts. open() logs in, waits for the greeting, opens a menu entry and waits for a
 * text on the new screen. Checks then mix UI assertions with reads of Repositories' state. The
 * tall window from the Config qualifier leaves room for the lists whose row positions top()
 * compares.
 */
package de.miradex.app.ui

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import de.miradex.app.TestBase
import de.miradex.app.api.ApiClient
import de.miradex.app.data.repository.Repositories
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Company, Weisungen, phonebook, RL100, station plans. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class CompanyDirectoryTest : TestBase() {
    /**
     * Unlike AuthTest's helper, this one does not scroll to the button.
     */
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction())
    /**
     * Vertical position of the single node with this text, used to compare row order. It fails if
     * the text appears on no node or on several.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /**
     * The screen text is matched as a substring, since some screens show it inside a longer line.
     */
    private fun open(email: String, menu: String, name: String, screenText: String) {
        start(email)
        waitForText("Hallo, $name")
        compose.onNodeWithText(menu).performScrollTo().performClick()
        waitForText(screenText, substring = true)
    }

    @Test fun `link with an invite code, a wrong code shows the server message, then leave`() {
        // This user has no company yet, so the screen offers the invite-code field.
        open("test@miradex.de", "Unternehmen", "Test Nutzer", "Einladungscode")
        compose.onNodeWithText("Einladungscode").performTextInput("falsch")
        button("Verknüpfen").performClick()
        waitForText("Unbekannter Einladungscode.")
        // A code the test server accepts links the user to its company.
        compose.onNodeWithText("Einladungscode").performTextReplacement("mira-rail-2024")
        button("Verknüpfen").performClick()
        waitForText("Mira Rail GmbH")
        compose.onNodeWithText("E-Mail: disposition@mira-rail.de").assertExists()
        waitForText("Zwangsbremsungsmeldeformular")
        waitForText("Fluchtwegkonzept")
        compose.onNodeWithText("Fluchtweg in Fahrtrichtung rechts", substring = true).assertExists()
        compose.onNodeWithText("Unternehmen verlassen").performScrollTo().performClick()
        button("Verlassen").performClick()
        waitForText("Einladungscode")
        // After leaving, the repository holds no company.
        assertNull(Repositories.company.company.value)
    }

    @Test fun `confirm a Weisung, leaving the company elsewhere drops them`() {
        open("lokf@mira-rail.de", "Weisungen", "Lena Lokführerin", "La-Eintrag Strecke 3600")
        compose.onNodeWithText("Abgelaufen").assertExists()
        // Two Weisungen await confirmation. Confirming the first leaves one, matching
        // unconfirmedCount.
        assertEquals(2, compose.onAllNodesWithText("Quittieren").fetchSemanticsNodes().size)
        compose.onAllNodesWithText("Quittieren")[0].performClick()
        waitForText("Quittiert")
        assertEquals(1, compose.onAllNodesWithText("Quittieren").fetchSemanticsNodes().size)
        assertEquals(1, Repositories.company.unconfirmedCount)
        // Left the company elsewhere: the next refresh drops its Weisungen.
        val token = Repositories.session.token!!
        // Leaves the company through the API directly, bypassing the UI, then refreshes as the app
        // would.
        runBlocking { ApiClient.api.companyLeave(ApiClient.authHeader(token)); Repositories.company.refresh(token) }
        assertEquals(0, Repositories.company.unconfirmedCount)
    }

    @Test fun `sync, ranked search, favourite and correction`() {
        // Waits until the screen reports the EVU contacts as loaded, so the search includes them.
        open("lokf@mira-rail.de", "Telefonbuch", "Lena Lokführerin", "EVU-Kontakte geladen")
        compose.onNodeWithText("Ort, RL100 oder Nummer").performTextInput("FF")
        waitForText("Frankfurt (Main) Süd Fahrdienstleiter")
        // Exact RL100 hits first (company contact before phonebook row), then the other matches.
        assertTrue(top("Disposition Frankfurt") < top("Frankfurt (Main) Hbf Fahrdienstleiter"))
        assertTrue(top("Frankfurt (Main) Hbf Fahrdienstleiter") < top("Triebfahrzeugführer-Leitstelle"))

        // The first favourite button belongs to the top row, "Disposition Frankfurt". That row is
        // the one left in the favourites tab.
        compose.onAllNodesWithContentDescription("Als Favorit merken")[0].performClick()
        compose.onNodeWithText("Favoriten").performClick()
        // Polls because the tab switch recomposes asynchronously.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Triebfahrzeugführer-Leitstelle").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Disposition Frankfurt").assertExists()

        compose.onNodeWithText("Disposition Frankfurt").performClick()
        button("Daten bearbeiten").performClick()
        // Opens the contact's edit form and sends a correction with a changed number and a
        // comment.
        compose.onNodeWithText("Telefon").performTextReplacement("+49 69 123456-99")
        compose.onNodeWithText("Kommentar").performScrollTo().performTextInput("Neue Durchwahl")
        button("Senden").performClick()
        waitForText("Korrektur wurde gesendet.")
    }

    @Test fun `sync and search the RL100 catalogue`() {
        open("test@miradex.de", "RL100", "Test Nutzer", "Frankfurt (Main) Hbf")
        // A lowercase query finds the station by name.
        compose.onNodeWithText("Abkürzung oder Name").performTextInput("niederrad")
        // Waits until an unrelated station has left the list before checking the hits.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Köln Hbf").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Frankfurt-Niederrad Abzw").assertExists()
        compose.onNodeWithText("Abzweig Richtung Flughafen").assertExists()
    }

    @Test fun `download plans by code and by station name, unknown code fails, delete`() {
        open("test@miradex.de", "Bahnhofspläne", "Test Nutzer", "DS100-Code")
        // An unknown code gets a 404 from the server, shown in the error text.
        compose.onNodeWithText("DS100-Code").performTextInput("XY")
        button("Plan laden").performClick()
        waitForText("HTTP 404", substring = true)

        // A lowercase code is accepted and saved as "FF", as the saved list below shows.
        compose.onNodeWithText("DS100-Code").performTextReplacement("ff")
        button("Plan laden").performClick()
        waitForText("Plan Frankfurt (Main) Hbf (FF) gespeichert")
        // Under the test rule the download resumes on its IO thread, so the text can show before the viewer is started.
        var intent: Intent? = null
        // scenario comes from TestBase. The loop polls until the viewer intent has been recorded.
        compose.waitUntil(5_000) { scenario!!.onActivity { intent = shadowOf(it).nextStartedActivity }; intent != null }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        assertEquals("application/pdf", intent!!.type)

        compose.onNodeWithText("Bahnhof").performClick()
        compose.onNodeWithText("Bahnhofsname").performTextInput("Frankfurt")
        waitForText("Frankfurt-Louisa")
        // A station without a plan still lists its code and type.
        compose.onNodeWithText("FLOK · Hp · kein Plan").assertExists()
        compose.onNodeWithText("Bahnhofsname").performTextReplacement("Mannheim")
        waitForText("Mannheim Hbf")
        // Clicking a station in the name search downloads its plan, just as a code does.
        compose.onNodeWithText("Mannheim Hbf").performClick()
        waitForText("Plan Mannheim Hbf (RM) gespeichert")

        compose.onNodeWithText("Gespeichert").performClick()
        waitForText("Frankfurt (Main) Hbf")
        compose.onNodeWithText("Mannheim Hbf").assertExists()
        val rm = Repositories.stationPlans.saved.value.first { it.code == "RM" }
        // The stored PDF file for RM exists and holds more than 1000 bytes.
        assertTrue(Repositories.stationPlans.pdfFile(rm).length() > 1000)
        // The first delete button belongs to the Mannheim entry, as the following checks show.
        compose.onAllNodesWithContentDescription("Löschen")[0].performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Mannheim Hbf").fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf("FF"), Repositories.stationPlans.saved.value.map { it.code })
        // Deleting removes the plan from the saved list and its file from storage.
        assertFalse(Repositories.stationPlans.pdfFile(rm).exists())
    }
}
