/*
 * Gson-mapped reply describing an available Android build: version numbers, download URL, optional
 * checksum and notes, minimum supported version code, and whether the update is mandatory.
 */
package de.miradex.app.data.model

import com.google.gson.annotations.SerializedName

data class AndroidUpdateResponse(
    val success: Boolean,
    @SerializedName("version_code") val versionCode: Int,
    @SerializedName("version_name") val versionName: String,
    @SerializedName("apk_url") val apkUrl: String,
    val sha256: String?,
    @SerializedName("release_notes") val releaseNotes: String?,
    @SerializedName("min_supported") val minSupported: Int,
    val mandatory: Boolean,
    @SerializedName("published_ts") val publishedTs: Long?
)
