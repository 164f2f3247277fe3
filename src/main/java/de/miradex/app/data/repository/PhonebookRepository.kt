/*
 * Keeps a local phonebook in Room and a company contact list in SharedPreferences, and searches
 * both without using the network. refreshIfNeeded compares version numbers and replaces the Room
 * table only when the server is newer. refreshCompanyContacts sets the in-memory StateFlow and
 * then persists it, and the constructor reloads that cache. Favorites are a JSON list of keys in
 * the same preferences file, and submissions are sent as hand-built JSON bodies.
 */
package de.miradex.app.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import de.miradex.app.api.ApiClient
import de.miradex.app.data.db.AppDatabase
import de.miradex.app.data.db.PhonebookMeta
import de.miradex.app.data.db.PhonebookRowEntity
import de.miradex.app.data.model.PhonebookDownloadEntry
import de.miradex.app.data.model.PhonebookEntry
import de.miradex.app.data.model.PhonebookSubmissionType

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.HttpException

/**
 * Repository around the phonebook.
 *
 * Strategy:
 *   1. [refreshIfNeeded] calls `phonebookVersion`. If the server version is
 *      newer than our local copy, it fetches the full payload and replaces
 *      the Room table.
 *   2. Queries hit the local Room table and the cached company contacts
 *      only — no network during search.
 */
class PhonebookRepository(context: Context) {
    private val db = AppDatabase.get(context)
    private val dao = db.phonebookDao()
    private val prefs: SharedPreferences =
        context.getSharedPreferences("miradex_prefs", Context.MODE_PRIVATE)
    /**
     * This must stay declared before _companyContacts, whose initializer reads the cache with gson
     * and prefs. Kotlin runs property initializers in declaration order.
     */
    private val gson = Gson()

    /** Firmen-Kontakte (EVU) leben separat vom Telefonbuch und werden in den
     *  SharedPreferences zwischengespeichert. */
    private val _companyContacts = MutableStateFlow<List<PhonebookEntry>>(loadCompanyContactsFromCache())
    /**
     * Read-only view, so only this repository can replace the company contact list.
     */
    val companyContacts: StateFlow<List<PhonebookEntry>> = _companyContacts.asStateFlow()

    /** Sync-Status (für die UI / Diagnose). */
    private val _companyContactsStatus = MutableStateFlow<String?>(null)
    val companyContactsStatus: StateFlow<String?> = _companyContactsStatus.asStateFlow()

    /**
     * Suche im lokalen Telefonbuch (Room) und, falls gewünscht, in den
     * Firmen-Kontakten.
     *
     * Bei leerer Query: alle Firmen-Kontakte, gefolgt von den ersten [limit]
     * Zeilen aus Room. Sonst werden die Treffer sortiert nach
     *   Rang 0 = exakter RL100-Match
     *   Rang 1 = ORT prefix
     *   Rang 2 = sonstige Treffer
     * dann Firmen-Kontakte vor Telefonbuch-Zeilen, dann nach Ort.
     */
    suspend fun search(query: String, limit: Int = 300, includeCompany: Boolean = true): List<PhonebookEntry> {
        // The trimmed query is used everywhere below, so a query of only spaces is treated as
        // empty.
        val q = query.trim()
        if (q.isEmpty()) {
            val base = dao.all(limit).map { it.toDomain(it.rowId) }
            // Company contacts are prepended here and do not count against limit.
            return if (includeCompany) _companyContacts.value + base else base
        }
        // The raw query plus a prefix and a substring pattern in SQL LIKE form are passed to
        // searchRanked.
        val prefix = "$q%"
        val contains = "%$q%"
        val base = dao.searchRanked(q, prefix, contains, limit).map { it.toDomain(it.rowId) }
        if (!includeCompany) return base

        // In-memory, case-insensitive substring filter. A null telefon, mobil or notiz never
        // matches.
        val companyMatches = _companyContacts.value.filter { e ->
            e.ort.contains(q, ignoreCase = true) ||
                e.rl100.contains(q, ignoreCase = true) ||
                e.telefon?.contains(q, ignoreCase = true) == true ||
                e.mobil?.contains(q, ignoreCase = true) == true ||
                e.notiz?.contains(q, ignoreCase = true) == true
        }
        // Company-Treffer werden bei gleichem Rang vor die Telefonbuch-Treffer sortiert.
        val qUpper = q.uppercase()
        val qLower = q.lowercase()
        // Example: for q "ff", rl100 " ff " trims and uppercases to "FF" and gets rank 0. For q
        // "frank", ort "Frankfurt" gets rank 1.
        fun rankOf(e: PhonebookEntry) = when {
            e.rl100.trim().uppercase() == qUpper -> 0
            e.ort.lowercase().startsWith(qLower) -> 1
            else -> 2
        }
        // The sort key is (rank, 0 for company or 1 for Room, lowercase ort). Room rows are
        // re-ranked here, so their order from the query only survives among equal keys, because
        // sortedWith is stable. take then cuts the merged list, so company hits can push Room rows
        // out.
        return (companyMatches.map { it to Triple(rankOf(it), 0, it.ort.lowercase()) } +
            base.map { it to Triple(rankOf(it), 1, it.ort.lowercase()) })
            .sortedWith(compareBy({ it.second.first }, { it.second.second }, { it.second.third }))
            .map { it.first }
            .take(limit)
    }

