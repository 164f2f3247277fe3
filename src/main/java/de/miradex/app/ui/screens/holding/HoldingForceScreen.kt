/*
 * Holding-force calculator. The typed train weight and three selections, held in MutableState
 * objects, feed HoldingForceTable.calculate on every recomposition. The result card then shows the
 * table weight, the gradient used and the force in kN. A remembered HoldingForceInputCardContent
 * draws the gradient mode, parking duration and fixed-gradient inputs, and it writes into the same
 * state objects the calculation reads, so any change recomputes the result. The helpers below
 * render a segmented choice row and the gradient label.
 */
package de.miradex.app.ui.screens.holding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import de.miradex.app.util.Format

/** Haltekraft-Rechner: Zuggewicht und Neigung ergeben die erforderliche Haltekraft aus der Tabelle. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HoldingForceScreen(navController: NavController) {
    // Kept as raw text rather than a number, so partial input such as "12," stays editable.
    var weightText by remember { mutableStateOf("") }
    val mode = remember { mutableStateOf(HoldingForceGradientMode.UP_TO_2_5) }
    val duration = remember { mutableStateOf(HoldingForceParkingDuration.UP_TO_24H) }
    // first() throws on an empty list, so HoldingForceTable.fixedGradients must hold at least one
    // value.
    val fixedGradient = remember { mutableStateOf(HoldingForceTable.fixedGradients.first()) }
    // Remembered once with the three state objects. Its Content writes into them, and because this
    // screen reads their .value, each change recomposes the screen and recalculates.
    val inputContent = remember { HoldingForceInputCardContent(mode, duration, fixedGradient) }
    // A decimal comma becomes a dot, e.g. "12,5" becomes 12.5. Text such as "abc", an empty field
    // or "1.234,5" (which becomes "1.234.5") parses to null, so no calculation runs. The result is
    // not remembered and is recomputed on every recomposition.
    val result = weightText.replace(',', '.').toDoubleOrNull()?.let {
        HoldingForceTable.calculate(it, mode.value, duration.value, fixedGradient.value)
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Haltekraft", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = weightText,
                onValueChange = { weightText = it },
                label = { Text("Zuggewicht (t)") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth(),
            )
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Content is resolved with inputContent as its receiver, which is why the call
                    // sits inside with(...).
                    with(inputContent) { Content() }
                }
            }
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // result is null for unparseable text and for any null return of calculate.
                    // The hint then names the last weight in HoldingForceTable.weights.
                    if (result == null) {
                        Text("Bitte ein Zuggewicht bis ${Format.intNumber(HoldingForceTable.weights.last())} t eingeben.")
                    } else {
                        // Shows both the typed weight and the table weight the calculation used,
                        // so the user can see which table row applied.
                        Text("Zuggewicht: ${Format.number(result.requestedWeight)} t (Tabelle: ${Format.intNumber(result.selectedWeight)} t)")
                        Text("Neigung: ${result.usedGradientLabel}")
                        Text("Erforderliche Haltekraft", style = MaterialTheme.typography.labelLarge)
                        Text("${Format.intNumber(result.requiredForceKN)} kN", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/** Segmentierte Auswahl aus Texten, z. B. Neigungsbereich oder Abstelldauer. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SegmentedChoice(labels: List<String>, selectedIndex: Int, onSelected: (Int) -> Unit) {
    // Selection works by index, and the caller maps indices to its own values; a selectedIndex
    // outside the label range leaves no segment selected. itemShape(index, labels.size) rounds
    // only the outer corners of the first and last segments.
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
        labels.forEachIndexed { index, label ->
            SegmentedButton(
                selected = index == selectedIndex,
                onClick = { onSelected(index) },
                shape = SegmentedButtonDefaults.itemShape(index, labels.size),
            ) { Text(label) }
        }
    }
}

/** Inhalt der Neigungs-Pille: der gewählte Tabellenwert in ‰. */
internal fun fixedGradientSurfaceContent(fixedGradient: MutableState<Double>): @Composable () -> Unit = {
    Text(
        text = "${HoldingForceTable.formattedPromille(fixedGradient.value)} ‰",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
    )
}
