/*
 * Label for the invite submit button. It switches between a 20dp spinner and the Verknüpfen text
 * based on the shared loading flag.
 */
package de.miradex.app.ui.screens.company

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Inhalt des Verknüpfen-Buttons: ein Ladekreis, solange die Anfrage läuft. */
@Composable
internal fun SubmitButtonLabel(loading: MutableState<Boolean>) {
    // Reads loading.value during composition, so every write from the submit block recomposes the
    // label.
    if (loading.value) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
    else Text("Verknüpfen")
}
