/*
 * Moves the field, found by id, one position later in the shared template's field list and stores
 * a reordered copy.
 */
package de.miradex.app.ui.screens.pzb

import androidx.compose.runtime.MutableState
import de.miradex.app.data.model.PZBTemplate
import de.miradex.app.data.model.PZBTemplateField

/**
 * Verschiebt das Feld eine Position nach unten in der Liste.
 */
internal class MoveFieldDownAction(
    private val template: MutableState<PZBTemplate>,
    private val field: PZBTemplateField,
) : () -> Unit {
    override fun invoke() {
        val idx = template.value.fields.indexOfFirst { it.id == field.id }
        // The move happens only if the field exists and is not the last one. With 3 fields, index
        // 1 moves to 2, while index 2 or a missing id (-1) changes nothing.
        if (idx >= 0 && idx < template.value.fields.size - 1) {
            val list = template.value.fields.toMutableList()
            val item = list.removeAt(idx)
            list.add(idx + 1, item)
            template.value = template.value.copy(fields = list)
        }
    }
}
