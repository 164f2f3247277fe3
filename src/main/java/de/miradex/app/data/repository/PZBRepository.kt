/*
 * Keeps forced-braking entries and the field templates used to record them in one private
 * SharedPreferences file, exposing each as a StateFlow the UI can observe. Every entry change goes
 * through save or delete, which replace the whole list in memory and rewrite it as one JSON
 * string. The effective template is the company template when it has at least one field, otherwise
 * the user template, which falls back to PZBTemplate.suggested. Attachments are copied into
 * filesDir/pzb_attachments and referenced by absolute path. submitToCompany builds a JSON body by
 * hand, posts it and marks the entry as reported, and refreshReportStatus later pulls the
 * company's status and note for sent entries by serverReportId.
 */
package de.miradex.app.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import com.google.gson.Gson
import de.miradex.app.api.ApiClient
import de.miradex.app.data.model.CompanyPZBStatus
import de.miradex.app.data.model.CompanyTemplate
import de.miradex.app.data.model.PZBAttachment
import de.miradex.app.data.model.PZBEntryStatus
import de.miradex.app.data.model.PZBFieldKind
import de.miradex.app.data.model.PZBFieldValue
import de.miradex.app.data.model.PZBForcedBrakingEntry
import de.miradex.app.data.model.PZBTemplate
import de.miradex.app.data.model.PZBTemplateField
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Lokaler Speicher für Zwangsbremsungen + das vom Unternehmen synchronisierte Template.
 *
 * Strategie:
 *  - PZBForcedBrakingEntry wird lokal als JSON in den SharedPreferences hinterlegt,
 *    inklusive Fotoanhängen (die Bilder liegen als Datei in filesDir, werden per
 *    Pfad-Referenz im JSON geführt).
 *  - Das ausgewählte Unternehmens-Template bzw. das Nutzer-Template wird ebenfalls
 *    lokal abgelegt. Beim Erfassen wird ein effektives Template berechnet
 *    (Unternehmens-Template, falls vorhanden – sonst das Nutzer-Template).
 *  - Vor dem Absenden an das Unternehmen werden alle Anhänge als Anhang-Liste
 *    zusammengestellt und eingereicht.
 */
class PZBRepository(private val context: Context) {

    /**
     * A single private preferences file holds all three keys from the companion object: entries,
     * user template and company template.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("miradex_pzb", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * Only used to keep effectiveTemplate collected eagerly; nothing here cancels this scope, so
     * it lives as long as the repository.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Loaded as an Array because load passes T::class.java to Gson, and an array class keeps its
     * element type where a List class would not; a missing key or unparsable JSON yields an empty
     * list.
     */
    private val _entries = MutableStateFlow(load<Array<PZBForcedBrakingEntry>>(KEY_ENTRIES)?.toList() ?: emptyList())
    val entries: StateFlow<List<PZBForcedBrakingEntry>> = _entries.asStateFlow()

    /** Vom Nutzer erstelltes/angepasstes Format. */
    private val _userTemplate = MutableStateFlow(loadUserTemplate())
    val userTemplate: StateFlow<PZBTemplate> = _userTemplate.asStateFlow()

    /** Vom Unternehmen synchronisiert (optional). */
    private val _companyTemplate = MutableStateFlow<PZBTemplate?>(loadCompanyTemplate())
    val companyTemplate: StateFlow<PZBTemplate?> = _companyTemplate.asStateFlow()

    /** Das effektive Template: Unternehmens-Template gewinnt, sonst User-Template. */
    val effectiveTemplate: StateFlow<PZBTemplate> = combine(_companyTemplate, _userTemplate) { co, user ->
        co?.takeIf { it.fields.isNotEmpty() } ?: user
    }.stateIn(scope, SharingStarted.Eagerly, _companyTemplate.value?.takeIf { it.fields.isNotEmpty() } ?: _userTemplate.value)

    /**
     * Evaluated on every access, so the directory is recreated if it was removed; mkdirs on an
     * existing directory does nothing.
     */
    val attachmentsDir: File get() = File(context.filesDir, "pzb_attachments").apply { mkdirs() }

    // ── CRUD Einträge ───────────────────────────────────────────────────────────

