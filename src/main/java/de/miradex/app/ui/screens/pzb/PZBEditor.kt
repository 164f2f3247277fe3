/*
 * Shows a bottom-sheet editor for one PZB forced-braking entry. It seeds new, empty entries from
 * the effective template, edits the route fields and all remaining template fields, optionally
 * records a location for new entries, and attaches picked files. The entry lives in one Compose
 * state holder. Every edit replaces it with a modified copy from the model or repository helpers.
 * Both Save and Send first pass the entry through prepareForSave and then validate, and only a
 * valid result reaches onSave or submitEntry.
 */
package de.miradex.app.ui.screens.pzb

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts

import de.miradex.app.data.model.PZBFieldKind
import de.miradex.app.data.model.PZBFieldValue
import de.miradex.app.data.model.PZBForcedBrakingEntry
import de.miradex.app.data.model.PZBFuehrerstandStyle
import de.miradex.app.data.repository.Repositories
import de.miradex.app.ui.theme.ErrorRed
import de.miradex.app.ui.theme.SuccessGreen
import de.miradex.app.ui.theme.WarningOrange
import de.miradex.app.util.LocationCapture

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PZBEditor(
    initial: PZBForcedBrakingEntry,
    isNew: Boolean,
    onDismiss: () -> Unit,
    onSave: (PZBForcedBrakingEntry) -> Unit,
    onDelete: (() -> Unit)? = null,
) {
    // The context is used for the content resolver, for permission checks and for location
    // capture. The scope runs capture and submission outside composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The template is read once, when the entry state is first created for an id, and again on
    // every recomposition for the company banner. A later template change does not re-seed an
    // entry that already exists.
    val template by Repositories.pzb.effectiveTemplate.collectAsState()
    // A non-null company is the only condition for showing the Send button.
    val company by Repositories.company.company.collectAsState()

    // State management
    val entryState = remember(initial.id) {
        // The state is keyed on initial.id, so opening the sheet for a different entry rebuilds
        // it, while recompositions for the same id keep the user's edits.
        mutableStateOf(
            if (initial.values.isEmpty() && isNew) {
                // Seeding happens only for a new entry with no values. Each template field becomes
                // one PZBFieldValue that copies its id, kind, label, icon, style, input type, key,
                // options and required flag, without passing a value. An existing entry keeps its
                // stored values even if the template has changed since.
                initial.copy(
                    values = template.fields.map { field ->
                        PZBFieldValue(
                            templateFieldId = field.id,
                            kind = field.kind,
                            label = field.effectiveLabel,
                            iconName = field.iconName,
                            fuehrerstandStyle = field.fuehrerstandStyle,
                            inputType = field.inputType,
                            schluessel = field.schluessel,
                            options = field.options,
                            required = field.required,
                        )
                    }
                )
            } else initial
        )
    }
    // The holder itself, not a snapshot, is handed to PZBCardContent for the event card, while the
    // rest of the editor reads and writes through this delegate.
    var entry by entryState
    // Stays false until a Save or Send attempt fails validation. Until then, required fields are
    // not marked as missing.
    var showValidation by remember { mutableStateOf(false) }
    // For existing entries this only mirrors whether coordinates were stored, because the location
    // card is shown only for new entries.
    var locationToggle by remember { mutableStateOf(initial.hasLocation) }
    // Creating the Captured state uses the non-null assertion on both coordinates, so hasLocation
    // must imply that latitude and longitude are both set. The raw holder is passed to
    // captureLocation so that the coroutine can update the state after this composable's lambdas
    // have returned.
    val locationHolder = remember {
        mutableStateOf<LocationState>(
            if (initial.hasLocation) LocationState.Captured(initial.latitude!!, initial.longitude!!)
            else LocationState.Idle
        )
    }
    // The states handled here and in LocationStatusRow are Idle, Requesting, Captured, Denied and
    // Failed.
    var locationState by locationHolder

    // Location permission launcher
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) scope.launch { captureLocation(context, locationHolder) }
        else {
            // When permission is refused, the switch also flips back off. prepareForSave then sees
            // the toggle off and clears the coordinates of a new entry.
            locationState = LocationState.Denied
            locationToggle = false
        }
    }

    // Document picker for attachments
    val pickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri != null) {
            // Take a persistable permission so the URI is usable later.
            context.contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            // Providers may not report a type, so the generic binary type is used as a fallback,
            // which maps to the "scan" kind below.
            val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
            // Reads only the display-name column of the first row. If there is no cursor, no row
            // or a null name, the fallback name is used.
            val name = context.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
                ?: "Anhang"
            // PDF is checked before images, so "application/pdf" gives "pdf", "image/jpeg" gives
            // "photo", and the octet-stream fallback gives "scan".
            val kind = when {
                mime.contains("pdf") -> "pdf"
                mime.startsWith("image/") -> "photo"
                else -> "scan"
            }
            // addAttachment returns an updated entry. Assigning it to the state makes the
            // attachment list recompose with the new file.
            entry = Repositories.pzb.addAttachment(entry, uri, kind, mime, name)
        }
    }

    // While true, both the Save and Send buttons are disabled and Send shows a spinner.
    var sending by remember { mutableStateOf(false) }
    // Holds the latest message for the banner: a validation error list or the outcome of a
    // submission. It is never cleared in this code, so a message stays until it is replaced.
    var result by remember { mutableStateOf<String?>(null) }

    // Dismissing the sheet calls onDismiss without saving, so unsaved edits in the entry state are
    // dropped by the caller.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = MaterialTheme.colorScheme.background,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = if (isNew) "Neue Zwangsbremsung" else "Zwangsbremsung bearbeiten",
                style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
            )

            // Read-only company-template banner
            if (template.isCompany) {
                // Shown only when the effective template is marked as a company template.
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.primaryContainer,
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.padding(12.dp),
                    ) {
                        Icon(Icons.Default.Badge, null, tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(8.dp))
                        Text("Firmen-Vorlage (zentral verwaltet)", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            // Ereignis: Datum und Uhrzeit der Zwangsbremsung
            Card(
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            ) { PZBCardContent(entryState) }

            // Header fields
            Card(
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            ) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SectionHeader("Strecke", icon = Icons.Default.Edit)
                    // The two route fields are addressed by kind rather than by value id. valueFor
                    // may yield null, for example when the template has no field of that kind, and
                    // orEmpty turns that into an empty text.
                    OutlinedTextField(
                        value = entry.valueFor(PZBFieldKind.STRECKENNUMMER).orEmpty(),
                        onValueChange = { entry = entry.withKindValue(PZBFieldKind.STRECKENNUMMER, it) },
                        label = { Text("Strecke") },
                        placeholder = { Text("z.B. HBF SO03") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = entry.valueFor(PZBFieldKind.STRECKENKILOMETER).orEmpty(),
                        onValueChange = { entry = entry.withKindValue(PZBFieldKind.STRECKENKILOMETER, it) },
                        label = { Text("Streckenkilometer") },
                        placeholder = { Text("km") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                }
            }

            // Fields not handled by the event card (nor by the Strecke card above)
            val visibleValues = entry.values.filter { !it.isHandledByEventCard && it.kindEnum != PZBFieldKind.STRECKENNUMMER && it.kindEnum != PZBFieldKind.STRECKENKILOMETER }
            // This card shows only values that are neither handled by the event card nor the two
            // route kinds above, so no field is rendered twice.
            if (visibleValues.isNotEmpty()) {
                Card(
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                ) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        SectionHeader("PZB Felder", icon = Icons.Default.Settings)
                        // The mandatory-field hint appears only if at least one visible value is
                        // required.
                        if (visibleValues.any { it.required }) {
                            Text("Mit * markierte Felder sind Pflicht.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                        // Each change writes through setValue with both the value id and the
                        // template field id, which yields a new entry copy.
                        visibleValues.forEach { value ->
                            DynamicFieldInput(
                                value = value,
                                showValidation = showValidation,
                                onChange = { entry = entry.setValue(value.id, value.templateFieldId, it) },
                            )
                            // A divider follows every field, including the last one.
                            Divider()
                        }
                    }
                }
            } else if (entry.values.isEmpty()) {
                // The empty-template hint appears only when the entry has no values at all. If
                // values exist but all are handled elsewhere, neither the card nor the hint is
                // shown.
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    Text(
                        "Vorlage ist leer. Bitte Felder in den Einstellungen hinzufügen.",
                        modifier = Modifier.padding(12.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // Location toggle (only at creation)
            if (isNew) {
                // The location card exists only while creating an entry. prepareForSave likewise
                // ignores the toggle for existing entries, so their stored coordinates stay
                // unchanged.
                Card(
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                ) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        SectionHeader("Standort", icon = Icons.Default.LocationOn)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Switch(
                                checked = locationToggle,
                                onCheckedChange = {
                                    locationToggle = it
                                    if (it) {
                                        // With fine-location permission already granted, capture
                                        // starts at once. Otherwise the state shows Requesting and
                                        // the permission callback above continues the flow.
                                        if (LocationCapture.hasPermission(context)) {
                                            scope.launch { captureLocation(context, locationHolder) }
                                        } else {
                                            locationState = LocationState.Requesting
                                            permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                                        }
                                    } else {
                                        // Turning the switch off only resets the display. The
                                        // coordinates are actually cleared later in
                                        // prepareForSave.
                                        locationState = LocationState.Idle
                                    }
                                },
                            )
                            Spacer(Modifier.width(8.dp))
                            Text("Standort beim Senden erfassen")
                        }
                        // Renders the current location state under the switch. For Idle, nothing
                        // is shown.
                        LocationStatusRow(locationState)
                    }
                }
            }

            // Attachments (PDF / Foto)
            Card(
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            ) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SectionHeader("Unterlagen (PDF / Foto)", icon = Icons.Default.AttachFile)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Both buttons feed the same picker callback. The first accepts PDFs and
                        // images, the second only images, and the stored kind is decided from the
                        // returned MIME type, not from the button used.
                        OutlinedCard(
                            onClick = { pickerLauncher.launch(arrayOf("application/pdf", "image/*")) },
                            modifier = Modifier.weight(1f),
                        ) {
                            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Default.Description, null)
                                Spacer(Modifier.width(8.dp))
                                Text("Datei / PDF")
                            }
                        }
                        OutlinedCard(
                            onClick = { pickerLauncher.launch(arrayOf("image/*")) },
                            modifier = Modifier.weight(1f),
                        ) {
                            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Default.PhotoCamera, null)
                                Spacer(Modifier.width(8.dp))
                                Text("Foto")
                            }
                        }
                    }
                    // Loaded directly in composition, so it runs again whenever this part
                    // recomposes. Each element pairs an attachment record with a file, whose name
                    // is shown.
                    val attachments = Repositories.pzb.loadAttachments(entry)
                    if (attachments.isEmpty()) {
                        Text("Keine Unterlagen / Anhänge.", style = MaterialTheme.typography.bodySmall)
                    } else {
                        // Both "photo" and "scan" use the camera icon. Any other kind falls back
                        // to the generic attachment icon.
                        attachments.forEach { (att, file) ->
                            val icon = when (att.kind) {
                                "pdf" -> Icons.Default.Description
                                "photo", "scan" -> Icons.Default.PhotoCamera
                                else -> Icons.Default.AttachFile
                            }
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(icon, null, modifier = Modifier.size(16.dp))
                                Spacer(Modifier.width(6.dp))
                                Text(file.name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }

            // Submitted / transmitted
            if (entry.isSubmitted) {
                // The green banner appears only for entries marked as submitted. Submission time,
                // coordinates and server reference are each shown only when present.
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = SuccessGreen.copy(alpha = 0.15f),
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text("✓ Bericht übertragen", color = SuccessGreen, fontWeight = FontWeight.SemiBold)
                        entry.submittedAtMillis?.let {
                            Spacer(Modifier.height(4.dp))
                            // Uses the device locale and time zone, so the same timestamp can read
                            // differently on other devices.
                            Text("Datum: ${SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(it))}", style = MaterialTheme.typography.bodySmall)
                        }
                        entry.latitude?.let { lat ->
                            entry.longitude?.let { lon ->
                                Spacer(Modifier.height(2.dp))
                                // This formatting uses the default locale, so the decimal
                                // separator can differ from LocationStatusRow, which uses
                                // Locale.US.
                                Text("Standort: %.5f, %.5f".format(lat, lon), style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        entry.serverReportId?.let {
                            Spacer(Modifier.height(2.dp))
                            Text("Referenz: $it", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }

            // Result banner (transient feedback)
            result?.let { msg ->
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.primaryContainer,
                ) {
                    Text(msg, modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.bodySmall)
                }
            }

            // Actions
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The prepared copy, not the live state, is validated and saved. Date and time
                // values and coordinates are therefore settled at the moment of saving.
                Button(
                    onClick = {
                        val toSave = prepareForSave(entry, locationToggle, locationState, isNew)
                        val errors = validate(toSave)
                        if (errors != null) {
                            // Turning validation on makes every required blank field show
                            // "Pflichtfeld", and the banner lists the missing labels.
                            showValidation = true
                            result = errors
                            return@Button
                        }
                        onSave(toSave)
                    },
                    enabled = !sending,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                ) {
                    Icon(Icons.Default.Check, null)
                    Spacer(Modifier.width(8.dp))
                    Text("Speichern", fontWeight = FontWeight.SemiBold)
                }

                // Sending requires a company. Without one, only local saving is possible.
                if (company != null) {
                    OutlinedButton(
                        onClick = {
                            val toSend = prepareForSave(entry, locationToggle, locationState, isNew)
                            val errors = validate(toSend)
                            if (errors != null) {
                                showValidation = true
                                result = errors
                                return@OutlinedButton
                            }
                            scope.launch {
                                // The two lambdas route submission progress and messages back into
                                // this composable's state. On success the entry returned by the
                                // repository, not toSend, is passed to onSave.
                                submitEntry(toSend, { result = it }, { sending = it }) { saved -> onSave(saved) }
                            }
                        },
                        enabled = !sending,
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                    ) {
                        if (sending) {
                            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                        }
                        Icon(Icons.Default.Send, null)
                        Spacer(Modifier.width(8.dp))
                        Text("Senden (an Firma)")
                    }
                }

                // Delete is offered only when the caller passes a handler. It is invoked directly,
                // without validation or confirmation here.
                if (onDelete != null) {
                    TextButton(
                        onClick = onDelete,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                    ) {
                        Icon(Icons.Default.Delete, null)
                        Spacer(Modifier.width(8.dp))
                        Text("Löschen")
                    }
                }
            }
        }
    }
}

/**
 * Draws a small primary-tinted icon followed by a semibold title, used as the heading of each card
 * in the editor.
 */
@Composable
internal fun SectionHeader(title: String, icon: ImageVector) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(6.dp))
        Text(title, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold))
    }
}

