/*
 * Exercises the route-knowledge screen end to end under Robolectric: expiry and settings, marking
 * an item as driven, GPS recording with matching against stored items, and PDF export. openScreen
 * logs in, stores the given items and navigates to the screen. record grants the permission,
 * starts a recording, feeds each Location through ShadowLocationManager and lets Compose go idle
 * after each fix, then pauses. Results are checked in Repositories.strecken.items and in screen
 * texts. The export test swaps in ShadowPdfDocument via @Config so that PdfDocument's native calls
 * work on the JVM.
 */
package de.miradex.app.ui

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.pdf.PdfDocument
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import de.miradex.app.TestBase
import de.miradex.app.data.model.StreckenkenntnisItem
import de.miradex.app.data.model.StreckenkenntnisKind
import de.miradex.app.data.model.StreckenkenntnisWaypoint
import de.miradex.app.data.repository.Repositories
import de.miradex.app.util.Format
import java.io.File
import java.io.OutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Items with status and expiry, settings, "Befahren", GPS recording with matching, PDF export. */
@RunWith(RobolectricTestRunner::class)
class StreckenkenntnisTest : TestBase() {
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private val day = 86_400_000L

    /**
     * Items are saved after login and before navigation, so the screen finds them in the
     * repository.
     */
    private fun openScreen(vararg stored: StreckenkenntnisItem) {
        start(email = "lokf@mira-rail.de")
        stored.forEach { Repositories.strecken.save(it) }
        waitForText("Streckenkenntnisse verwalten")
        compose.onNodeWithText("Streckenkenntnisse verwalten").performScrollTo().performClick()
        waitForText("Aufnehmen")
    }

    /**
     * Consecutive points are 0.0005° of latitude apart, about 55.6 m, on a fixed longitude. For
     * example, n = 5 from 50.0 runs up to 50.002.
     */
    private fun line(lat: Double, n: Int) = List(n) { StreckenkenntnisWaypoint(latitude = lat + it * 0.0005, longitude = 7.0) }

