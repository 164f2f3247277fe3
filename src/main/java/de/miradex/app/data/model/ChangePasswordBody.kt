/*
 * Request body for a password change, serialized by Gson with snake_case keys.
 */
package de.miradex.app.data.model

import com.google.gson.annotations.SerializedName

data class ChangePasswordBody(
    @SerializedName("altes_passwort") val altesPasswort: String,
    @SerializedName("neues_passwort") val neuesPasswort: String
)