    /** Nur als Favorit markierte Zeilen, optional gefiltert.
     *  Quelle: aktuelle Firmen-Kontakte + Room-Buch. */
    suspend fun favoriteEntries(query: String = ""): List<PhonebookEntry> {
        // Read fresh from prefs on each call. An empty set skips loading the whole table.
        val keys = favoriteKeys()
        if (keys.isEmpty()) return emptyList()
        // The entire Room table is loaded, and entries are kept when their favoriteKey is among
        // the stored keys.
        val base = _companyContacts.value + dao.allUnlimited().map { it.toDomain(it.rowId) }
        val matching = base.filter { it.favoriteKey in keys }
        if (query.isBlank()) return matching
        val q = query.trim()
        // Same field filter as the company part of search, but applied in memory to Room rows as
        // well.
        return matching.filter {
            it.ort.contains(q, ignoreCase = true) ||
                it.rl100.contains(q, ignoreCase = true) ||
                it.telefon?.contains(q, ignoreCase = true) == true ||
                it.mobil?.contains(q, ignoreCase = true) == true ||
                it.notiz?.contains(q, ignoreCase = true) == true
        }
    }

    /**
     * Returns 0 when no meta row exists, the same default refreshIfNeeded uses, so any positive
     * server version counts as newer.
     */
    suspend fun currentVersion(): Int = dao.metaOnce()?.version ?: 0

    /**
     * Compares the server's telefonbuch version against the local cache.
     * If the server is newer, clears the local table and inserts the new payload.
     * Returns `true` when the cache was refreshed.
     */
    suspend fun refreshIfNeeded(token: String): Boolean {
        // Any exception from either request or the DAO is logged and turns into false.
        return runCatching {
            val remote = ApiClient.api.phonebookVersion(ApiClient.authHeader(token))
            val local = dao.metaOnce()
            // Only a strictly greater version triggers a download. With local 5, remote 5 returns
            // false and remote 6 downloads.
            if (!remote.success || remote.version <= (local?.version ?: 0)) {
                return@runCatching false
            }
            // A second request. The stored version comes from this payload, not from the version
            // check above.
            val payload = ApiClient.api.phonebookDownload(ApiClient.authHeader(token))
            if (!payload.success) return@runCatching false
            // The table is emptied first, so rows missing from the payload disappear.
            dao.clear()
            dao.insertAll(
                payload.entries.map {
                    PhonebookRowEntity(
                        rl100 = it.rl100,
                        ort = it.ort,
                        telefon = it.telefon,
                        mobil = it.mobil,
                        fax = it.fax,
                        basa = it.basa,
                        langwahl = it.langwahl,
                        ortsfunk = it.ortsfunk,
                    )
                },
            )
            // Meta is written after the rows, so currentVersion advances only once the inserts
            // returned without an exception.
            dao.upsertMeta(
                PhonebookMeta(
                    version = payload.version,
                    totalEntries = payload.totalEntries,
                    publishedTs = payload.publishedTs,
                ),
            )
            true
        }.getOrElse {
            Log.w(TAG, "phonebook refresh failed: ${it.message}")
            false
        }
    }

    // ── Firmen-Kontakte (EVU) ───────────────────────────────────────────────

