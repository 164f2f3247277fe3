/*
 * Shows a single-line, full-width text field bound to the template name. Each edit replaces the
 * shared state with a copy that holds the new text, and the field reads its text back from that
 * state.
 */
package de.miradex.app.ui.screens.pzb

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import de.miradex.app.data.model.PZBTemplate

/**
 * Text-Feld zum Eingeben des Namens.
 */
internal class NameFieldItem(private val template: MutableState<PZBTemplate>) {

    @Composable
    operator fun LazyItemScope.invoke() {
        // The shown text comes only from template.value, so typed input appears only after
        // onValueChange has stored the copy.
        OutlinedTextField(
            value = template.value.name,
            onValueChange = { template.value = template.value.copy(name = it) },
            label = { Text("Name") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
    }
}
