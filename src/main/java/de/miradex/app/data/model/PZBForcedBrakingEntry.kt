package de.miradex.app.data.model

import java.util.UUID

/**
 * Ein Eintrag im Zwangsbremsungsbuch.
 */
data class PZBForcedBrakingEntry(
    val id: String = UUID.randomUUID().toString(),
    /** Datum und Uhrzeit der Zwangsbremsung. */
    val occurredAtMillis: Long = System.currentTimeMillis(),
    val createdAtMillis: Long = System.currentTimeMillis(),
    val status: String = PZBEntryStatus.ERFASST.slug,
    val values: List<PZBFieldValue> = emptyList(),
    val attachments: List<PZBAttachment> = emptyList(),
    /** Standort der Zwangsbremsung, falls erfasst. */
    val latitude: Double? = null,
    val longitude: Double? = null,
    /** Zeitstempel der Meldung an die Firma; null, wenn noch nicht gesendet. */
    val submittedAtMillis: Long? = null,
    val serverReportId: Int? = null,
    val serverStatus: String? = null,
    val companyNote: String? = null
) {
    val statusEnum: PZBEntryStatus
        get() = PZBEntryStatus.from(status)

    /**
     * Either marker is enough, so an entry with a server id but no local timestamp still counts as
     * submitted.
     */
    val isSubmitted: Boolean
        get() = submittedAtMillis != null || serverReportId != null

    /**
     * A single coordinate alone does not count as a location.
     */
    val hasLocation: Boolean
        get() = latitude != null && longitude != null

    /**
     * Only the first value of this kind counts. If that value is blank, the result is null even
     * when a later value of the same kind is filled.
     */
    fun valueFor(kind: PZBFieldKind): String? =
        values.firstOrNull { it.kindEnum == kind }?.value?.takeIf { it.isNotBlank() }

    /**
     * The fallback order is vehicle number, then train number, then the fixed title.
     */
    val displayTitle: String
        get() = valueFor(PZBFieldKind.FAHRZEUGNUMMER)
            ?: valueFor(PZBFieldKind.ZUGNUMMER)
            ?: "Zwangsbremsung"

    val companyStatusEnum: CompanyPZBStatus?
        get() = serverStatus?.let { CompanyPZBStatus.from(it) }

    /** Setzt den Text des Werts mit dieser id bzw. Vorlagenfeld-id. */
    fun setValue(id: String, templateFieldId: String?, text: String): PZBForcedBrakingEntry = copy(values = values.map {
        if (it.id == id || (templateFieldId != null && it.templateFieldId == templateFieldId)) it.copy(value = text) else it
    })

    /** Setzt den ersten Wert dieser Art (z.B. aus der Strecke-Karte); fehlt er, wird er angehängt. */
    fun withKindValue(kind: PZBFieldKind, text: String): PZBForcedBrakingEntry =
        values.firstOrNull { it.kindEnum == kind }?.let { setValue(it.id, null, text) }
            ?: copy(values = values + PZBFieldValue(kind = kind.slug, value = text))
}
