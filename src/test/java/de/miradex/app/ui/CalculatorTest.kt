/*
 * Exercises the holding-force, wheel-chock and passenger-count screens through MainActivity. It
 * also calls HoldingForceTable, WheelChockTable and formatDuration directly. The UI tests log in,
 * open a screen by its menu subtitle, type into fields and move the slider. Each then asserts the
 * texts the screen shows. The table cases pin the lookup rule: weight, axles and gradient round up
 * to the next table entry, and values outside the table give null.
 */
package de.miradex.app.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import de.miradex.app.TestBase
import de.miradex.app.ui.screens.holding.HoldingForceGradientMode.ABOVE_2_5
import de.miradex.app.ui.screens.holding.HoldingForceGradientMode.UP_TO_2_5
import de.miradex.app.ui.screens.holding.HoldingForceParkingDuration.ABOVE_24H
import de.miradex.app.ui.screens.holding.HoldingForceTable
import de.miradex.app.ui.screens.wheelchocks.WheelChockTable
import de.miradex.app.util.formatDuration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Haltekraft, Hemmschuhe, Fahrgastzählung through MainActivity, plus the table rules. */
@RunWith(RobolectricTestRunner::class)
class CalculatorTest : TestBase() {
    /**
     * Scrolls to the menu entry before clicking and waits for idle, so the screen is composed
     * before the first input.
     */
    private fun open(menuSubtitle: String) {
        start(email = "test@miradex.de")
        waitForText(menuSubtitle)
        compose.onNodeWithText(menuSubtitle).performScrollTo().performClick()
        compose.waitForIdle()
    }

    /**
     * Finds the only node offering SetProgress, the slider, and sets its value. onNode fails if
     * there are none or several.
     */
    private fun slideTo(value: Float) = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        .performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    @Test fun `weight and gradient give the table force, a weight above the table the hint`() {
        open("Festhaltekraft berechnen")
        compose.onNodeWithText("Zuggewicht (t)").performTextInput("450")
        // 450 t rounds up to the 600 t row. No gradient has been chosen yet.
        compose.onNodeWithText("15 kN").assertExists() // 600 t row, bis 2,5 ‰, ≤ 24 h
        compose.onNodeWithText("Über 2,5 ‰").performClick()
        slideTo(9.2f) // snaps to 10 ‰
        compose.onNodeWithText("10 ‰").assertExists()
        // The entered weight stays visible next to the table row actually used.
        compose.onNodeWithText("Zuggewicht: 450,0 t (Tabelle: 600 t)").assertExists()
        compose.onNodeWithText("83 kN").assertExists()
        // 6500 t is above the table's 6000 t maximum, so a hint replaces the result.
        compose.onNodeWithText("Zuggewicht (t)").performTextReplacement("6500")
        compose.onNodeWithText("Bitte ein Zuggewicht bis 6.000 t eingeben.").assertExists()
    }

    @Test fun `axles and gradient give the chock count`() {
        open("Benötigte Hemmschuhe berechnen")
        compose.onNodeWithText("Anzahl Achsen").performTextInput("13")
        // 10.2 is shown as 10 ‰ in the next check.
        slideTo(10.2f)
        // 13 axles round up to the 16-axle row.
        compose.onNodeWithText("Achsen: 13 (Tabelle: 16)").assertExists()
        compose.onNodeWithText("Neigung: 10 ‰ (Tabelle: 10 ‰)").assertExists()
        compose.onNodeWithText("3").assertExists()
        // 251 lies above the 250-axle limit.
        compose.onNodeWithText("Anzahl Achsen").performTextReplacement("251")
        compose.onNodeWithText("Bitte eine Achsanzahl bis 250 eingeben.").assertExists()
    }

    @Test fun `counters never go below zero, total and reset`() {
        open("Fahrgäste zählen")
        // Three persons plus one bicycle, minus one person, gives 2 + 1 = 3 in the total.
        repeat(3) { compose.onNodeWithContentDescription("Personen plus").performClick() }
        compose.onNodeWithContentDescription("Fahrräder plus").performClick()
        compose.onNodeWithContentDescription("Personen minus").performClick()
        // The wheelchair counter is still 0, so its minus button is disabled rather than going
        // negative.
        compose.onNodeWithContentDescription("Rollstuhl minus").assertIsNotEnabled()
        // Both texts belong to one merged node, so the total row is matched as a whole.
        compose.onNode(hasText("Gesamt") and hasText("3")).assertExists()
        compose.onNodeWithContentDescription("Zurücksetzen").performClick()
        compose.onNode(hasText("Gesamt") and hasText("0")).assertExists()
    }

    @Test fun `tables round up to the next entry and refuse what lies outside`() {
        // The result is nullable, and !! makes a null fail the test.
        val r = HoldingForceTable.calculate(450.0, ABOVE_2_5, ABOVE_24H, 8.0)!!
        assertEquals(listOf(600, 83), listOf(r.selectedWeight, r.requiredForceKN)) // 8 ‰ uses the 10 ‰ column
        // In the up-to-2,5 ‰ mode no gradient is passed. 600 t parked over 24 h needs 30 kN.
        assertEquals(30, HoldingForceTable.calculate(600.0, UP_TO_2_5, ABOVE_24H, null)!!.requiredForceKN)
        // In the above-2,5 ‰ mode a gradient of exactly 2,5 is refused.
        assertNull(HoldingForceTable.calculate(600.0, ABOVE_2_5, ABOVE_24H, 2.5))
        // Just above the 6000 t maximum gives null.
        assertNull(HoldingForceTable.calculate(6000.1, UP_TO_2_5, ABOVE_24H, null))
        // 13 axles round up to 16 and 4,2 ‰ to 4,5 ‰, which needs 2 chocks.
        assertEquals(2, WheelChockTable.calculate(13.0, 4.2)!!.requiredCount) // 16 axles, 4,5 ‰
        // Zero axles, and a gradient of 20,5 ‰ beyond the table, both give null.
        assertNull(WheelChockTable.calculate(0.0, 4.0))
        assertNull(WheelChockTable.calculate(10.0, 20.5))
        // Under an hour the format is m:ss, from an hour on h:mm:ss. 3607 s is 1 h, 0 min and 7 s.
        assertEquals(listOf("0:59", "2:05", "1:00:07"), listOf(59L, 125L, 3607L).map { formatDuration(it) })
    }
}