    fun save(entry: PZBForcedBrakingEntry) {
        // Works on a copy so the StateFlow receives a new list instance and emits.
        val list = _entries.value.toMutableList()
        val idx = list.indexOfFirst { it.id == entry.id }
        // A known id is replaced in place, a new one inserted at the front; the sort on the next
        // line decides the final position either way.
        if (idx >= 0) list[idx] = entry else list.add(0, entry)
        // Newest event first; sortedByDescending is stable, so entries with equal occurredAtMillis
        // keep their relative order.
        _entries.value = list.sortedByDescending { it.occurredAtMillis }
        // Every change rewrites the full list; apply writes to disk asynchronously.
        persistEntries()
    }

    /**
     * Attachment files are removed before the entry leaves the list, since their paths are only
     * known from the entry; each delete is wrapped so one failing file does not stop the removal.
     */
    fun delete(id: String) {
        // Anhangsdateien löschen
        _entries.value.firstOrNull { it.id == id }?.attachments?.forEach { a ->
            runCatching { File(a.localPath).delete() }
        }
        _entries.value = _entries.value.filterNot { it.id == id }
        persistEntries()
    }

    fun setStatus(id: String, status: PZBEntryStatus) {
        // Unknown ids are ignored without saving.
        val entry = _entries.value.firstOrNull { it.id == id } ?: return
        // The entry stores the status slug string, not the enum.
        save(entry.copy(status = status.slug))
    }

    // ── Anhang-Sicherung (kopiert eine Uri in filesDir) ─────────────────────────

    /**
     * Kopiert ein Foto/Dokument von einer Uri ins lokale Anhang-Verzeichnis und
     * hängt es dem angegebenen Eintrag an. Gibt den aktualisierten Eintrag zurück;
     * lässt sich die Uri nicht öffnen, bleibt der Eintrag unverändert.
     */
    fun addAttachment(
        entry: PZBForcedBrakingEntry,
        sourceUri: Uri,
        kind: String,
        mimeType: String,
        displayName: String
    ): PZBForcedBrakingEntry {
        // Extension comes from a substring match, e.g. "application/pdf" gives pdf, "image/png"
        // gives png, and anything else such as "image/heic" gives jpg.
        val ext = when {
            mimeType.contains("pdf") -> "pdf"
            mimeType.contains("png") -> "png"
            else -> "jpg"
        }
        // A random UUID name keeps two attachments with the same display name from overwriting
        // each other.
        val outFile = File(attachmentsDir, "${UUID.randomUUID()}.$ext")
        // When the resolver returns no stream, the method returns the entry unchanged and no file
        // is written.
        context.contentResolver.openInputStream(sourceUri)?.use { input ->
            outFile.outputStream().use { output -> input.copyTo(output) }
        } ?: return entry
        val att = PZBAttachment(
            kind = kind,
            mimeType = mimeType,
            displayName = displayName,
            localPath = outFile.absolutePath
        )
        val updated = entry.copy(attachments = entry.attachments + att)
        // Saving here also inserts an entry that was never saved before, so adding a photo
        // persists a new entry.
        save(updated)
        return updated
    }

    /**
     * An unknown attachment id deletes no file, but the entry is still saved.
     */
    fun removeAttachment(entry: PZBForcedBrakingEntry, attachmentId: String): PZBForcedBrakingEntry {
        entry.attachments.firstOrNull { it.id == attachmentId }?.let {
            runCatching { File(it.localPath).delete() }
        }
        val updated = entry.copy(attachments = entry.attachments.filterNot { it.id == attachmentId })
        save(updated)
        return updated
    }

    /** Die Anhänge des Eintrags, jeweils mit ihrer lokalen Datei. */
    fun loadAttachments(entry: PZBForcedBrakingEntry): List<Pair<PZBAttachment, File>> =
        entry.attachments.map { it to File(it.localPath) }

    // ── Template-Verwaltung ─────────────────────────────────────────────────────

    fun saveUserTemplate(template: PZBTemplate) {
        // The source is forced to "user" whatever the passed template carries.
        _userTemplate.value = template.copy(source = "user")
        prefs.edit().putString(KEY_USER_TEMPLATE, gson.toJson(_userTemplate.value)).apply()
    }

