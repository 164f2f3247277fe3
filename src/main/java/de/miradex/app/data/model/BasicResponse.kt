/*
 * Generic reply with a success flag and message; user and function states stay null when the reply
 * omits them.
 */
package de.miradex.app.data.model

import com.google.gson.annotations.SerializedName

data class BasicResponse(
    val success: Boolean,
    val message: String,
    val user: UserSession? = null,
    @SerializedName("function_states") val functionStates: List<FunctionState>? = null
)
