package de.miradex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Single file attached to a PZB report.
 */
data class CompanyPZBReportAttachment(
    val id: Int,
    val kind: String,
    @SerializedName("datei_name")    val dateiName: String,
    @SerializedName("datei_groesse") val dateiGroesse: Int,
    @SerializedName("mime_type")     val mimeType: String,
    @SerializedName("erstellt_am")   val erstelltAm: String?
)
