/*
 * Passenger tally kept entirely in a snapshot map from category to count. There is one card per
 * CounterCategory entry plus a total card. Plus and minus write to the map, which recomposes the
 * affected card and the sum, and the top-bar action clears the map. This screen neither persists
 * nor sends the counts.
 */
package de.miradex.app.ui.screens.fahrgastzaehlung

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Card
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/** Fahrgastzählung: ein Zähler je Kategorie, die Summe und Zurücksetzen. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FahrgastzaehlungScreen(navController: NavController) {
    // A missing key means zero, so the map starts empty and clear() resets every counter at once.
    // It uses plain remember, so the counts are lost whenever this composition is discarded, e.g.
    // on rotation.
    val counts = remember { mutableStateMapOf<CounterCategory, Int>() }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Fahrgastzählung", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                },
                actions = {
                    IconButton(onClick = { counts.clear() }) {
                        // Resets all counters immediately, without confirmation.
                        Icon(Icons.Default.Refresh, contentDescription = "Zurücksetzen")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Card order follows the order of the enum entries.
            CounterCategory.entries.forEach { category ->
                val color = CounterCategory.brandColor(category)
                // count is read during composition, and the click lambdas below use this captured
                // value. It stays current because every write recomposes this card.
                val count = counts[category] ?: 0
                Card(modifier = Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(category.icon, contentDescription = null, tint = color, modifier = Modifier.size(32.dp))
                        Text(category.title, modifier = Modifier.weight(1f).padding(start = 12.dp), style = MaterialTheme.typography.titleMedium)
                        // Clamped at zero and disabled at zero: a count of 1 goes to 0, and then
                        // the button is greyed out.
                        OutlinedIconButton(onClick = { counts[category] = (count - 1).coerceAtLeast(0) }, enabled = count > 0) {
                            Icon(Icons.Default.Remove, contentDescription = "${category.title} minus")
                        }
                        // The fixed 56dp width keeps the buttons from shifting as the number grows
                        // from one to several digits.
                        Text("$count", modifier = Modifier.width(56.dp), textAlign = TextAlign.Center, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                        // There is no upper bound; 41 becomes 42.
                        FilledIconButton(onClick = { counts[category] = count + 1 }) {
                            Icon(Icons.Default.Add, contentDescription = "${category.title} plus")
                        }
                    }
                }
            }
            Card(modifier = Modifier.fillMaxWidth()) {
                // mergeDescendants makes accessibility services read the label and the total as
                // one element.
                Row(Modifier.padding(16.dp).semantics(mergeDescendants = true) {}, verticalAlignment = Alignment.CenterVertically) {
                    Text("Gesamt", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    // Sums only the stored values; untouched categories are absent and so add
                    // nothing.
                    Text("${counts.values.sum()}", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
