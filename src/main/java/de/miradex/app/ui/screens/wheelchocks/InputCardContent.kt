/*
 * Lays out the body of the gradient input card: a header row with a pill that shows the current
 * value, a slider from 2.5 to 20 whose moves are snapped to gradients from WheelChockTable, and
 * fixed end labels. One MutableState<Double> is shared: the slider reads and writes it, and
 * GradientValue receives it for display.
 */
package de.miradex.app.ui.screens.wheelchocks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
 * Content of the gradient input card: header with the selected value,
 * the gradient slider and the min/max labels below it.
 */
@Composable
internal fun ColumnScope.InputCardContent(gradient: MutableState<Double>) {
    // Modifier.weight(1f) makes the label take the spare width, so the pill sits at the row's end.
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "Gewählter Wert",
            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Medium),
            modifier = Modifier.weight(1f),
        )
        // RoundedCornerShape(50) rounds each corner by half the height, giving a pill.
        Surface(
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.15f),
            shape = RoundedCornerShape(50),
        ) {
            GradientValue(gradient)
        }
    }

    // Each drag event writes a table gradient, so the thumb jumps between table values;
    // remember(gradient) keeps one lambda while the same state object is passed.
    Slider(
        value = gradient.value.toFloat(),
        onValueChange = remember(gradient) {
            { raw: Float ->
                // Snap to the closest gradient of the table, 2.5 if the table is empty
                val target = raw.toDouble()
                // For example, gradients 2.5, 5.0 and 7.5 with raw 6.1 give distances 3.6, 1.1 and
                // 1.4, so 5.0 is chosen; on a tie the first listed entry wins.
                gradient.value = WheelChockTable.gradients.minByOrNull {
                    abs(it - target)
                } ?: 2.5
            }
        },
        valueRange = 2.5f..20f,
        colors = SliderDefaults.colors(
            thumbColor = MaterialTheme.colorScheme.primary,
            activeTrackColor = MaterialTheme.colorScheme.primary,
        ),
    )

    // These texts are fixed and match the slider's valueRange 2.5f..20f only by hand.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = "2,5 ‰",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = "20 ‰",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