    /**
     * Null clears the company template in memory and in preferences, so the effective template
     * falls back to the user template.
     */
    fun applyCompanyTemplate(companyTemplate: CompanyTemplate?) {
        if (companyTemplate == null) {
            _companyTemplate.value = null
            prefs.edit().remove(KEY_COMPANY_TEMPLATE).apply()
            return
        }
        val mapped = mapCompanyTemplate(companyTemplate)
        _companyTemplate.value = mapped
        prefs.edit().putString(KEY_COMPANY_TEMPLATE, gson.toJson(mapped)).apply()
    }

    /** Aktuelles effektives Template – wird beim Erfassen verwendet. */
    fun currentEffectiveTemplate(): PZBTemplate =
        _companyTemplate.value?.takeIf { it.fields.isNotEmpty() } ?: _userTemplate.value

    /**
     * Erzeugt einen neuen Entry mit den Feldern des aktuellen Templates vorausgefüllt.
     * So weiß die UI sofort, welche Eingabefelder vorhanden sind.
     */
    fun buildEntryFromCurrentTemplate(): PZBForcedBrakingEntry {
        // Uses the same rule as effectiveTemplate, read directly from the current values.
        val template = currentEffectiveTemplate()
        val values = template.fields.map { f ->
            PZBFieldValue(
                templateFieldId = f.id,
                kind = f.kind,
                label = f.effectiveLabel,
                iconName = f.iconName,
                fuehrerstandStyle = f.fuehrerstandStyle,
                inputType = f.inputType,
                schluessel = f.schluessel,
                options = f.options,
                required = f.required
            )
        }
        // The new entry is not persisted; it only reaches storage once save or addAttachment is
        // called.
        return PZBForcedBrakingEntry(values = values)
    }

    // ── Servermeldung ───────────────────────────────────────────────────────────