    /** Records the points through ShadowLocationManager (2 s apart) and stops. */
    private fun record(points: List<StreckenkenntnisWaypoint>) {
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        compose.onNodeWithText("Aufnehmen").performClick()
        waitForText("Pause")
        val lm = shadowOf(context.getSystemService(LocationManager::class.java))
        points.forEachIndexed { i, p ->
            lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                // Both clocks advance 2 s per point: i = 0 gives 2000 ms and 2,000,000,000 ns, i =
                // 1 gives 4000 ms and 4,000,000,000 ns. The spacing therefore holds whichever
                // clock the app reads.
                latitude = p.latitude; longitude = p.longitude; time = (i + 1) * 2000L; elapsedRealtimeNanos = (i + 1) * 2_000_000_000L
            })
            // Going idle after each fix lets the app handle it before the next one arrives.
            compose.waitForIdle()
        }
        // Waiting until the shown count equals points.size, for example "5 Wegpunkte", ensures
        // every fix was recorded before pausing.
        waitForText("${points.size} Wegpunkte", substring = true)
        compose.onNodeWithText("Pause").performClick()
    }

    @Test fun `item expires as the settings say and Befahren makes it OK`() {
        openScreen()
        compose.onNodeWithContentDescription("Neuer Eintrag").performClick()
        compose.onNodeWithText("Name").performTextInput("Köln - Aachen")
        // The acquisition date is 400 days ago, typed in Format.date's format. The test expects
        // the default period to be shorter, so the item shows as expired.
        compose.onNodeWithText("Erwerb (TT.MM.JJJJ)").performScrollTo().performTextInput(Format.date(System.currentTimeMillis() - 400 * day))
        compose.onNodeWithText("Speichern").performClick()
        waitForText("Abgelaufen")
        compose.onNodeWithContentDescription("Einstellungen").performClick()
        // performTextReplacement overwrites the current value instead of appending to it. With 420
        // days, the item acquired 400 days ago has 20 days left and turns to expiring.
        compose.onNodeWithText("Strecke: Ersterwerb (Tage)").performTextReplacement("420")
        compose.onNodeWithText("Speichern").performClick()
        waitForText("Läuft ab")
        // Marking the item as driven stores letztesBefahrenAmMillis. As the rules test shows, a
        // drive becomes the new anchor for the expiry date, so the status returns to OK.
        compose.onNodeWithText("Befahren").performScrollTo().performClick()
        waitForText("OK")
        assertNotNull(Repositories.strecken.items.value.single().letztesBefahrenAmMillis)
    }

    @Test fun `recording along a stored item matches it and marks it driven`() {
        // The stored item and the recording use the same five points, so the match is complete.
        openScreen(StreckenkenntnisItem(kind = StreckenkenntnisKind.STRECKE, name = "Teststrecke", waypoints = line(50.0, 5)))
        record(line(50.0, 5))
        waitForText("Erkannt: 100 %", substring = true)
        compose.onNodeWithText("als befahren markieren").performScrollTo().performClick()
        waitForText("Befahren ✓")
        assertNotNull(Repositories.strecken.items.value.single().letztesBefahrenAmMillis)
    }

    @Test fun `recording on new ground offers an unknown segment that is saved`() {
        openScreen()
        // No item is stored near latitude 51. Six points span 5 × 55.6 m ≈ 278 m, above the
        // 4-point and 150 m thresholds, so one unknown segment is offered.
        record(line(51.0, 6))
        waitForText("Unbekannter Abschnitt", substring = true)
        compose.onNodeWithText("Als Strecke speichern").performScrollTo().performClick()
        waitForText("Neue Strecke 1 gespeichert")
        val saved = Repositories.strecken.items.value.single()
        assertEquals(StreckenkenntnisKind.STRECKE, saved.kind)
        // All six recorded points must be kept in the saved route.
        assertEquals(6, saved.waypoints.size)
    }

    /**
     * The shadow applies to this test only; the other tests never export.
     */
    @Config(shadows = [ShadowPdfDocument::class])
    @Test fun `export says so without items and shares a PDF with items`() {
        openScreen()
        compose.onNodeWithContentDescription("PDF exportieren").performClick()
        // With an empty repository the export only reports that there is nothing to export and
        // starts no activity.
        waitForText("Keine Einträge zum Exportieren")
        Repositories.strecken.save(StreckenkenntnisItem(kind = StreckenkenntnisKind.OERTLICHKEIT, name = "Bf Köln Hbf", ds100 = "KK"))
        compose.onNodeWithContentDescription("PDF exportieren").performClick()
        val app = shadowOf(context as Application)
        var chooser: Intent? = null
        // nextStartedActivity removes the intent from the queue when it is read, so the first
        // non-null intent is kept with chooser ?: and polling stops there.
        compose.waitUntil(10_000) { chooser = chooser ?: app.nextStartedActivity; chooser != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        // single() requires exactly one file in the export folder.
        val pdf = File(context.cacheDir, "strecken_exports").listFiles()!!.single()
        // The bytes come from ShadowPdfDocument.nativeWriteTo, which always starts with "%PDF".
        assertTrue(pdf.name.endsWith(".pdf") && pdf.readBytes().copyOf(4).decodeToString() == "%PDF")
    }
}

/** Robolectric has no PdfDocument (native only); this shadow writes a minimal PDF so the export path runs. */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    /**
     * Every document gets handle 1; the other methods ignore handles.
     */
    @Implementation fun nativeCreateDocument(): Long = 1
    @Implementation fun nativeFinishPage(doc: Long) {}
    /**
     * The chunk buffer and all page content are ignored. Only the fixed header and end-of-file
     * marker are written, which is enough for the check in the export test.
     */
    @Implementation fun nativeWriteTo(doc: Long, out: OutputStream, chunk: ByteArray) = out.write("%PDF-1.4\n%%EOF\n".toByteArray())
    @Implementation fun nativeClose(doc: Long) {}
    companion object {
        /**
         * Page size and margins are ignored; the page handle is always 1.
         */
        @JvmStatic @Implementation fun nativeStartPage(doc: Long, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int): Long = 1
    }
}
