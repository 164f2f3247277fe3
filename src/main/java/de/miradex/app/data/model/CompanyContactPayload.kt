/*
 * One contact row: id, ort and rl100 are required, and every other field may be null.
 */
package de.miradex.app.data.model

data class CompanyContactPayload(
    val id: Int,
    val ort: String,
    val rl100: String,
    val telefon: String?,
    val mobil: String?,
    val fax: String?,
    val basa: String?,
    val langwahl: String?,
    val ortsfunk: String?,
    val notiz: String?
)
