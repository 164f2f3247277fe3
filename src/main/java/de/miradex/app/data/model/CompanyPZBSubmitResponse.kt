/*
 * Reply to a submitted report, where the JSON key report_id maps onto reportId.
 */
package de.miradex.app.data.model

import com.google.gson.annotations.SerializedName

data class CompanyPZBSubmitResponse(
    val success: Boolean,
    val message: String,
    @SerializedName("report_id")
    val reportId: Int?,
    val status: String?
)