    suspend fun submitToCompany(token: String, entry: PZBForcedBrakingEntry): Result<PZBForcedBrakingEntry> {
        // File reads, network errors and a rejected response all end up as Result.failure instead
        // of throwing.
        return runCatching {
            // Both formatters use the device's default time zone; Locale.US keeps ASCII digits.
            val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val timeFmt = SimpleDateFormat("HH:mm:ss", Locale.US)
            val body = buildString {
                append("{")
                // Each field is written with a leading comma, which relies on the status pair
                // below always coming first; null or blank values are left out.
                fun field(name: String, value: String?) {
                    if (!value.isNullOrBlank()) append(",\"$name\":\"${escapeJson(value)}\"")
                }
                append("\"ereignis_datum\":\"${dateFmt.format(Date(entry.occurredAtMillis))}\",")
                append("\"ereignis_uhrzeit\":\"${timeFmt.format(Date(entry.occurredAtMillis))}\",")
                // The payload status is always "eingereicht", regardless of the entry's local
                // status.
                append("\"status\":\"eingereicht\"")

                // Werte aus dem Template wieder den erwarteten Schlüsseln zuordnen
                val grouped = entry.values.groupBy { it.kindEnum }
                // For each mapped kind only the first non-blank value of that kind is sent;
                // further values of the same kind are dropped.
                val keys = mapOf(
                    PZBFieldKind.ZUGNUMMER to "zug_nummer",
                    PZBFieldKind.STRECKENNUMMER to "strecke",
                    PZBFieldKind.STRECKENKILOMETER to "km_angabe",
                    PZBFieldKind.SIGNALBEZEICHNUNG to "signal_bezeichnung",
                    PZBFieldKind.URSACHE to "ursache",
                    PZBFieldKind.BEMERKUNG to "bemerkungen"
                )
                keys.forEach { (k, v) ->
                    field(v, grouped[k]?.firstOrNull { it.value.isNotBlank() }?.value)
                }

                // Weitere Felder werden als zusätzliches "anhang"-Objekt weitergereicht
                val extra = mutableMapOf<String, String>()
                // Later values overwrite earlier ones under the same key. A CUSTOM field without
                // schluessel gets a key from its label, e.g. "Bremsweg (m)" becomes "bremsweg_m";
                // if nothing remains, "feld_" plus the first six characters of the value id is
                // used.
                entry.values.forEach { fv ->
                    if (fv.value.isNotBlank()) {
                        when (fv.kindEnum) {
                            PZBFieldKind.FAHRZEUGNUMMER -> extra["fahrzeugnummer"] = fv.value
                            PZBFieldKind.GESCHWINDIGKEIT -> extra["geschwindigkeit"] = fv.value
                            PZBFieldKind.PZB_ART -> extra["pzb_art"] = fv.value
                            PZBFieldKind.FUEHRERSTAND -> extra["fuehrerstand"] = fv.value
                            PZBFieldKind.CUSTOM -> extra[fv.schluessel
                                ?: fv.label.lowercase(Locale.ROOT)
                                    .replace(Regex("[^a-z0-9]+"), "_").trim('_')
                                    .ifBlank { "feld_${fv.id.take(6)}" }] = fv.value
                            else -> {}
                        }
                    }
                }
                // Coordinates are sent only as a pair, with six decimals and a dot separator, e.g.
                // 50.1 becomes "50.100000".
                if (entry.latitude != null && entry.longitude != null) {
                    extra["latitude"] = String.format(Locale.US, "%.6f", entry.latitude)
                    extra["longitude"] = String.format(Locale.US, "%.6f", entry.longitude)
                }
                // The "anhang" object is omitted completely when no extra value exists.
                if (extra.isNotEmpty()) {
                    append(",\"anhang\":{")
                    // The index places commas only between pairs, never before the first.
                    extra.entries.forEachIndexed { index, (k, v) ->
                        if (index > 0) append(',')
                        append("\"${escapeJson(k)}\":\"${escapeJson(v)}\"")
                    }
                    append("}")
                }

                // Anhänge base64-codieren
                if (entry.attachments.isNotEmpty()) {
                    append(",\"attachments\":[")
                    entry.attachments.forEachIndexed { i, a ->
                        if (i > 0) append(',')
                        // Each file is read fully into memory; NO_WRAP keeps line breaks out of
                        // the JSON string, and a missing file throws, which fails the whole
                        // submission.
                        val b64 = Base64.encodeToString(
                            File(a.localPath).readBytes(),
                            Base64.NO_WRAP
                        )
                        append("{")
                        append("\"kind\":\"${a.kind}\",")
                        append("\"mime_type\":\"${a.mimeType}\",")
                        append("\"display_name\":\"${escapeJson(a.displayName)}\",")
                        append("\"data_base64\":\"$b64\"")
                        append("}")
                    }
                    append("]")
                }
                append("}")
            }

            val requestBody = body.toRequestBody("application/json".toMediaType())
            val response = ApiClient.api.companyPzbSubmit(ApiClient.authHeader(token), requestBody)
            // error throws, so on a rejected report the entry is neither changed nor saved.
            if (!response.success) error(response.message)

            // The local status becomes GEMELDET; the server status falls back to the EINGEREICHT
            // slug when the response carries none.
            val updated = entry.copy(
                status = PZBEntryStatus.GEMELDET.slug,
                submittedAtMillis = System.currentTimeMillis(),
                serverReportId = response.reportId,
                serverStatus = response.status ?: CompanyPZBStatus.EINGEREICHT.slug
            )
            save(updated)
            updated
        }
    }

    /** Übernimmt Status und Notiz des Unternehmens für die gesendeten Einträge. */
    suspend fun refreshReportStatus(token: String) {
        // A missing body, e.g. from a non-successful response, ends the refresh without changing
        // anything.
        val reports = ApiClient.api.companyPzbReports(ApiClient.authHeader(token)).body()?.reports ?: return
        // Iterates a snapshot of the list; each matching entry is saved separately, so the list is
        // rewritten once per match.
        _entries.value.forEach { e ->
            reports.firstOrNull { it.id == e.serverReportId }
                ?.let { r -> save(e.copy(serverStatus = r.status, companyNote = r.notizUnternehmen)) }
        }
    }

    // ── Persistenz ──────────────────────────────────────────────────────────────

    private inline fun <reified T> load(key: String): T? {
        // A missing key gives null, and a JSON parse failure is turned into null as well.
        val json = prefs.getString(key, null) ?: return null
        return runCatching { gson.fromJson(json, T::class.java) }.getOrNull()
    }

    private fun persistEntries() {
        prefs.edit().putString(KEY_ENTRIES, gson.toJson(_entries.value)).apply()
    }

