package de.miradex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Antwort mit dem Telefonbuch-Inhalt als flache Liste von
 * [PhonebookDownloadEntry].
 */
data class PhonebookDownloadResponse(
    val success: Boolean,
    val version: Int,
    @SerializedName("published_ts") val publishedTs: Double?,
    @SerializedName("total_entries") val totalEntries: Int,
    val entries: List<PhonebookDownloadEntry>,
)
