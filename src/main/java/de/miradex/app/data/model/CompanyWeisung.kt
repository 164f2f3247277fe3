package de.miradex.app.data.model

import com.google.gson.annotations.SerializedName

/** Eine Weisung des Unternehmens; Bestätigung und Ablauf gelten je Nutzer. */
data class CompanyWeisung(
    val id: Int,
    val titel: String,
    val text: String,
    @SerializedName("gueltig_bis") val gueltigBis: String?,
    @SerializedName("is_confirmed") val isConfirmed: Boolean,
    @SerializedName("is_expired") val isExpired: Boolean
)
