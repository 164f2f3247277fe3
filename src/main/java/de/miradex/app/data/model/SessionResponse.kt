/*
 * Session reply with a success flag, a message, an optional user and optional function states read
 * from the key function_states.
 */
package de.miradex.app.data.model

import com.google.gson.annotations.SerializedName

data class SessionResponse(
    val success: Boolean,
    val message: String,
    val user: UserSession?,
    @SerializedName("function_states")
    val functionStates: List<FunctionState>?
)
