/*
 * Catalog download payload holding a version number, nullable published_ts value, total_entries
 * count and the Rl100Entry list.
 */
package de.miradex.app.data.model

import com.google.gson.annotations.SerializedName

data class Rl100DownloadResponse(
    val success: Boolean,
    val version: Int,
    @SerializedName("published_ts") val publishedTs: Double?,
    @SerializedName("total_entries") val totalEntries: Int,
    val entries: List<Rl100Entry>
)
