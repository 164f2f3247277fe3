/*
 * Gson model of the login reply; success and message are non-null, while token, expiry, user,
 * function states, verification flag and email are nullable, so callers must handle replies that
 * lack them.
 */
package de.miradex.app.data.model

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    val success: Boolean,
    val message: String,
    val token: String?,
    @SerializedName("token_gueltig_bis") val tokenValidUntil: String?,
    val user: UserSession?,
    @SerializedName("function_states") val functionStates: List<FunctionState>?,
    @SerializedName("needs_verification") val needsVerification: Boolean?,
    val email: String?,
)
