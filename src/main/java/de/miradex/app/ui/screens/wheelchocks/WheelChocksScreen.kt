/*
 * Computes how many wheel chocks (Hemmschuhe) an axle count and a gradient need, using
 * WheelChockTable. The axle count is kept as free text, and the gradient is a MutableState handed
 * to InputCardContent. Each recomposition parses the text again and calls
 * WheelChockTable.calculate, so the result card follows every keystroke. A null result shows a
 * prompt that names the table's last axle count. Otherwise the card shows the requested values
 * next to the table entries chosen for them, plus the required count. GradientValue renders the
 * current gradient in per mille.
 */
package de.miradex.app.ui.screens.wheelchocks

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

/** Hemmschuh-Rechner: Achsanzahl und Neigung ergeben die Anzahl Hemmschuhe aus der Tabelle. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WheelChocksScreen(navController: NavController) {
    // Held as text rather than as a number, so empty or half-typed input such as "3," stays
    // editable.
    var axlesText by remember { mutableStateOf("") }
    // Starts at the table's first gradient. Plain remember keeps the choice across recompositions
    // but not across activity recreation.
    val gradient = remember { mutableStateOf(WheelChockTable.gradients.first()) }
    // Accepts a decimal comma: "2,5" becomes 2.5. Unparsable text such as "" or "abc" yields null,
    // and calculate is not called.
    val result = axlesText.replace(',', '.').toDoubleOrNull()?.let { WheelChockTable.calculate(it, gradient.value) }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Hemmschuhe", fontWeight = FontWeight.Bold) },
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
            // KeyboardType.Number only selects the keyboard; any text can still arrive, which is
            // why the parse above can fail.
            OutlinedTextField(
                value = axlesText,
                onValueChange = { axlesText = it },
                label = { Text("Anzahl Achsen") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
            )
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Neigung", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                    InputCardContent(gradient)
                }
            }
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (result == null) {
                        // The upper bound in the prompt is read from the last entry of axleCounts,
                        // so it follows the table.
                        Text("Bitte eine Achsanzahl bis ${WheelChockTable.axleCounts.last()} eingeben.")
                    } else {
                        // The requested count is a Double, formatted with 0 decimals, and appears
                        // beside the table row that calculate selected.
                        Text("Achsen: ${Format.number(result.requestedAxles, 0)} (Tabelle: ${result.selectedAxles})")
                        // Both gradients go through formattedPromille, so the typed value and the
                        // table value appear in the same format.
                        Text("Neigung: ${WheelChockTable.formattedPromille(result.requestedGradient)} ‰ (Tabelle: ${WheelChockTable.formattedPromille(result.selectedGradient)} ‰)")
                        Text("Erforderliche Hemmschuhe", style = MaterialTheme.typography.labelLarge)
                        Text("${result.requiredCount}", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/** Inhalt der Wert-Pille: die gewählte Neigung in ‰. */
@Composable
internal fun GradientValue(gradient: MutableState<Double>) {
    // Reading gradient.value here makes the text recompose whenever the selected gradient changes.
    Text(
        text = "${WheelChockTable.formattedPromille(gradient.value)} ‰",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
    )
}
