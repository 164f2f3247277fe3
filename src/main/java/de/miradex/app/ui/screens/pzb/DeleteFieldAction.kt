/*
 * Removes the field from the shared template by matching its id and stores a filtered copy. Every
 * entry with that id is dropped, and the list stays the same if none matches.
 */
package de.miradex.app.ui.screens.pzb

import androidx.compose.runtime.MutableState
import de.miradex.app.data.model.PZBTemplate
import de.miradex.app.data.model.PZBTemplateField

/**
 * Löscht das Feld aus der Liste.
 */
internal class DeleteFieldAction(
    private val template: MutableState<PZBTemplate>,
    private val field: PZBTemplateField,
) : () -> Unit {
    override fun invoke() {
        template.value =
            template.value.copy(fields = template.value.fields.filter { it.id != field.id })
    }
}
