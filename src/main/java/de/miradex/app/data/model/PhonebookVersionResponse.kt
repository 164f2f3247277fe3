/*
 * Gson-mapped phonebook version reply; the publish timestamp, entry count and notes may be absent
 * and then null.
 */
package de.miradex.app.data.model

import com.google.gson.annotations.SerializedName

data class PhonebookVersionResponse(
    val success: Boolean,
    val version: Int,
    @SerializedName("published_ts") val publishedTs: Double?,
    @SerializedName("total_entries") val totalEntries: Int?,
    val notes: String?
)