    /** Liest alle Unternehmens-Kontakte vom Server. Ohne verknüpftes
     *  Unternehmen werden die gespeicherten Kontakte geleert. */
    suspend fun refreshCompanyContacts(token: String): Boolean {
        // Without a linked company, the cached contacts are wiped and the status explains why.
        val hasCompany = Repositories.company.company.value != null
        if (!hasCompany) {
            clearCompanyContacts()
            _companyContactsStatus.value = "Kein Unternehmen verknüpft"
            return false
        }
        return runCatching {
            val response = ApiClient.api.companyContacts(ApiClient.authHeader(token))
            if (!response.success) {
                _companyContactsStatus.value = "Server antwortete ohne Erfolg"
                return@runCatching false
            }
            // The company name is stamped on every entry as companySource and also stored under
            // its own preferences key.
            val source = response.unternehmen
            // The "company_" prefix keeps these ids apart from the "db_" ids of Room rows.
            val mapped = response.contacts.map { c ->
                PhonebookEntry(
                    uniqueId = "company_${c.id}",
                    ort = c.ort,
                    rl100 = c.rl100,
                    telefon = c.telefon,
                    mobil = c.mobil,
                    fax = c.fax,
                    basa = c.basa,
                    langwahl = c.langwahl,
                    ortsfunk = c.ortsfunk,
                    companySource = source,
                    notiz = c.notiz,
                )
            }
            // The flow is set before persisting, so collectors see the new list at once.
            _companyContacts.value = mapped
            persistCompanyContacts(mapped, source)
            _companyContactsStatus.value = "${mapped.size} EVU-Kontakte geladen ($source)"
            Log.d(TAG, "EVU contacts refreshed: ${mapped.size} for $source")
            true
        }.getOrElse {
            // HttpException shows only the status code, e.g. "HTTP 401". Otherwise the message is
            // used, then "unbekannt".
            val msg = (it as? HttpException)?.let { e -> "HTTP ${e.code()}" } ?: it.message ?: "unbekannt"
            _companyContactsStatus.value = "EVU-Kontakte-Sync fehlgeschlagen: $msg"
            Log.w(TAG, "company contacts failed: $msg")
            false
        }
    }

    /**
     * Clears memory and both preference keys. apply writes asynchronously.
     */
    fun clearCompanyContacts() {
        _companyContacts.value = emptyList()
        prefs.edit().remove(KEY_COMPANY_CONTACTS).remove(KEY_COMPANY_CONTACTS_NAME).apply()
    }

    /**
     * The whole list is stored as one Gson JSON array string, next to the company name.
     */
    private fun persistCompanyContacts(list: List<PhonebookEntry>, source: String) {
        prefs.edit()
            .putString(KEY_COMPANY_CONTACTS, gson.toJson(list))
            .putString(KEY_COMPANY_CONTACTS_NAME, source)
            .apply()
    }

    /**
     * Runs during construction. A missing key or unparsable JSON yields an empty list.
     */
    private fun loadCompanyContactsFromCache(): List<PhonebookEntry> {
        val raw = prefs.getString(KEY_COMPANY_CONTACTS, null) ?: return emptyList()
        return runCatching {
            gson.fromJson(raw, Array<PhonebookEntry>::class.java).toList()
        }.getOrDefault(emptyList())
    }

    // ── Beitrags-System: Bestätigung & Korrektur einreichen ────────────────

    /** Reicht eine Bestätigung für einen bestehenden EVU-Eintrag ein. */
    suspend fun submitConfirmation(
        token: String,
        entry: PhonebookDownloadEntry,
    ): Boolean = submit(token, PhonebookSubmissionType.CONFIRMATION, entry, null, null)

    /** Reicht eine Korrektur ein. */
    suspend fun submitCorrection(
        token: String,
        original: PhonebookDownloadEntry,
        proposed: PhonebookDownloadEntry,
        comment: String?,
    ): Boolean = submit(token, PhonebookSubmissionType.CORRECTION, original, proposed, comment)

