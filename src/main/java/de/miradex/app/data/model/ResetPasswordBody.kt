/*
 * Password-reset payload; Gson writes neuesPasswort under the JSON key neues_passwort.
 */
package de.miradex.app.data.model

import com.google.gson.annotations.SerializedName

data class ResetPasswordBody(
    val email: String,
    val code: String,
    @SerializedName("neues_passwort") val neuesPasswort: String
)
