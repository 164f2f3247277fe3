/*
 * Version metadata without entries; total_entries may be null here, unlike the download payload,
 * and notes are optional.
 */
package de.miradex.app.data.model

import com.google.gson.annotations.SerializedName

data class Rl100VersionResponse(
    val success: Boolean,
    val version: Int,
    @SerializedName("published_ts") val publishedTs: Double?,
    @SerializedName("total_entries") val totalEntries: Int?,
    val notes: String?
)
