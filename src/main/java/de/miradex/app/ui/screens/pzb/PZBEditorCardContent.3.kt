package de.miradex.app.ui.screens.pzb

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.miradex.app.util.Permissions
import kotlinx.coroutines.launch

/**
 * Card body for the location option. The caller owns both states and the launcher, so they outlive
 * recomposition of this card.
 */
@Composable
internal fun ColumnScope.PZBEditorCardContent(
    context: android.content.Context,
    scope: kotlinx.coroutines.CoroutineScope,
    permissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    locationToggle: androidx.compose.runtime.MutableState<Boolean>,
    locationState: androidx.compose.runtime.MutableState<LocationState>,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.LocationOn, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(8.dp))
            // Weight 1f takes the leftover width, pushing the switch to the row's end.
            Text("Aktuellen Standort anhängen", modifier = Modifier.weight(1f), fontWeight = FontWeight.Medium)
            Switch(
                checked = locationToggle.value,
                onCheckedChange = { checked ->
                    locationToggle.value = checked
                    if (checked) {
                        // Location is fetched here only if fine location is already granted.
                        // Otherwise the permission is only requested.
                        if (Permissions.hasFineLocation(context)) {
                            // Launched in the caller's scope because the fetch runs outside
                            // composition.
                            scope.launch { fetchLocation(context, locationState) }
                        } else {
                            permissionLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION)
                        }
                    } else {
                        // Switching off resets to Idle, dropping any shown result.
                        locationState.value = LocationState.Idle
                    }
                }
            )
        }
        // Reading the value here recomposes the status row on every state change.
        LocationStatusRow(locationState.value)
    }
}
