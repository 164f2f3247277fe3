/*
 * Moves the field, found by id, one position earlier in the shared template's field list and
 * stores a reordered copy.
 */
package de.miradex.app.ui.screens.pzb

import androidx.compose.runtime.MutableState
import de.miradex.app.data.model.PZBTemplate
import de.miradex.app.data.model.PZBTemplateField

/**
 * Verschiebt das Feld eine Position nach oben in der Liste.
 */
internal class MoveFieldUpAction(
    private val template: MutableState<PZBTemplate>,
    private val field: PZBTemplateField,
) : () -> Unit {
    override fun invoke() {
        val idx = template.value.fields.indexOfFirst { it.id == field.id }
        // indexOfFirst returns -1 for a missing id and 0 for the first field, and both cases are
        // skipped. For example, index 2 moves to index 1.
        if (idx > 0) {
            val list = template.value.fields.toMutableList()
            val item = list.removeAt(idx)
            list.add(idx - 1, item)
            template.value = template.value.copy(fields = list)
        }
    }
}
