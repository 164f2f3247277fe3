package de.miradex.app.ui.screens.pzb

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ListAlt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.miradex.app.data.model.PZBFieldValue
import de.miradex.app.data.model.PZBForcedBrakingEntry

@Composable
internal fun PZBEditorCardContent(
    visibleValues: List<PZBFieldValue>,
    entryState: MutableState<PZBForcedBrakingEntry>,
    showValidationState: MutableState<Boolean>,
) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionHeader("Angaben", Icons.Default.ListAlt)
        // The hint appears only if at least one visible field is required, and an empty list shows
        // none.
        if (visibleValues.any { it.required }) {
            Text(
                "Mit * markierte Felder sind Pflicht.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Each edit writes a new entry built with copy rather than mutating it, so the state
        // change is observed. It maps over all of the entry's values, not just visibleValues, so
        // hidden fields keep their values, and every value with the edited id is replaced.
        visibleValues.forEach { fieldValue ->
            DynamicFieldInput(
                fieldValue = fieldValue,
                showValidation = showValidationState.value,
                onValueChange = { value ->
                    entryState.value = entryState.value.copy(
                        values = entryState.value.values.map { current ->
                            if (current.id == fieldValue.id) current.copy(value = value) else current
                        }
                    )
                },
            )
        }
    }
}
