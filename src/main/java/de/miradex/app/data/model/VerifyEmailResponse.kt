package de.miradex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Antwort auf die Code-Verifizierung: Session-Token (optional), User-Objekt
 * (optional) und Funktionsstände (optional).
 */
data class VerifyEmailResponse(
    val success: Boolean,
    val message: String,
    val token: String?,
    val user: UserSession?,
    @SerializedName("function_states")
    val functionStates: List<FunctionState>?,
)
