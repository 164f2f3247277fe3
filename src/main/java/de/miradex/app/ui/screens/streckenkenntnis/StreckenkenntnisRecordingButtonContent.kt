/*
 * Draws the inside of a recording toggle button as an icon, an 8 dp gap and a label. Both the icon
 * and the label are chosen from the shared recording flag. Because that flag is read during
 * composition, the button switches between pause and record whenever the state changes.
 */
package de.miradex.app.ui.screens.streckenkenntnis

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class StreckenkenntnisRecordingButtonContent(
    private val isRecording: MutableState<Boolean>
) {
    @Composable
    fun RowScope.Content() {
        // The icon has no content description because the text label beside it carries the
        // meaning.
        Icon(if (isRecording.value) Icons.Default.Pause else Icons.Default.FiberManualRecord, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(if (isRecording.value) "Pause" else "Aufnehmen", fontWeight = FontWeight.SemiBold)
    }
}
