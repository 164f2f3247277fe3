/*
 * When invoked, stores the given field in pickingIconFor and replaces any earlier one. The
 * template state is not touched here.
 */
package de.miradex.app.ui.screens.pzb

import androidx.compose.runtime.MutableState
import de.miradex.app.data.model.PZBTemplateField

/**
 * Öffnet die Symbolauswahl für das übergebene Feld.
 */
internal class SetPickingIconAction(
    private val field: PZBTemplateField,
    private val pickingIconFor: MutableState<PZBTemplateField?>,
) : () -> Unit {
    override fun invoke() { pickingIconFor.value = field }
}
