/*
 * Drives the forced-braking book through its Compose screens under Robolectric and checks the
 * results both on screen and in the state flows of Repositories.pzb. Each test first goes through
 * openPzb, which logs in with an email, stores any given entries and navigates to the book.
 * Assertions wait for a label to appear before reading repository state, so the UI has acted
 * before the check. The status test also acts as the company through the test server's
 * setReportStatus, and the template test unlocks the account through ApiClient before the app
 * starts.
 */
package de.miradex.app.ui

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import de.miradex.app.TestBase
import de.miradex.app.api.ApiClient
import de.miradex.app.data.model.CodeBody
import de.miradex.app.data.model.PZBEntryStatus
import de.miradex.app.data.model.PZBFieldKind.*
import de.miradex.app.data.model.PZBFieldValue
import de.miradex.app.data.model.PZBForcedBrakingEntry
import de.miradex.app.data.repository.Repositories
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** PZB forced-braking book — new entry from the template, detail status and sending, template editor, delete. */
@RunWith(RobolectricTestRunner::class)
class PZBTest : TestBase() {
    /**
     * Only the vehicle-number field is filled, keyed by the FAHRZEUGNUMMER slug. Its text is what
     * the tests later click in the list to open the detail.
     */
    private fun entry(fz: String) = PZBForcedBrakingEntry(values = listOf(PZBFieldValue(kind = FAHRZEUGNUMMER.slug, value = fz)))

    /**
     * Because stored is a vararg after a defaulted parameter, callers that keep the default email
     * must name it, as in stored = arrayOf(...).
     */
    private fun openPzb(email: String = "lokf@mira-rail.de", vararg stored: PZBForcedBrakingEntry) {
        start(email)
        // Entries are saved after start() and before navigation, so they are already in
        // Repositories.pzb when the book is opened.
        stored.forEach { Repositories.pzb.save(it) }
        waitForText("PZB-Zwangsbremsung")
        // performScrollTo comes first because the tile may lie outside the visible part of the
        // start screen.
        compose.onNodeWithText("PZB-Zwangsbremsung").performScrollTo().performClick()
        waitForText("Zwangsbremsbuch")
    }

