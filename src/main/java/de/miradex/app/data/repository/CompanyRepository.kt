/*
 * Keeps the logged-in user's company info and its Weisungen in StateFlows. Both are seeded at
 * construction from JSON in a private SharedPreferences file and written back after successful
 * server responses. refresh drives the sync in order: company info first, then Weisungen and
 * templates, then company contacts. When the server reports no company or success=false, local
 * state is reset and the phonebook and PZB repositories are told to drop company data. Templates
 * of type "zwangsbremsung" are handed to Repositories.pzb, with the outcome exposed through
 * templateSyncStatus, and exceptions are caught rather than thrown to callers.
 */
package de.miradex.app.data.repository

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import de.miradex.app.api.ApiClient
import de.miradex.app.data.model.CompanyInfo
import de.miradex.app.data.model.CompanyWeisung
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Persistiert die Firmen-Zuordnung des eingeloggten Users sowie die Weisungen.
 */
class CompanyRepository(context: Context) {

    /**
     * clear() wipes every key in this file, so anything else stored here would be dropped along
     * with the company data.
     */
    private val prefs = context.getSharedPreferences("miradex_company", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Must stay below prefs and gson: property initializers run in declaration order, and
     * loadCompany reads both during construction.
     */
    private val _company = MutableStateFlow(loadCompany())
    val company: StateFlow<CompanyInfo?> = _company.asStateFlow()

    private val _weisungen = MutableStateFlow(loadWeisungen())
    val weisungen: StateFlow<List<CompanyWeisung>> = _weisungen.asStateFlow()

    /**
     * Sync-Status der Firmen-Templates.
     * Wird von `refreshTemplates()` befuellt.
     */
    private val _templateSyncStatus = MutableStateFlow<TemplateSyncStatus>(TemplateSyncStatus.Never)
    val templateSyncStatus: StateFlow<TemplateSyncStatus> = _templateSyncStatus.asStateFlow()

    /**
     * Lade aktuelle Firma, Weisungen, Templates und Firmenkontakte vom Server.
     * Fehler werden verschluckt.
     */
    suspend fun refresh(token: String) {
        // Any exception here, including from the phonebook or PZB calls, silently ends the
        // refresh, possibly after _company was already updated; the returns exit refresh itself.
        runCatching {
            val resp = ApiClient.api.companyInfo(ApiClient.authHeader(token))
            if (resp.success) {
                _company.value = resp.company
                persistCompany(resp.company)
                // success=true with a null company means the user no longer belongs to a company;
                // the return skips the company-contacts load at the end.
                if (resp.company == null) {
                    // User keine Firma mehr -> Weisungen und Company-Kontakte entfernen
                    _weisungen.value = emptyList()
                    prefs.edit().remove(KEY_WEISUNGEN).apply()
                    Repositories.phonebook.clearCompanyContacts()
                    Repositories.pzb.applyCompanyTemplate(null)
                    return
                } else {
                    refreshWeisungen(token)
                    // Firmen-Templates laden und ans PZB-Repo propagieren
                    refreshTemplates(token)
                }
            } else {
                // A success=false response is treated like a logout of the company and resets all
                // cached company state.
                clear()
                runCatching { Repositories.phonebook.clearCompanyContacts() }
                return
            }
            // danach Firmenkontakte vom Server laden
            runCatching { Repositories.phonebook.refreshCompanyContacts(token) }
        }
    }

    /**
     * Laedt die Firmen-Templates mit Diagnose-Logging und setzt den
     * Sync-Status (Erfolg oder Fehlermeldung).
     */
    suspend fun refreshTemplates(token: String) {
        runCatching {
            val resp = ApiClient.api.companyTemplates(ApiClient.authHeader(token), "zwangsbremsung")
            Log.d(TAG, "companyTemplates success=${resp.success} count=${resp.templates.size}")
            resp.templates.forEachIndexed { idx, t ->
                Log.d(TAG, "  [$idx] id=${t.id} typ=${t.typ} name=${t.name} felder=${t.felder.size}")
            }
            if (!resp.success) {
                _templateSyncStatus.value = TemplateSyncStatus.Error(
                    "Server antwortete success=false",
                    System.currentTimeMillis(),
                )
                return
            }
            // If no template has this typ, null is passed on, just as in the no-company path. For
            // example, 3 templates with none matching gives Success(3, 0, now).
            val zb = resp.templates.firstOrNull { it.typ == "zwangsbremsung" }
            Repositories.pzb.applyCompanyTemplate(zb)
            _templateSyncStatus.value = TemplateSyncStatus.Success(
                resp.templates.size,
                zb?.felder?.size ?: 0,
                System.currentTimeMillis(),
            )
        }.onFailure { t ->
            Log.w(TAG, "companyTemplates failed", t)
            // Falls back to the exception class name when the message is null, e.g.
            // "SocketTimeoutException".
            _templateSyncStatus.value = TemplateSyncStatus.Error(
                t.message ?: t.javaClass.simpleName,
                System.currentTimeMillis(),
            )
        }
    }

    /** Separater Refresh fuer Weisungen. */
    suspend fun refreshWeisungen(token: String) {
        // On success=false or an exception the cached list and its persisted copy stay unchanged.
        runCatching {
            val resp = ApiClient.api.companyWeisungen(ApiClient.authHeader(token))
            if (resp.success) {
                _weisungen.value = resp.weisungen
                prefs.edit().putString(KEY_WEISUNGEN, gson.toJson(resp.weisungen)).apply()
            }
        }
    }

    /**
     * Quittiere eine Weisung; bei Erfolg werden die Weisungen neu geladen.
     */
    suspend fun confirmWeisung(token: String, id: Int): Boolean {
        return runCatching {
            // id is an Int, so direct interpolation yields valid JSON, e.g. {"weisung_id":42}.
            val body = """{"weisung_id":$id}""".toRequestBody("application/json".toMediaType())
            val resp = ApiClient.api.companyWeisungConfirm(ApiClient.authHeader(token), body)
            // Returns true even if this reload fails, because refreshWeisungen swallows its own
            // errors.
            if (resp.success) refreshWeisungen(token)
            resp.success
        }.getOrDefault(false)
    }

    /** Erzwinge Cache-Leerung. */
    fun clear() {
        _company.value = null
        _weisungen.value = emptyList()
        // Also removes the persisted company, so a new instance starts with null and an empty
        // list.
        prefs.edit().clear().apply()
        // Company-bezogene Phonebook-Eintraege mit raeumen
        runCatching { Repositories.phonebook.clearCompanyContacts() }
        // Each call is wrapped separately so a failure in the phonebook cleanup does not skip
        // resetting the PZB template.
        runCatching { Repositories.pzb.applyCompanyTemplate(null) }
    }

    /**
     * Anzahl unquittierter, nicht abgelaufener Weisungen.
     */
    val unconfirmedCount: Int
        get() = _weisungen.value.count { !it.isConfirmed && !it.isExpired }

    private fun loadCompany(): CompanyInfo? {
        // A missing key and unparsable JSON both yield null.
        val raw = prefs.getString(KEY_COMPANY, null) ?: return null
        return runCatching { gson.fromJson(raw, CompanyInfo::class.java) }.getOrNull()
    }

    private fun persistCompany(c: CompanyInfo?) {
        prefs.edit().apply {
            // Null removes the key instead of storing a JSON null, so loadCompany treats it as
            // absent.
            if (c == null) remove(KEY_COMPANY) else putString(KEY_COMPANY, gson.toJson(c))
            apply()
        }
    }

    private fun loadWeisungen(): List<CompanyWeisung> {
        val raw = prefs.getString(KEY_WEISUNGEN, null) ?: return emptyList()
        return runCatching {
            // Parsed as an array because a List's element type is erased at runtime and cannot be
            // passed as a class literal.
            gson.fromJson(raw, Array<CompanyWeisung>::class.java).toList()
        }.getOrNull() ?: emptyList()
    }

    companion object {
        private const val TAG = "CompanyRepo"
        private const val KEY_COMPANY = "company_info"
        private const val KEY_WEISUNGEN = "company_weisungen"
    }
}
