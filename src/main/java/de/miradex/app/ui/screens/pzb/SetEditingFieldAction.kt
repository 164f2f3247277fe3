/*
 * When invoked, stores the given field in the shared editingField state and replaces any field
 * held before. This action never resets that state to null.
 */
package de.miradex.app.ui.screens.pzb

import androidx.compose.runtime.MutableState
import de.miradex.app.data.model.PZBTemplateField

/**
 * Setzt das editingField auf das übergebene Feld.
 */
internal class SetEditingFieldAction(
    private val field: PZBTemplateField,
    private val editingField: MutableState<PZBTemplateField?>,
) : () -> Unit {
    override fun invoke() { editingField.value = field }
}
