/*
 * Shows a recording status header as a Compose block: a gradient band, a status label, the
 * distance in large type, and a line with the waypoint count and elapsed time. The class holds
 * four MutableState references passed in by the caller and only reads their values inside invoke.
 * Because of those reads, Compose redraws the block whenever any of the states changes, and this
 * code never writes to them.
 */
package de.miradex.app.ui.screens.streckenkenntnis

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.miradex.app.data.model.StreckenkenntnisWaypoint
import de.miradex.app.util.Format
import de.miradex.app.util.formatDuration

internal class RecordingSheetContent(
    private val isRecording: MutableState<Boolean>,
    private val distance: MutableState<Double>,
    private val waypoints: MutableState<List<StreckenkenntnisWaypoint>>,
    private val elapsedSeconds: MutableState<Long>
) {
    /**
     * Declaring invoke as an operator lets a caller draw an instance with call syntax, such as
     * content(), from any composable scope.
     */
    @Composable
    operator fun invoke() {
        // The gradient runs from the theme colour at full opacity to the same colour at 0.8 alpha.
        // It uses the error colour while recording and the primary colour otherwise, so the band's
        // colour flips together with the label below.
        Box(
            Modifier
                .fillMaxWidth()
                .background(
                    Brush.linearGradient(
                        listOf(
                            if (isRecording.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                            (if (isRecording.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
                                .copy(alpha = 0.8f)
                        )
                    )
                )
                .padding(20.dp)
        ) {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The white 10 dp dot and its 8 dp gap appear only while recording. The idle
                    // branch shows a single, slightly faded label.
                    if (isRecording.value) {
                        Box(
                            Modifier
                                .size(10.dp)
                                .clip(CircleShape)
                                .background(Color.White)
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "Aufnahme läuft",
                            color = Color.White,
                            style = MaterialTheme.typography.labelLarge
                        )
                    } else {
                        Text(
                            "Bereit",
                            color = Color.White.copy(alpha = 0.85f),
                            style = MaterialTheme.typography.labelLarge
                        )
                    }
                }
                Text(
                    Format.distance(distance.value),
                    color = Color.White,
                    fontSize = 48.sp,
                    fontWeight = FontWeight.Bold
                )
                // The count is the plain size of the waypoint list, so duplicate entries are
                // counted each time they appear.
                Text(
                    "${waypoints.value.size} Wegpunkte · ${formatDuration(elapsedSeconds.value)}",
                    color = Color.White.copy(alpha = 0.9f),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
