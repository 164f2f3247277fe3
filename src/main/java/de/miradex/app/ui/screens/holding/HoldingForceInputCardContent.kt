/*
 * Body of the holding-force input card, editing three MutableState objects owned by the caller:
 * the gradient mode, the parking duration and the fixed gradient. The mode selector writes mode,
 * and reading mode.value chooses the branch below, so the duration selector appears only for
 * UP_TO_2_5 and the gradient slider appears otherwise. Because the state lives outside this class,
 * a hidden branch keeps its last value when the mode switches back.
 */
package de.miradex.app.ui.screens.holding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import kotlin.math.abs

/**
 * Content of the holding-force input card.
 *
 * Renders the gradient mode selector, then either the parking-duration
 * selector (for [HoldingForceGradientMode.UP_TO_2_5]) or the fixed-gradient slider.
 */
internal class HoldingForceInputCardContent(
    private val mode: MutableState<HoldingForceGradientMode>,
    private val duration: MutableState<HoldingForceParkingDuration>,
    private val fixedGradient: MutableState<Double>,
) {

    /**
     * Renders the inline content for the holding-force section inside a [ColumnScope].
     *
     * @receiver ColumnScope Layout context of the input card.
     */
    @Composable
    fun ColumnScope.Content() {
        // Labels and indices both come from HoldingForceGradientMode.entries, so a selected index
        // maps straight back to the same constant. remember is keyed on the state object, which
        // keeps one callback across recompositions.
        SegmentedChoice(
            labels = HoldingForceGradientMode.entries.map { it.title },
            selectedIndex = HoldingForceGradientMode.entries.indexOf(mode.value),
            onSelected = remember(mode) {
                { index: Int -> mode.value = HoldingForceGradientMode.entries[index] }
            },
        )

        if (mode.value == HoldingForceGradientMode.UP_TO_2_5) {
            Text(
                text = "Abstelldauer",
                style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Medium),
            )
            // Follows the mode selector's pattern over HoldingForceParkingDuration.entries,
            // writing the chosen constant into duration.
            SegmentedChoice(
                labels = HoldingForceParkingDuration.entries.map { it.title },
                selectedIndex = HoldingForceParkingDuration.entries.indexOf(duration.value),
                onSelected = remember(duration) {
                    { index: Int -> duration.value = HoldingForceParkingDuration.entries[index] }
                },
            )
        } else {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the label all leftover row width, which pushes the value
                    // badge to the row's end.
                    Text(
                        text = "Neigung",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Medium),
                    )
                    // The badge is a pill with 50 percent rounded corners, tinted with the primary
                    // color at 15 percent alpha. Its content is built by
                    // fixedGradientSurfaceContent from the same gradient state.
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.15f),
                        content = fixedGradientSurfaceContent(fixedGradient),
                    )
                }
                // Snaps the slider value to the nearest tabulated gradient, 3.0 if none exist.
                val onFixedGradientChanged = remember(fixedGradient) {
                    { raw: Float ->
                        val doubleValue = raw.toDouble()
                        // For example, with tabulated gradients 5.0 and 8.0, a raw value of 7.4
                        // gives distances 2.4 and 0.6, so 8.0 is stored. On a tie, minByOrNull
                        // keeps the first entry.
                        fixedGradient.value = HoldingForceTable.fixedGradients.minByOrNull { gradient ->
                            abs(gradient - doubleValue)
                        } ?: 3.0
                    }
                }
                // Every drag passes through the snapping callback, so the thumb jumps between
                // tabulated gradients within the 3 to 40 track.
                Slider(
                    value = fixedGradient.value.toFloat(),
                    onValueChange = onFixedGradientChanged,
                    valueRange = 3f..40f,
                    colors = SliderDefaults.colors(
                        thumbColor = MaterialTheme.colorScheme.primary,
                        activeTrackColor = MaterialTheme.colorScheme.primary,
                    ),
                )
            }
        }
    }
}
