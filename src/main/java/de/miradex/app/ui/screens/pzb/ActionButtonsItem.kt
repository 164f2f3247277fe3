/*
 * Shows a full-width row of two equal-width outlined buttons that overwrite the shared template
 * state. One button swaps in the suggested template but keeps the current name, and the other
 * empties the field list. Each click stores a new copied PZBTemplate in the MutableState instead
 * of changing the old one in place, so readers of that state see the new value.
 */
package de.miradex.app.ui.screens.pzb

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ClearAll
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.miradex.app.data.model.PZBTemplate

/**
 * Vorlagen-Schnellaktionen.
 */
internal class ActionButtonsItem(private val template: MutableState<PZBTemplate>) {

    /**
     * This is an extension on LazyItemScope so that it can be called inside a lazy list item, but
     * the body never uses that scope.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Only the name is carried over, so a template named "A" gets the suggested fields and
            // every other property of PZBTemplate.suggested while staying "A".
            OutlinedButton(
                onClick = {
                    template.value =
                        PZBTemplate.suggested.copy(name = template.value.name)
                },
                modifier = Modifier.weight(1f)
            ) {
                Icon(Icons.Default.AutoAwesome, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                Text("Vorschlag verwenden", softWrap = true)
            }
            // The name and every other template property are kept, and only the fields list is
            // replaced by an empty one.
            OutlinedButton(
                onClick = {
                    template.value = template.value.copy(fields = emptyList())
                },
                modifier = Modifier.weight(1f)
            ) {
                Icon(Icons.Default.ClearAll, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                Text("Felder leeren", softWrap = true)
            }
        }
    }
}
