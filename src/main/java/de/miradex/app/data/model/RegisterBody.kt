/*
 * Registration request body; Gson maps the two camelCase properties to snake_case JSON keys
 * through @SerializedName.
 */
package de.miradex.app.data.model

import com.google.gson.annotations.SerializedName

data class RegisterBody(
    val email: String,
    val passwort: String,
    val anzeigename: String,
    @SerializedName("ist_eisenbahner") val istEisenbahner: Boolean,
    val code: String,
    @SerializedName("company_invite") val companyInvite: String = ""
)
