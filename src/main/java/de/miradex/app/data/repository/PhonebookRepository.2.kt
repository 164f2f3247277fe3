package de.miradex.app.data.repository

import de.miradex.app.data.db.PhonebookRowEntity
import de.miradex.app.data.model.PhonebookDownloadEntry
import de.miradex.app.data.model.PhonebookEntry

// =====================================================
// EXTENSIONS (Mapper Entity <-> Domain)
// =====================================================
private fun PhonebookRowEntity.toDomain(rowId: Long): PhonebookEntry = PhonebookEntry(
    id = "db_$rowId",
    ort = ort,
    rl100 = rl100,
    telefon = telefon,
    mobil = mobil,
    fax = fax,
    basa = basa,
    langwahl = langwahl,
    ortsfunk = ortsfunk,
)

/**
 * Carries every field except id, so the db_ prefix never reaches the download format.
 */
fun PhonebookEntry.toDownloadEntry(): PhonebookDownloadEntry = PhonebookDownloadEntry(
    rl100 = rl100,
    ort = ort,
    telefon = telefon,
    mobil = mobil,
    fax = fax,
    basa = basa,
    langwahl = langwahl,
    ortsfunk = ortsfunk,
)

/**
 * Backslashes must be doubled first; otherwise the backslashes added for quotes and newlines would
 * be doubled again. Carriage returns are dropped, not escaped.
 */
private fun String.escapeJson(): String =
    replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "")
