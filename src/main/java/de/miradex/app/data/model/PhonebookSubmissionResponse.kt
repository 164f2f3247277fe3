/*
 * Gson-mapped reply to a phonebook submission; the id and duplicate flag may be null.
 */
package de.miradex.app.data.model

import com.google.gson.annotations.SerializedName

data class PhonebookSubmissionResponse(
    val success: Boolean,
    val message: String,
    @SerializedName("submission_id") val submissionId: Int?,
    val duplicate: Boolean?
)
