/*
 * Holds one phonebook entry, with rl100 and ort required and every contact field nullable,
 * defaulting to null.
 */
package de.miradex.app.data.model

data class PhonebookDownloadEntry(
    val rl100: String,
    val ort: String,
    val telefon: String? = null,
    val mobil: String? = null,
    val fax: String? = null,
    val basa: String? = null,
    val langwahl: String? = null,
    val ortsfunk: String? = null,
)
