/*
 * Models one phonebook contact with optional number fields and derives display, share and
 * favorite-key strings from its place name, Ril100 code and source.
 */
package de.miradex.app.data.model

import java.util.UUID

data class PhonebookEntry(
    val uniqueId: String = UUID.randomUUID().toString(),
    val ort: String,
    val rl100: String,
    val telefon: String? = null,
    val mobil: String? = null,
    val fax: String? = null,
    val basa: String? = null,
    val langwahl: String? = null,
    val ortsfunk: String? = null,
    val companySource: String? = null,
    val notiz: String? = null
) {
    val hasRl100: Boolean
        get() = rl100.trim().isNotEmpty()

    val displayTitle: String
        get() = if (ort.trim().isEmpty()) rl100 else ort

    val favoriteKey: String
        get() {
            val source = companySource?.trim()?.lowercase().orEmpty()
            val rl100Key = rl100.trim().uppercase()
            val ortKey = ort.trim().lowercase()
            // The key ignores uniqueId and normalizes case and spaces, so " Nord ", "ffm",
            // "Frankfurt" gives "nord|FFM|frankfurt"; a null source leaves the first part empty.
            return "$source|$rl100Key|$ortKey"
        }

    fun shareText(): String {
        val parts = mutableListOf<String>()
        parts += displayTitle.let { title ->
            if (hasRl100) "$title (${rl100})" else title
        }

        telefon?.let { parts += "Telefon: $it" }
        mobil?.let { parts += "Mobil: $it" }
        basa?.let { parts += "BASA: $it" }
        langwahl?.let { parts += "Langwahl: $it" }
        ortsfunk?.let { parts += "Ortsfunk: $it" }
        fax?.let { parts += "Fax: $it" }
        // The leading newline puts a blank line in the joined text before the note, and likewise
        // before the source line.
        notiz?.takeIf { it.isNotBlank() }?.let { parts += "\n$it" }
        companySource?.let { parts += "\nAus: $it" }

        // trimEnd drops trailing whitespace, such as spaces at the end of a note.
        return parts.joinToString(separator = "\n").trimEnd()
    }

    val isCompanyContact: Boolean
        get() = companySource != null

    val subtitle: String
        get() = if (hasRl100) "Ril100: $rl100" else ""
}
