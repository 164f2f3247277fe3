package de.miradex.app.ui.screens.streckenkenntnis

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.miradex.app.ui.theme.InfoPurple
import de.miradex.app.ui.theme.SuccessGreen
import de.miradex.app.util.Format

/** Ergebnis einer Aufnahme: erkannte Einträge und unbekannte Abschnitte zum Speichern. */
@Composable
internal fun RecordingAnalysisCard(
    analysis: RecordingAnalysis,
    newItems: List<NewItemState>,
    markedIds: Set<String>,
    onMarkDriven: (MatchedItem) -> Unit,
    onChange: (NewItemState) -> Unit,
    onSave: (NewItemState) -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Auswertung · ${Format.distance(analysis.totalDistanceMeters)}", fontWeight = FontWeight.Bold)
            if (!analysis.hasAnything) Text("Keine Strecke erkannt", style = MaterialTheme.typography.bodySmall)
            analysis.matched.forEach { m ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(m.item.displayTitle, fontWeight = FontWeight.SemiBold)
                        Text(
                            "Erkannt: ${(m.coverage * 100).toInt()} % (${m.matchedStoredCount}/${m.storedCount} Wegpunkte)",
                            color = InfoPurple, style = MaterialTheme.typography.bodySmall
                        )
                    }
                    if (m.item.id in markedIds) Text("Befahren ✓", color = SuccessGreen)
                    else OutlinedButton(onClick = { onMarkDriven(m) }) { Text("als befahren markieren") }
                }
            }
            newItems.forEach { n ->
                HorizontalDivider()
                Text("Unbekannter Abschnitt · ${Format.distance(n.distanceM)} · ${n.waypointCount} Wegpunkte", style = MaterialTheme.typography.bodySmall)
                if (n.saved) {
                    Text("${n.name} gespeichert", color = SuccessGreen)
                } else {
                    OutlinedTextField(n.name, { onChange(n.copy(name = it)) }, label = { Text("Name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(n.startName, { onChange(n.copy(startName = it)) }, label = { Text("Von") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(n.endName, { onChange(n.copy(endName = it)) }, label = { Text("Nach") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedButton(onClick = { onSave(n) }, enabled = n.name.isNotBlank()) { Text("Als Strecke speichern") }
                }
            }
        }
    }
}