/**
 * Appends a red asterisk to the label when the field is required. Otherwise it shows the plain
 * label.
 */
@Composable
private fun RequiredFieldLabel(label: String, required: Boolean) {
    if (!required) {
        Text(label)
    } else {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label)
            Text(" *", color = ErrorRed, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Picks one input widget per field in a fixed order. The FUEHRERSTAND kind always gets a two-way
 * segmented choice. Otherwise, non-empty options give a dropdown, then the checkbox input type,
 * then the textarea type or the BEMERKUNG and URSACHE kinds give a multi-line field, and anything
 * else gets a single-line field. The editor stays in control because every change goes out through
 * onChange as a string.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DynamicFieldInput(
    value: PZBFieldValue,
    showValidation: Boolean,
    onChange: (String) -> Unit,
) {
    // A field counts as missing only after a failed save attempt, so a required blank field starts
    // unmarked. A value of only spaces also counts as blank.
    val missing = showValidation && value.required && value.value.isBlank()
    val label = value.effectiveLabel

    Row(verticalAlignment = Alignment.Top) {
        Box(
            modifier = Modifier
                .padding(top = 6.dp)
                .size(32.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(PZBIconCatalog.icon(value.effectiveIcon), null, modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary)
        }
        Spacer(Modifier.width(12.dp))

        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            val kind = value.kindEnum
            when (kind) {
                PZBFieldKind.FUEHRERSTAND -> {
                    // The style provides the two segment labels. The stored value is the chosen
                    // label text itself.
                    val style = PZBFuehrerstandStyle.from(value.fuehrerstandStyle)
                    val (left, right) = style.labels()
                    RequiredFieldLabel(label, value.required)
                    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                        // Tapping the segment that is already selected stores an empty value. For
                        // a required field, that makes it missing again.
                        SegmentedButton(
                            selected = value.value == left,
                            onClick = { onChange(if (value.value == left) "" else left) },
                            shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
                            label = { Text(left, maxLines = 1) },
                        )
                        SegmentedButton(
                            selected = value.value == right,
                            onClick = { onChange(if (value.value == right) "" else right) },
                            shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
                            label = { Text(right, maxLines = 1) },
                        )
                    }
                    if (missing) Text("Pflichtfeld", color = ErrorRed, style = MaterialTheme.typography.bodySmall)
                }
                else -> {
                    val options = value.options
                    if (!options.isNullOrEmpty()) {
                        // Keyed on the value id, so each dropdown keeps its own open state across
                        // recompositions.
                        var expanded by remember(value.id) { mutableStateOf(false) }
                        ExposedDropdownMenuBox(
                            expanded = expanded,
                            onExpandedChange = { expanded = !expanded },
                        ) {
                            // The text field is read-only and ignores typing. The value changes
                            // only through a menu item, which also closes the menu.
                            OutlinedTextField(
                                value = value.value,
                                onValueChange = {},
                                modifier = Modifier.fillMaxWidth().menuAnchor(),
                                readOnly = true,
                                label = { RequiredFieldLabel(label, value.required) },
                                placeholder = { Text("Auswählen …", color = MaterialTheme.colorScheme.onSurfaceVariant) },
                                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                                isError = missing,
                                supportingText = if (missing) {{ Text("Pflichtfeld", color = ErrorRed) }} else null,
                            )
                            ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                                options.forEach { opt ->
                                    DropdownMenuItem(
                                        text = { Text(opt) },
                                        onClick = { onChange(opt); expanded = false },
                                    )
                                }
                            }
                        }
                    } else if (value.inputType == "checkbox") {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The value is stored as "true", or blank when unchecked, so a required
                            // checkbox passes validation only when ticked.
                            Checkbox(
                                checked = value.value == "true",
                                onCheckedChange = { onChange(if (it) "true" else "") },
                            )
                            RequiredFieldLabel(label, value.required)
                        }
                    } else if (value.inputType == "textarea" || kind == PZBFieldKind.BEMERKUNG || kind == PZBFieldKind.URSACHE) {
                        // The minimum height gives room for several lines. The field is not set to
                        // a single line, so it grows with its text.
                        OutlinedTextField(
                            value = value.value,
                            onValueChange = onChange,
                            modifier = Modifier.fillMaxWidth().heightIn(min = 90.dp),
                            label = { RequiredFieldLabel(label, value.required) },
                            supportingText = if (missing) {{ Text("Pflichtfeld", color = ErrorRed) }} else null,
                            isError = missing,
                        )
                    } else {
                        // A numeric keyboard is requested for the number input type and for the
                        // GESCHWINDIGKEIT and STRECKENKILOMETER kinds. This only changes the
                        // keyboard and does not restrict what is stored.
                        OutlinedTextField(
                            value = value.value,
                            onValueChange = onChange,
                            modifier = Modifier.fillMaxWidth(),
                            label = { RequiredFieldLabel(label, value.required) },
                            supportingText = if (missing) {{ Text("Pflichtfeld", color = ErrorRed) }} else null,
                            isError = missing,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(
                                keyboardType = if (value.inputType == "number" || kind == PZBFieldKind.GESCHWINDIGKEIT || kind == PZBFieldKind.STRECKENKILOMETER)
                                    KeyboardType.Number else KeyboardType.Text
                            ),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Maps each location state to a one-line status. Idle shows nothing, Requesting shows a spinner,
 * Captured shows the coordinates, and Denied and Failed show orange warnings, with Failed
 * including its message.
 */
@Composable
internal fun LocationStatusRow(state: LocationState) {
    when (state) {
        LocationState.Idle -> Unit
        LocationState.Requesting -> Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            Text("Standort wird ermittelt …", style = MaterialTheme.typography.bodySmall)
        }
        is LocationState.Captured -> Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.CheckCircle, null, modifier = Modifier.size(16.dp), tint = SuccessGreen)
            Spacer(Modifier.width(8.dp))
            // Locale.US keeps a decimal point whatever the device language. Five decimals means a
            // latitude of 48.1 is shown as "48.10000".
            Text("Standort erfasst · %.5f, %.5f".format(Locale.US, state.lat, state.lon), style = MaterialTheme.typography.bodySmall, fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace)
        }
        LocationState.Denied -> Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Warning, null, modifier = Modifier.size(16.dp), tint = WarningOrange)
            Spacer(Modifier.width(8.dp))
            Text("Kein Zugriff auf den Standort. Prüfe die App-Berechtigungen.", style = MaterialTheme.typography.bodySmall, color = WarningOrange)
        }
        is LocationState.Failed -> Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Warning, null, modifier = Modifier.size(16.dp), tint = WarningOrange)
            Spacer(Modifier.width(8.dp))
            Text("Standort konnte nicht ermittelt werden: ${state.msg}", style = MaterialTheme.typography.bodySmall, color = WarningOrange)
        }
    }
}