    @Test fun `new entry from the company template needs its required fields and keeps the location`() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 50.107; longitude = 8.663; time = System.currentTimeMillis() })
        openPzb()
        waitForText("EVU-Vorlage aktiv")
        compose.onNodeWithText("Neuer Eintrag").performClick()
        waitForText("Neue Zwangsbremsung")
        // onNode expects exactly one match, so the form must have a single toggleable node.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        waitForText("Standort erfasst", substring = true)
        mapOf("Zugnummer" to "RB 4711", "Fahrzeugnummer" to "146 001", "Signal" to "N3").forEach { (label, text) ->
            compose.onNodeWithText(label).performScrollTo().performTextInput(text)
        }
        compose.onNodeWithText("PZB-Beeinflussung").performScrollTo().performClick()
        compose.onNodeWithText("1000 Hz").performClick()
        compose.onNodeWithText("Speichern").performScrollTo().performClick()
        waitForText("Pflichtfeld fehlt: Ursache")
        compose.onNodeWithText("Ursache").performScrollTo().performTextInput("Signal übersehen")
        compose.onNodeWithText("Speichern").performScrollTo().performClick()
        // Waiting for the vehicle number in the list ensures the second save finished before the
        // repository is read.
        waitForText("146 001")
        val saved = Repositories.pzb.entries.value.single()
        assertEquals(50.107, saved.latitude!!, 1e-6)
        // The 1000 Hz choice made through the PZB-Beeinflussung picker is read back by field kind
        // with valueFor.
        assertEquals("1000 Hz", saved.valueFor(PZB_ART))
        assertEquals("Signal übersehen", saved.valueFor(URSACHE))
    }

    @Test fun `detail toggles the status, sends to the company and shows when the company has finished it`() {
        openPzb(stored = arrayOf(entry("146 002")))
        compose.onNodeWithText("146 002").performClick()
        waitForText("Als gemeldet markieren")
        // After the click, the button offers the opposite status, and the stored entry must now be
        // GEMELDET.
        compose.onNodeWithText("Als gemeldet markieren").performClick()
        waitForText("Als erfasst markieren")
        assertEquals(PZBEntryStatus.GEMELDET, Repositories.pzb.entries.value.single().statusEnum)
        waitForText("An Unternehmen senden")
        compose.onNodeWithText("An Unternehmen senden").performScrollTo().performClick()
        // The test server numbers reports as reports.size + 1, so the first report sent is shown
        // as Nr. 1.
        waitForText("Meldung Nr. 1")
        // setReportStatus returns false when no report has that id, so this also proves report 1
        // exists on the server. Setting "erledigt" also stamps erledigt_am.
        assertTrue(server.setReportStatus(1, "erledigt", "Geprüft, danke."))
        compose.onNodeWithContentDescription("Zurück").performClick()
        compose.onNodeWithText("Alle · 1").performClick()
        // The company's status only becomes visible after this refresh from the server; the test
        // waits for it before reopening the entry to see the company's note.
        compose.onNodeWithContentDescription("Aktualisieren").performClick()
        waitForText("Vom EVU erledigt")
        compose.onNodeWithText("146 002").performClick()
        waitForText("Geprüft, danke.")
    }

    @Test fun `an entry is deleted from its detail`() {
        openPzb(stored = arrayOf(entry("146 003")))
        compose.onNodeWithText("146 003").performClick()
        compose.onNodeWithText("Eintrag löschen").performScrollTo().performClick()
        // Deleting from the detail returns to the list, which shows its empty text; the repository
        // must then hold no entry.
        waitForText("Keine offenen Meldungen")
        assertTrue(Repositories.pzb.entries.value.isEmpty())
    }

    @Test fun `template editor adds, moves and deletes a field and saves`() {
        // ApiClient must be initialised here because it is called directly, outside the UI, before
        // the app starts.
        ApiClient.init(context)
        // The code is redeemed for the same email that openPzb logs in with, using a token from
        // the test server. runBlocking waits for the call to finish before the app starts.
        runBlocking { ApiClient.api.redeemUnlockCode(ApiClient.authHeader(server.tokenFor("test@miradex.de")), CodeBody("PZB-2024")) }
        openPzb("test@miradex.de")
        compose.onNodeWithContentDescription("Einstellungen").performClick()
        waitForText("PZB-Vorlage")
        // The editor's lazy list is the node with a scroll-to-index action. performScrollToNode
        // brings rows that are not yet composed into view before they are clicked.
        val list = compose.onNode(hasScrollToIndexAction())
        list.performScrollToNode(hasText("Feld hinzufügen"))
        compose.onNodeWithText("Feld hinzufügen").performClick()
        compose.onNodeWithText("Signal").performClick()
        list.performScrollToNode(hasText("Signal"))
        // Matching the content description together with a sibling text selects the up button in
        // the Signal row only. A bare content description would match every row.
        compose.onNode(hasContentDescription("Nach oben") and hasAnySibling(hasText("Signal"))).performClick()
        list.performScrollToNode(hasText("Fahrzeugnummer"))
        compose.onNode(hasContentDescription("Entfernen") and hasAnySibling(hasText("Fahrzeugnummer"))).performClick()
        compose.onNodeWithText("Speichern").performClick()
        waitForText("Zwangsbremsbuch")
        // The expected order fits this sequence: Signal is added at the end, then moved up once so
        // it sits just above BEMERKUNG, and Fahrzeugnummer is gone.
        assertEquals(
            listOf(ZUGNUMMER, STRECKENKILOMETER, PZB_ART, FUEHRERSTAND, URSACHE, SIGNALBEZEICHNUNG, BEMERKUNG),
            Repositories.pzb.userTemplate.value.fields.map { it.kindEnum },
        )
    }
}