    /**
     * The JSON body is built by hand. The original fields are always sent, the proposed fields
     * only when proposed is non-null (a confirmation passes null), and kommentar only when it is
     * non-blank. Null fields are sent as empty strings, not JSON null.
     */
    private suspend fun submit(
        token: String,
        type: PhonebookSubmissionType,
        original: PhonebookDownloadEntry,
        proposed: PhonebookDownloadEntry?,
        comment: String?,
    ): Boolean = runCatching {
        val sb = StringBuilder()
        sb.append("{")
        sb.append("\"typ\":\"${type.slug}\",")
        sb.append("\"original_rl100\":\"${escapeJson(original.rl100)}\",")
        sb.append("\"original_ort\":\"${escapeJson(original.ort)}\",")
        sb.append("\"original_telefon\":\"${escapeJson(original.telefon.orEmpty())}\",")
        sb.append("\"original_mobil\":\"${escapeJson(original.mobil.orEmpty())}\",")
        sb.append("\"original_fax\":\"${escapeJson(original.fax.orEmpty())}\",")
        sb.append("\"original_basa\":\"${escapeJson(original.basa.orEmpty())}\",")
        sb.append("\"original_langwahl\":\"${escapeJson(original.langwahl.orEmpty())}\",")
        sb.append("\"original_ortsfunk\":\"${escapeJson(original.ortsfunk.orEmpty())}\"")
        // The leading comma joins this block onto the last original field, which has no trailing
        // comma.
        if (proposed != null) {
            sb.append(",\"proposed_rl100\":\"${escapeJson(proposed.rl100)}\",")
            sb.append("\"proposed_ort\":\"${escapeJson(proposed.ort)}\",")
            sb.append("\"proposed_telefon\":\"${escapeJson(proposed.telefon.orEmpty())}\",")
            sb.append("\"proposed_mobil\":\"${escapeJson(proposed.mobil.orEmpty())}\",")
            sb.append("\"proposed_fax\":\"${escapeJson(proposed.fax.orEmpty())}\",")
            sb.append("\"proposed_basa\":\"${escapeJson(proposed.basa.orEmpty())}\",")
            sb.append("\"proposed_langwahl\":\"${escapeJson(proposed.langwahl.orEmpty())}\",")
            sb.append("\"proposed_ortsfunk\":\"${escapeJson(proposed.ortsfunk.orEmpty())}\"")
        }
        if (!comment.isNullOrBlank()) {
            sb.append(",\"kommentar\":\"${escapeJson(comment)}\"")
        }
        sb.append("}")
        // Sent as application/json.
        val body = sb.toString().toRequestBody("application/json".toMediaType())
        val response = ApiClient.api.phonebookSubmit(ApiClient.authHeader(token), body)
        // The result is the server's success flag. Any exception while building or sending gives
        // false.
        response.success
    }.getOrDefault(false)

    // ── Favoriten (lokal, SharedPreferences) ────────────────────────────────

    fun favoriteKeys(): Set<String> {
        // A missing or unparsable value yields an empty set.
        val raw = prefs.getString(KEY_FAVORITES, null) ?: return emptySet()
        return runCatching {
            // The TypeToken keeps the List<String> element type for Gson.
            gson.fromJson<List<String>>(raw, object : TypeToken<List<String>>() {}.type).toSet()
        }.getOrDefault(emptySet())
    }

    /**
     * Replaces the whole stored set.
     */
    fun setFavorites(keys: Set<String>) {
        prefs.edit().putString(KEY_FAVORITES, gson.toJson(keys.toList())).apply()
    }

    /**
     * Example: with {"a"}, toggling "a" gives {} and toggling "b" gives {"a","b"}.
     */
    fun toggleFavorite(key: String) {
        val current = favoriteKeys().toMutableSet()
        // add returns false when the key is already present, which switches to removal.
        if (!current.add(key)) current.remove(key)
        setFavorites(current)
    }

    companion object {
        private const val KEY_COMPANY_CONTACTS = "phonebook_company_contacts"
        private const val KEY_COMPANY_CONTACTS_NAME = "phonebook_company_contacts_name"
        private const val KEY_FAVORITES = "phonebook_favs"
        private const val TAG = "PhonebookRepo"
    }
}

// =====================================================
// EXTENSIONS (Mapper Entity <-> Domain)
// =====================================================
private fun PhonebookRowEntity.toDomain(rowId: Long): PhonebookEntry = PhonebookEntry(
    uniqueId = "db_$rowId",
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
 * Copies the shared contact fields. Fields such as uniqueId, companySource and notiz are not
 * carried over.
 */
fun toDownloadEntry(entry: PhonebookEntry): PhonebookDownloadEntry = with(entry) { PhonebookDownloadEntry(
    rl100 = rl100,
    ort = ort,
    telefon = telefon,
    mobil = mobil,
    fax = fax,
    basa = basa,
    langwahl = langwahl,
    ortsfunk = ortsfunk,
) }

/**
 * Backslashes are escaped first so the backslashes added for quotes and newlines are not doubled.
 * Example: a"b becomes a\"b, a newline becomes \n, and \r is dropped.
 */
internal fun escapeJson(value: String): String =
    value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "")