/**
 * Returns a copy ready to store. Every value whose input type is "date" or "time" is overwritten
 * from occurredAtMillis, and for new entries the coordinates follow the location toggle. The live
 * entry state is not changed.
 */
private fun prepareForSave(
    entry: PZBForcedBrakingEntry,
    locationToggle: Boolean,
    locationState: LocationState,
    isNew: Boolean,
): PZBForcedBrakingEntry {
    // sync inputType date/time -> value text
    val tsValues = entry.values.map { v ->
        val isoDate = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // Time uses a 24-hour clock, so 2:05 pm becomes "14:05", and the date becomes
        // year-month-day with dashes. Both use the device's default time zone, which decides the
        // calendar day near midnight.
        val isoTime = SimpleDateFormat("HH:mm", Locale.US)
        val d = Date(entry.occurredAtMillis)
        when (v.inputType) {
            "date" -> v.copy(value = isoDate.format(d))
            "time" -> v.copy(value = isoTime.format(d))
            else -> v
        }
    }
    val updated = entry.copy(values = tsValues)

    // For a new entry there are three cases. With the toggle on and a position captured, those
    // coordinates are written. With the toggle off, both are cleared. With the toggle on but no
    // capture yet (Requesting or Failed), the entry keeps whatever coordinates it already had.
    if (isNew) {
        if (locationToggle && locationState is LocationState.Captured) {
            return updated.copy(latitude = locationState.lat, longitude = locationState.lon)
        }
        if (!locationToggle) {
            return updated.copy(latitude = null, longitude = null)
        }
    }
    return updated
}