    private fun loadUserTemplate(): PZBTemplate {
        return load<PZBTemplate>(KEY_USER_TEMPLATE) ?: PZBTemplate.suggested
    }

    private fun loadCompanyTemplate(): PZBTemplate? = load<PZBTemplate>(KEY_COMPANY_TEMPLATE)

    /** Mappt eine vom Server geladene Firmenvorlage in ein PZBTemplate. */
    private fun mapCompanyTemplate(company: CompanyTemplate): PZBTemplate {
        // A blank schluessel gets a random id, so such fields receive new ids each time the
        // company template is applied.
        val fields = company.felder.map { f ->
            val kind = matchKind(f.schluessel, f.label)
            PZBTemplateField(
                id = f.schluessel.ifBlank { UUID.randomUUID().toString() },
                kind = kind.slug,
                label = f.label,
                required = f.pflicht,
                iconName = kind.defaultIcon,
                fuehrerstandStyle = PZBFuehrerstandStyleGuess.of(f.schluessel, f.label).slug,
                inputType = f.typ,
                options = f.optionen?.takeIf { it.isNotEmpty() },
                schluessel = f.schluessel
            )
        }
        // The "company-" prefix keeps company template ids apart from others.
        return PZBTemplate(
            id = "company-${company.id}",
            name = company.name,
            fields = fields,
            source = "company"
        )
    }

    /**
     * Branch order decides the kind, e.g. "fahrzeug_nummer" becomes FAHRZEUGNUMMER before the
     * "nummer" check is reached, and "strecke_km" becomes STRECKENKILOMETER because "km" is tested
     * before "strecke".
     */
    private fun matchKind(schluessel: String, label: String): PZBFieldKind {
        val haystack = "${schluessel} ${label}".lowercase()
        return when {
            "fahrzeug" in haystack || "baureihe" in haystack -> PZBFieldKind.FAHRZEUGNUMMER
            "zug" in haystack && "nummer" in haystack -> PZBFieldKind.ZUGNUMMER
            "zug_nummer" in haystack || "zugnummer" in haystack -> PZBFieldKind.ZUGNUMMER
            "km" in haystack -> PZBFieldKind.STRECKENKILOMETER
            "strecke" in haystack -> PZBFieldKind.STRECKENNUMMER
            "signal" in haystack -> PZBFieldKind.SIGNALBEZEICHNUNG
            "geschwindig" in haystack -> PZBFieldKind.GESCHWINDIGKEIT
            "pzb" in haystack -> PZBFieldKind.PZB_ART
            "führer" in haystack || "fuehrer" in haystack -> PZBFieldKind.FUEHRERSTAND
            "ursache" in haystack -> PZBFieldKind.URSACHE
            "bemerk" in haystack || "notiz" in haystack -> PZBFieldKind.BEMERKUNG
            "datum" in haystack || "uhr" in haystack -> PZBFieldKind.CUSTOM
            else -> PZBFieldKind.CUSTOM
        }
    }

    /**
     * Applied to every mapped field, not only Führerstand fields: a key or label containing "1",
     * "2" or "doppelstock" gives NUMBERS, e.g. "Führerstand 1/2", and anything else gives LETTERS.
     */
    private enum class PZBFuehrerstandStyleGuess {
        LETTERS, NUMBERS;
        /**
         * These slugs are what PZBTemplateField stores in fuehrerstandStyle.
         */
        val slug: String get() = when (this) {
            LETTERS -> "letters"
            NUMBERS -> "numbers"
        }
        companion object {
            fun of(schluessel: String, label: String): PZBFuehrerstandStyleGuess {
                val hay = "${schluessel} ${label}".lowercase()
                return when {
                    "1" in hay || "2" in hay || "doppelstock" in hay -> NUMBERS
                    else -> LETTERS
                }
            }
        }
    }

    companion object {
        /**
         * Renaming any of these keys makes previously stored data unreachable, and the loaders
         * then fall back to an empty list or the default template.
         */
        private const val KEY_ENTRIES = "pzb_entries"
        private const val KEY_USER_TEMPLATE = "pzb_user_template"
        private const val KEY_COMPANY_TEMPLATE = "pzb_company_template"
    }
}
