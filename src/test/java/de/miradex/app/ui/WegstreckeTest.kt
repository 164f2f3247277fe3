/*
 * Runs one long scenario on the distance-measurement screen in which each step relies on the state
 * left by the one before. Three GPS fixes go through ShadowLocationManager while a measurement
 * runs, and the shown distance and speeds are compared with values derived from the same Location
 * objects. A manual entry is added next, then the history deletes one measurement and clears the
 * rest. After each step, the saved result is checked in Repositories.wegstrecke.measurements.
 */
package de.miradex.app.ui

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import de.miradex.app.TestBase
import de.miradex.app.data.repository.Repositories
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A GPS measurement fed through ShadowLocationManager, a manual one, history with delete and clear. */
@RunWith(RobolectricTestRunner::class)
class WegstreckeTest : TestBase() {
    /**
     * For i = 0, 1, 2 this gives latitudes 0.001° apart northwards, speeds of 0, 10 and 20 m/s,
     * times of 1000, 3000 and 5000 ms, and elapsed-realtime values of 1, 3 and 5 s.
     */
    private fun fix(lat: Double, i: Int) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = 7.0; speed = 10f * i; time = 1000L + i * 2000L; elapsedRealtimeNanos = (1L + i * 2) * 1_000_000_000L
    }

    @Test fun `GPS and manual measurements are saved, deleted and cleared`() {
        // The permission is granted before start, so the measurement can receive fixes.
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        start(email = "test@miradex.de")
        waitForText("Strecke per GPS messen")
        compose.onNodeWithText("Strecke per GPS messen").performScrollTo().performClick()
        compose.onNodeWithText("Messung starten").performClick()
        waitForText("Messung stoppen")
        val lm = shadowOf(context.getSystemService(LocationManager::class.java))
        val fixes = listOf(fix(50.0, 0), fix(50.001, 1), fix(50.002, 2))
        // waitForIdle after each fix lets the app handle it before the next one is fed.
        fixes.forEach { lm.simulateLocation(it); compose.waitForIdle() }
        // The expected distance uses Location.distanceTo on the same fixes, about 111 m per 0.001°
        // step, so roughly 222 m in total. "%.0f m" formats it in the default locale.
        val meters = fixes[0].distanceTo(fixes[1]).toDouble() + fixes[1].distanceTo(fixes[2])
        compose.onNodeWithText("%.0f m".format(meters)).assertExists()
        // 20 m/s × 3.6 = 72.0 km/h. The last fix is also the fastest, so the current and maximum
        // speeds match. The decimal comma comes from the app's formatting.
        compose.onNodeWithText("Aktuell: 72,0 km/h · Max.: 72,0 km/h").assertExists()
        compose.onNodeWithText("Messung stoppen").performClick()
        compose.onNodeWithText("Bezeichnung").performTextInput("Köln - Deutz")
        compose.onNodeWithText("Speichern").performClick()
        // The saved distance must match the computed one to within 1 cm.
        assertEquals(meters, Repositories.wegstrecke.measurements.value.single().distanceMeters, 0.01)

        compose.onNodeWithText("Manuell").performClick()
        // 12,5 km in 10 min is stored as 12500 m and 600 s, and 12.5 km ÷ (10/60 h) = 75 km/h.
        compose.onNodeWithText("Strecke (km)").performTextInput("12,5")
        compose.onNodeWithText("Dauer (min)").performTextInput("10")
        compose.onNodeWithText("Bezeichnung").performTextInput("Handeingabe")
        compose.onNodeWithText("Speichern").performClick()
        // first() picks the manual entry, which is the newer of the two measurements.
        val manual = Repositories.wegstrecke.measurements.value.first()
        assertEquals(listOf("Handeingabe", 12500.0, 600L, 75.0), listOf(manual.label, manual.distanceMeters, manual.durationSeconds, manual.averageKmh))

        compose.onNodeWithContentDescription("Verlauf").performClick()
        waitForText("Handeingabe")
        // This takes the first clickable row of the history list. The wait below and the following
        // assert show that the click removes Handeingabe and keeps the GPS measurement.
        compose.onAllNodes(hasClickAction() and hasParent(hasScrollToIndexAction()))[0].performClick()
        compose.waitUntil { compose.onAllNodesWithText("Handeingabe").fetchSemanticsNodes().isEmpty() }
        assertEquals("Köln - Deutz", Repositories.wegstrecke.measurements.value.single().label)
        // "Alle löschen" must empty both the screen and the repository.
        compose.onNodeWithText("Alle löschen").performClick()
        waitForText("Noch keine Messungen gespeichert.")
        assertTrue(Repositories.wegstrecke.measurements.value.isEmpty())
    }
}