/**
 * Returns null when nothing is missing, otherwise one message naming every missing field. Values
 * handled by the event card are skipped, just as they are hidden from the field card.
 */
private fun validate(entry: PZBForcedBrakingEntry): String? {
    val missing = entry.values.filter { !it.isHandledByEventCard && it.required && it.value.isBlank() }
    if (missing.isNotEmpty()) {
        val names = missing.joinToString(", ") { it.effectiveLabel }
        // One missing field "Ursache" gives "Pflichtfeld fehlt: Ursache". Two fields "Ursache" and
        // "Zug" give "Pflichtfelder fehlt: Ursache, Zug".
        return "Pflichtfeld${if (missing.size > 1) "er" else ""} fehlt: $names"
    }
    return null
}

// Shifts a timestamp by the given amount of a Calendar field.
private fun adjust(millis: Long, field: Int, delta: Int): Long {
    // Calendar carries overflow into larger fields in the default time zone, so adding one hour to
    // 23:30 gives 00:30 on the next day.
    val cal = Calendar.getInstance()
    cal.timeInMillis = millis
    cal.add(field, delta)
    return cal.timeInMillis
}

/**
 * Sendet den Eintrag mit dem Sitzungs-Token an das Unternehmen (PZBRepository.submitToCompany).
 * onSending meldet den Fortschritt, onResult die Rückmeldung, onSaved den gespeicherten Eintrag.
 */
internal suspend fun submitEntry(
    entry: PZBForcedBrakingEntry,
    onResult: (String?) -> Unit,
    onSending: (Boolean) -> Unit,
    onSaved: (PZBForcedBrakingEntry) -> Unit = {},
) {
    // Without a session token, the "not logged in" message is reported and the function returns
    // before touching the sending flag, so the buttons stay enabled.
    val token = Repositories.session.token ?: return onResult("Nicht angemeldet.")
    onSending(true)
    // The repository returns a Result. On success, the message shows the server report id, or a
    // dash if none was given, and the returned entry is passed on. On failure, only the error
    // message is reported.
    Repositories.pzb.submitToCompany(token, entry)
        .onSuccess { onResult("An Unternehmen gesendet (Meldung ${it.serverReportId ?: "–"})."); onSaved(it) }
        .onFailure { onResult("Senden fehlgeschlagen: ${it.message}") }
    // Reached after either outcome of the Result, so the buttons are enabled again once the
    // message is set.
    onSending(false)
}
