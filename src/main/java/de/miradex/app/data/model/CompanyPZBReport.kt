/*
 * Holds one PZB report as parsed by Gson, with `@SerializedName` mapping the server's snake_case
 * keys onto camelCase properties. Dates and times stay unparsed strings, and attachments may be
 * null. The status is kept raw, and `statusEnum` turns it into a `CompanyPZBStatus` on each read.
 */
package de.miradex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * One PZB report.
 */
data class CompanyPZBReport(
    val id: Int,
    @SerializedName("ereignis_datum")     val ereignisDatum: String?,
    @SerializedName("ereignis_uhrzeit")   val ereignisUhrzeit: String?,
    @SerializedName("zug_nummer")         val zugNummer: String?,
    val strecke: String?,
    @SerializedName("km_angabe")          val kmAngabe: String?,
    @SerializedName("signal_bezeichnung") val signalBezeichnung: String?,
    val ursache: String?,
    val bemerkungen: String?,
    /** Raw status string. Use [statusEnum] for typed access. */
    val status: String,
    @SerializedName("erstellt_am")        val erstelltAm: String?,
    @SerializedName("eingereicht_am")     val eingereichtAm: String?,
    @SerializedName("erledigt_am")        val erledigtAm: String?,
    /** Optional note from the company. */
    @SerializedName("notiz_unternehmen")  val notizUnternehmen: String?,
    val attachments: List<CompanyPZBReportAttachment>? = null
) {
    /**
     * Computed on every access rather than stored. Any slug with no matching entry, such as
     * "archiviert", yields `ERFASST`, so only the raw `status` can tell a real "erfasst" apart
     * from an unknown value.
     */
    val statusEnum: CompanyPZBStatus get() = CompanyPZBStatus.from(status)
}
