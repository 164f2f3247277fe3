/*
 * Company membership as returned by the server, including the user's role string.
 */
package de.miradex.app.data.model

import com.google.gson.annotations.SerializedName

data class CompanyInfo(
    val id: Int,
    val name: String,
    val slug: String?,
    val rolle: String,
    @SerializedName("kontakt_email") val kontaktEmail: String?,
    @SerializedName("kontakt_telefon") val kontaktTelefon: String?
) {
    /**
     * Role checks are exact, case-sensitive string comparisons; an owner also counts as admin, and
     * any other role is neither.
     */
    val isOwner: Boolean get() = rolle == "owner"
    val isAdmin: Boolean get() = rolle == "owner" || rolle == "admin"
}
