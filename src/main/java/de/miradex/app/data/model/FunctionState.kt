/*
 * Gson model of one function toggle; @SerializedName maps the snake_case JSON keys to camelCase
 * properties.
 */
package de.miradex.app.data.model

import com.google.gson.annotations.SerializedName

data class FunctionState(
    val id: Int,
    val name: String,
    val slug: String,
    @SerializedName("globally_enabled") val globallyEnabled: Boolean,
    @SerializedName("requires_permission") val requiresPermission: Boolean,
)
