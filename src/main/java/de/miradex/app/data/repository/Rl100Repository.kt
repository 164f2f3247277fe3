package de.miradex.app.data.repository

import android.content.Context
import de.miradex.app.api.ApiClient
import de.miradex.app.data.db.AppDatabase
import de.miradex.app.data.db.Rl100Meta
import de.miradex.app.data.db.Rl100RowEntity
import de.miradex.app.data.model.RL100Station
import de.miradex.app.data.model.Rl100Entry

class Rl100Repository(context: Context) {

    private val db = AppDatabase.get(context)
    private val dao = db.rl100Dao()

    /** Leere Suche liefert alle Einträge bis zum Limit. */
    suspend fun search(query: String, limit: Int = 250): List<Rl100Entry> {
        val q = query.trim()
        // Example: the query "  FF " is trimmed and sent as the pattern "%FF%".
        val rows = if (q.isEmpty()) dao.all(limit) else dao.search("%$q%", limit)
        return rows.map { it.toDomain() }
    }

    suspend fun searchStations(query: String): List<RL100Station> {
        val q = query.trim()
        // Unlike search, an empty query returns nothing here, and at most 100 stations come back.
        // The station's name has to match too (DAO search; searchStations leaves langname out).
        if (q.isEmpty()) return emptyList()
        val rows = dao.search("%$q%", 100)
        // Both name and kurzname take langname, and a missing typ becomes an empty string.
        return rows.map { RL100Station(
            abk = it.abkuerzung,
            name = it.langname,
            kurzname = it.langname,
            typ = it.typ ?: "",
        ) }
    }

    suspend fun byAbk(abk: String): Rl100Entry? = dao.byAbk(abk)?.toDomain()

    suspend fun refreshIfNeeded(token: String): Boolean {
        // Any thrown error, whether from the network or the database, is caught and returns false,
        // just like "no newer version".
        return try {
            val version = ApiClient.api.rl100Version(ApiClient.authHeader(token))
            // With no stored meta the local version counts as 0. Example: local 3 and server 3
            // returns false without downloading.
            val localVersion = dao.metaOnce()?.version ?: 0
            if (!version.success || version.version <= localVersion) return false
            val download = ApiClient.api.rl100Download(ApiClient.authHeader(token))
            if (!download.success) return false
            // Clearing first makes the download replace the whole table rather than merge with the
            // old rows.
            dao.clear()
            dao.insertAll(download.entries.map {
                Rl100RowEntity(
                    abkuerzung = it.abkuerzung,
                    langname = it.langname,
                    typ = it.typ,
                    region = it.region,
                    notizen = it.notizen,
                )
            })
            // Meta is written after the rows, so the stored version advances only once insertAll
            // has returned.
            dao.upsertMeta(Rl100Meta(
                version = download.version,
                totalEntries = download.totalEntries,
                publishedTs = download.publishedTs,
            ))
            true
        } catch (_: Throwable) { false }
    }
}

private fun Rl100RowEntity.toDomain() = Rl100Entry(
    abkuerzung = abkuerzung, langname = langname, typ = typ, region = region, notizen = notizen
)
