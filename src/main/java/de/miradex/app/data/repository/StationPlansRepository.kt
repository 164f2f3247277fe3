/*
 * Downloads station-plan PDFs by code into the app's private file directory and keeps a list of
 * saved plans. The list lives in a StateFlow that observers read through saved, and it is mirrored
 * as a JSON array in SharedPreferences. The constructor seeds the flow from that JSON.
 * downloadPlan first writes the file, then updates the list, then persists it; delete removes the
 * file and the entry. The search methods only read the current list value.
 */
package de.miradex.app.data.repository

import android.content.Context
import com.google.gson.Gson
import de.miradex.app.R
import de.miradex.app.data.model.SavedStationPlan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Lädt Bahnhofspläne (PDF) von trassenfinder.de ins App-eigene Speicherverzeichnis
 * und verwaltet die Liste der lokal gespeicherten Pläne.
 *
 * URL-Schema:
 *   https://trassenfinder.de/apn/{DS100}
 */
class StationPlansRepository(private val context: Context) {

    private val prefs = context.getSharedPreferences("miradex_station_plans", Context.MODE_PRIVATE)
    private val gson = Gson()

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * load() runs while the object is being built, so prefs and gson must be declared above this
     * line or they would still be null here.
     */
    private val _saved = MutableStateFlow(load())
    val saved: StateFlow<List<SavedStationPlan>> = _saved.asStateFlow()

    /** Plan-Server aus den Einstellungen, Standard: R.string.plans_base_url. */
    private val plansBaseUrl: String
        get() = context.getSharedPreferences("miradex_prefs", Context.MODE_PRIVATE)
            .getString("plans_base_url", null) ?: context.getString(R.string.plans_base_url)

    /**
     * mkdirs runs on every call, so callers always get an existing directory; its result is
     * ignored.
     */
    fun getPlansDir(): File = File(context.filesDir, "station_plans").also { it.mkdirs() }

    fun pdfFile(plan: SavedStationPlan): File = File(getPlansDir(), plan.localFilename)

    /**
     * Versucht in gespeicherten Plänen einen Treffer zu finden (matchen auf
     * Code oder im Anzeigenamen).
     */
    fun findSaved(query: String): SavedStationPlan? {
        val q = query.trim()
        if (q.isEmpty()) return null
        val qUp = q.uppercase()
        val qLow = q.lowercase()
        // The first match in list order wins. Downloads are inserted at the front, so the newest
        // plan is preferred. A query such as "frank" matches a display name like "Frankfurt"
        // through contains.
        return _saved.value.firstOrNull {
            it.code.equals(qUp, ignoreCase = true) ||
                it.displayName.lowercase() == qLow ||
                it.displayName.lowercase().contains(qLow)
        }
    }

    /**
     * Compares the trimmed code without case, so " ffm" finds the plan stored as "FFM".
     */
    fun findSavedByCode(code: String): SavedStationPlan? =
        _saved.value.firstOrNull { it.code.equals(code.trim(), ignoreCase = true) }

    fun filterSaved(query: String): List<SavedStationPlan> {
        val q = query.trim()
        // A blank query returns the whole list rather than an empty one.
        if (q.isEmpty()) return _saved.value
        return _saved.value.filter { it.code.contains(q, true) || it.displayName.contains(q, true) }
    }

    /**
     * Lädt einen Plan von trassenfinder.de herunter und legt ihn unter
     * files/station_plans/{CODE}.pdf ab.
     */
    suspend fun downloadPlan(code: String, displayName: String): Result<SavedStationPlan> = withContext(Dispatchers.IO) {
        // Every exception thrown below, including the empty-code check, ends up as Result.failure
        // instead of propagating.
        runCatching {
            val cleanCode = code.trim().uppercase()
            if (cleanCode.isEmpty()) throw IllegalArgumentException("Leerer DS100-Code")

            val url = "${plansBaseUrl.trimEnd('/')}/apn/$cleanCode"
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 MiraDex-Android/1.0")
                .header("Accept", "application/pdf,*/*;q=0.8")
                .build()

            val response = try {
                client.newCall(request).execute()
            } catch (e: Throwable) {
                throw RuntimeException(
                    "Netzwerkfehler: ${e.message ?: e::class.simpleName ?: "unbekannt"}",
                    e,
                )
            }
            // use closes the response on every path, including the throws inside.
            response.use { resp ->
                if (!resp.isSuccessful) {
                    throw RuntimeException("Server antwortete mit HTTP ${resp.code}")
                }
                val body = resp.body ?: throw RuntimeException("Leere Antwort vom Server")
                val contentType = resp.header("Content-Type") ?: ""

                // The whole body is read into memory before any check runs.
                val bytes = body.bytes()
                if (bytes.isEmpty()) throw RuntimeException("Leere Datei")

                // Größen-Check zuerst, danach Magic-Bytes bzw. Content-Type:
                if (bytes.size < 1000) throw RuntimeException("Plan $cleanCode scheint nicht zu existieren (nur ${bytes.size} Byte)")

                // Magic-Bytes für PDF: %PDF
                val isPdfMagic = bytes.size > 4 && bytes[0] == '%'.code.toByte() && bytes[1] == 'P'.code.toByte() && bytes[2] == 'D'.code.toByte() && bytes[3] == 'F'.code.toByte()
                // A file is accepted if either the magic bytes or the Content-Type say PDF. An
                // HTML page of 1000 bytes or more served as text/html is rejected.
                if (!isPdfMagic && !contentType.contains("pdf", ignoreCase = true)) {
                    throw RuntimeException("Antwort ist kein PDF (Content-Type: $contentType)")
                }

                val filename = "$cleanCode.pdf"
                // A plan with the same code overwrites the existing file.
                val target = File(getPlansDir(), filename)
                target.writeBytes(bytes)

                val plan = SavedStationPlan(
                    code = cleanCode,
                    displayName = displayName.ifBlank { cleanCode },
                    localFilename = filename,
                    downloadedAt = System.currentTimeMillis(),
                )
                // Dropping any entry with the same code before inserting at index 0 keeps codes
                // unique and the list ordered newest first.
                _saved.update { list ->
                    list.filterNot { it.code == cleanCode }
                        .toMutableList()
                        .apply { add(0, plan) }
                }
                persist()
                plan
            }
        }
    }

    fun delete(plan: SavedStationPlan) {
        // The entry is removed even if deleting the file fails.
        pdfFile(plan).delete()
        _saved.update { list -> list.filterNot { it.code == plan.code } }
        persist()
    }

    private fun load(): List<SavedStationPlan> {
        // A missing key yields an empty list; malformed JSON does too, through getOrDefault.
        val json = prefs.getString(KEY, null) ?: return emptyList()
        return runCatching {
            gson.fromJson(json, Array<SavedStationPlan>::class.java)?.toList() ?: emptyList()
        }.getOrDefault(emptyList())
    }

    private fun persist() {
        // apply writes asynchronously, so the in-memory flow stays the source of truth.
        prefs.edit().putString(KEY, gson.toJson(_saved.value)).apply()
    }

    companion object {
        private const val KEY = "saved_station_plans"
    }
}
