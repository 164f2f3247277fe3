/*
 * Describes one template of a given typ with its list of input fields, where the JSON key
 * aktualisiert_am maps to aktualisiertAm.
 */
package de.miradex.app.data.model

import com.google.gson.annotations.SerializedName

data class CompanyTemplate(
    val id: Int,
    val typ: String,
    val name: String,
    val beschreibung: String?,
    val felder: List<CompanyTemplateField> = emptyList(),
    val payload: String? = null,
    @SerializedName("aktualisiert_am")
    val aktualisiertAm: String? = null
)
