// Stand-in for the MiraDex app's backend and for the station-plan host, for the tests and the start
// example only (not part of the app). JDK HttpServer + Gson; all state lives in memory, seeded from
// the JSON files in stubs/server/data/ (read relative to the working directory, the repo root).
package de.miradex.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.random.Random

/** Seed and state records; snake_case names are the JSON keys of the data files and answers. */
class Fn(val id: Int = 0, val name: String = "", val slug: String = "", val globally_enabled: Boolean = true, val requires_permission: Boolean = false)
class Grant(val code: String = "", val rolle: String = "mitglied", val funktionen: List<Int> = emptyList())
class Weisung(val id: Int = 0, val titel: String = "", val text: String = "", val gueltig_bis: String? = null)
class User(
    var id: Int = 0, var email: String = "", var passwort: String = "", var anzeigename: String = "",
    var rolle: String = "user", var funktionen: MutableList<Int> = mutableListOf(), var verified: Boolean = true,
    var company_id: Int? = null, var company_rolle: String? = null,
    var verify_code: String? = null, var reset_code: String? = null,
)
class Company(
    val id: Int = 0, val name: String = "", val slug: String? = null,
    val kontakt_email: String? = null, val kontakt_telefon: String? = null,
    val invite_codes: List<Grant> = emptyList(), val templates: List<JsonObject> = emptyList(),
    val weisungen: List<Weisung> = emptyList(), val contacts: List<JsonObject> = emptyList(),
)
private class Seed(val functions: List<Fn> = emptyList(), val users: List<User> = emptyList(),
                   val unlock_codes: List<Grant> = emptyList(), val companies: List<Company> = emptyList())
private class Report(val userId: Int, val json: JsonObject)
private class HttpFail(val status: Int, message: String) : Exception(message)

class StubServer private constructor(private val dataDir: File) {
    private val gson = Gson()
    private val lock = Any()
    private fun <T> read(name: String, type: Class<T>): T = gson.fromJson(File(dataDir, name).readText(), type)
    private fun json(name: String): JsonObject = JsonParser.parseString(File(dataDir, name).readText()).asJsonObject

    private val functions = read("functions.json", Seed::class.java).functions
    private val accounts = read("accounts.json", Seed::class.java)
    private val users = accounts.users.toMutableList()
    private val unlockCodes = accounts.unlock_codes
    private val companies = read("companies.json", Seed::class.java).companies
    private val phonebook = json("phonebook.json")
    private val rl100 = json("rl100.json")
    private val release = json("android.json")
    /**
     * Tokens map to user ids and have no expiry check. A token stays valid until logout,
     * expireTokens, a password reset or account deletion removes it, even though sessionAnswer
     * reports a validity date 30 days ahead.
     */
    private val tokens = mutableMapOf<String, Int>()
    /**
     * No mail leaves the process. mail() only appends the text here under the lowercased address
     * and prints it, and mailbox and lastCode read it back.
     */
    private val mails = mutableMapOf<String, MutableList<String>>()
    private val confirmed = mutableSetOf<Pair<Int, Int>>() // (company weisung id, user id)
    private val reports = mutableListOf<Report>()
    /**
     * Phonebook submissions are kept only to detect repeats. Nothing here changes the phonebook
     * data that the catalog routes serve.
     */
    private val submissions = mutableListOf<Pair<Int, JsonObject>>()

    private lateinit var http: HttpServer
    private lateinit var pool: ExecutorService

    /** "http://localhost:PORT/", the value for the settings api_base_url and plans_base_url. */
    lateinit var baseUrl: String
        private set

    companion object {
        /** Starts a stub on [port] (0 = a free port) with the data files of [dataDir]. */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0, dataDir: File = File("stubs/server/data")): StubServer = StubServer(dataDir).apply {
            pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            http.executor = pool
            http.createContext("/") { handle(it) }
            http.start()
            baseUrl = "http://localhost:${http.address.port}/"
        }
    }

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    /** The mails "sent" to [email], oldest first (codes appear as "Code: 123456"). */
    fun mailbox(email: String): List<String> = synchronized(lock) { mails[email.lowercase()].orEmpty().toList() }

    /** The code of the newest mail to [email] that has one, or null. */
    fun lastCode(email: String): String? =
        mailbox(email).reversed().firstNotNullOfOrNull { Regex("Code: (\\d{6})").find(it)?.groupValues?.get(1) }

    /** Company side: sets a PZB report's status ("eingereicht", "erledigt", ...) and note. */
    fun setReportStatus(reportId: Int, status: String, note: String? = null): Boolean = synchronized(lock) {
        val r = reports.firstOrNull { it.json["id"].asInt == reportId }?.json ?: return false
        r.addProperty("status", status)
        r.addProperty("notiz_unternehmen", note)
        r.addProperty("erledigt_am", if (status == "erledigt") now() else null)
        true
    }

    /** Admin side: publishes another Android release (installed < [minSupported] makes it mandatory). */
    fun setLatestRelease(versionCode: Int, versionName: String, minSupported: Int): Unit = synchronized(lock) {
        release.addProperty("version_code", versionCode)
        release.addProperty("version_name", versionName)
        release.addProperty("min_supported", minSupported)
    }

    /** A fresh valid token for an existing user, as a login would give it. */
    fun tokenFor(email: String): String = synchronized(lock) { newToken(findUser(email) ?: error("no user $email")) }

    /** Invalidates every token of [email]: its next authenticated call gets HTTP 401. */
    fun expireTokens(email: String): Unit = synchronized(lock) {
        findUser(email)?.let { u -> tokens.values.removeAll { it == u.id } }
    }

    // ── HTTP ────────────────────────────────────────────────────────────────

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val bodyText = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            if (path.startsWith("/apn/")) return plan(ex, path.removePrefix("/apn/"))
            val (status, answer) = try {
                val body = if (bodyText.isBlank()) JsonObject() else JsonParser.parseString(bodyText).asJsonObject
                val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
                    .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
                // Every route runs under the one lock, so requests act on the in-memory state one
                // at a time. No change is ever written back to the data files.
                200 to synchronized(lock) {
                    route(ex.requestMethod + " " + path.removePrefix("/"), query, body, ex.requestHeaders.getFirst("Authorization"))
                }
            } catch (e: HttpFail) {
                e.status to mapOf("success" to false, "message" to e.message)
            }
            send(ex, status, "application/json; charset=utf-8", gson.toJson(answer).toByteArray())
        } catch (e: Exception) {
            e.printStackTrace()
            send(ex, 500, "application/json; charset=utf-8", gson.toJson(mapOf("success" to false, "message" to e.toString())).toByteArray())
        }
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /**
     * The PDF is generated from the matching rl100 entry on each request, not read from a stored
     * file. Only entries whose typ is Bf get a plan, and any other code gets 404.
     */
    private fun plan(ex: HttpExchange, code: String) {
        val station = rl100["entries"].asJsonArray.map { it.asJsonObject }.firstOrNull {
            it["abkuerzung"].asString.equals(code, ignoreCase = true) && it.str("typ").equals("Bf", ignoreCase = true)
        }
        if (station == null) send(ex, 404, "text/plain; charset=utf-8", "Kein Plan für $code".toByteArray())
        else send(ex, 200, "application/pdf", stationPlanPdf(station["abkuerzung"].asString, station.str("langname"), station.str("region")))
    }

    // ── Routes ──────────────────────────────────────────────────────────────

    private fun route(route: String, q: Map<String, String>, b: JsonObject, auth: String?): Any? {
        val me: User by lazy {
            tokens[auth?.removePrefix("Bearer ")?.trim()]?.let { id -> users.firstOrNull { it.id == id } }
                ?: throw HttpFail(401, "Anmeldung abgelaufen. Bitte melde dich erneut an.")
        }
        val company: Company? by lazy { companies.firstOrNull { it.id == me.company_id } }
        return when (route) {
            "GET api/android/latest" -> release.deepCopy().apply {
                remove("_about")
                addProperty("success", true)
                val url = str("apk_url")
                addProperty("apk_url", if (url.startsWith("http")) url else baseUrl + url)
                addProperty("mandatory", (q["installed"]?.toIntOrNull() ?: 0) < this["min_supported"].asInt)
            }
            "POST api/auth/login" -> {
                val u = findUser(b.str("email").trim())
                when {
                    u == null || u.passwort != b.str("passwort") -> fail("E-Mail-Adresse oder Passwort ist falsch.")
                    !u.verified -> {
                        mailVerifyCode(u)
                        mapOf("success" to false, "message" to "Bitte bestätige zuerst deine E-Mail-Adresse.",
                            "needs_verification" to true, "email" to u.email)
                    }
                    else -> sessionAnswer(u, "Angemeldet.", withToken = true)
                }
            }
            "POST api/auth/register" -> {
                val email = b.str("email").trim()
                if (findUser(email) != null) return fail("Diese E-Mail-Adresse ist bereits registriert.")
                val grant = b.str("code").trim().takeIf { it.isNotEmpty() }
                    ?.let { findGrant(unlockCodes, it) ?: return fail("Unbekannter Registrierungscode.") }
                val invite = b.str("company_invite").trim().takeIf { it.isNotEmpty() }
                    ?.let { findInvite(it) ?: return fail("Unbekannter Einladungscode.") }
                val u = User(id = (users.maxOfOrNull { it.id } ?: 0) + 1, email = email, passwort = b.str("passwort"),
                    anzeigename = b.str("anzeigename").trim(), verified = false)
                grant?.let { grantTo(u, it) }
                invite?.let { (c, g) -> link(u, c, g) }
                users += u
                mailVerifyCode(u)
                mapOf("success" to true, "message" to "Registrierung erfolgreich. Der Bestätigungscode wurde an $email gesendet.",
                    "needs_verification" to true, "email" to email)
            }
            "POST api/auth/verify-email" -> {
                val u = findUser(b.str("email").trim())
                if (u == null || u.verify_code == null || u.verify_code != b.str("code").trim()) return fail("Der Code ist ungültig.")
                u.verified = true
                u.verify_code = null
                sessionAnswer(u, "E-Mail-Adresse bestätigt.", withToken = true)
            }
            "POST api/auth/forgot-password" -> {
                val email = b.str("email").trim()
                findUser(email)?.let { u ->
                    u.reset_code = newCode()
                    mail(u.email, "Passwort zurücksetzen", "Hallo ${u.anzeigename},\nmit diesem Code setzt du dein Passwort zurück.\nCode: ${u.reset_code}")
                }
                ok("Falls ein Konto zu $email existiert, wurde ein Code gesendet.")
            }
            "POST api/auth/reset-password" -> {
                val u = findUser(b.str("email").trim())
                if (u == null || u.reset_code == null || u.reset_code != b.str("code").trim()) return fail("Der Code ist ungültig oder abgelaufen.")
                u.passwort = b.str("neues_passwort")
                u.reset_code = null
                tokens.values.removeAll { it == u.id }
                ok("Passwort geändert. Du kannst dich jetzt anmelden.")
            }
            "POST api/auth/logout" -> {
                me
                tokens.remove(auth!!.removePrefix("Bearer ").trim())
                ok("Abgemeldet.")
            }
            "POST api/auth/change-password" -> {
                if (me.passwort != b.str("altes_passwort")) return fail("Das alte Passwort ist falsch.")
                me.passwort = b.str("neues_passwort")
                ok("Passwort geändert.")
            }
            "GET api/auth/session" -> sessionAnswer(me, "Sitzung gültig.", withToken = false)
            "POST api/account/delete" -> {
                users.remove(me)
                tokens.values.removeAll { it == me.id }
                ok("Dein Konto wurde gelöscht.")
            }
            "POST api/account/export" -> {
                mail(me.email, "Dein Datenexport", gson.toJson(mapOf("user" to userJson(me), "unternehmen" to company?.name,
                    "pzb_meldungen" to reports.filter { it.userId == me.id }.map { it.json })))
                ok("Dein Datenexport wird vorbereitet und an ${me.email} gesendet.")
            }
            "POST api/account/unlock" -> {
                val g = findGrant(unlockCodes, b.str("code").trim()) ?: return fail("Unbekannter Freischaltcode.")
                val added = grantTo(me, g)
                val names = functions.filter { it.id in added }.joinToString(", ") { it.name }
                sessionAnswer(me, if (added.isEmpty()) "Alle Funktionen dieses Codes sind bereits freigeschaltet." else "Freigeschaltet: $names", withToken = false)
            }
            "GET api/company/info" -> mapOf("success" to true, "company" to company?.let { companyJson(it, me) },
                "message" to if (company == null) "Kein Unternehmen verknüpft." else null)
            "POST api/company/redeem" -> {
                val (c, g) = findInvite(b.str("code").trim()) ?: return fail("Unbekannter Einladungscode.")
                link(me, c, g)
                mapOf("success" to true, "message" to "Du bist jetzt mit ${c.name} verknüpft.", "company" to companyJson(c, me))
            }
            "POST api/company/leave" -> {
                val c = company ?: return fail("Kein Unternehmen verknüpft.")
                me.company_id = null
                me.company_rolle = null
                ok("Du hast ${c.name} verlassen.")
            }
            "GET api/company/contacts" -> company?.let { mapOf("success" to true, "unternehmen" to it.name, "contacts" to it.contacts) }
                ?: mapOf("success" to false, "unternehmen" to "", "contacts" to emptyList<Any>())
            "GET api/company/templates" -> mapOf("success" to (company != null), "templates" to
                company?.templates.orEmpty().filter { q["typ"].isNullOrBlank() || it.str("typ") == q["typ"] })
            "GET api/company/weisungen" -> mapOf("success" to (company != null), "weisungen" to company?.weisungen.orEmpty().map { w ->
                mapOf("id" to w.id, "titel" to w.titel, "text" to w.text, "gueltig_bis" to w.gueltig_bis,
                    "is_confirmed" to ((w.id to me.id) in confirmed),
                    "is_expired" to (w.gueltig_bis?.let { LocalDate.parse(it).isBefore(LocalDate.now()) } ?: false))
            })
            "POST api/company/weisungen/confirm" -> {
                val id = (b["weisung_id"] ?: b["id"])?.asInt
                val w = company?.weisungen?.firstOrNull { it.id == id } ?: return fail("Unbekannte Weisung.")
                confirmed += w.id to me.id
                ok("Weisung \"${w.titel}\" bestätigt.")
            }
            "POST api/company/pzb/submit" -> {
                val c = company ?: return fail("Kein Unternehmen verknüpft.")
                val id = reports.size + 1
                val r = JsonObject()
                r.addProperty("id", id)
                listOf("ereignis_datum", "ereignis_uhrzeit", "zug_nummer", "strecke", "km_angabe", "signal_bezeichnung", "ursache", "bemerkungen")
                    .forEach { k -> b[k]?.let { r.add(k, it) } }
                b["anhang"]?.let { r.add("anhang", it) }
                r.addProperty("status", "eingereicht")
                r.addProperty("erstellt_am", now())
                r.addProperty("eingereicht_am", now())
                // The attachment bytes are decoded only to count their size and are then dropped.
                // Stored reports list each attachment's name, kind, MIME type and size, never its
                // content.
                r.add("attachments", JsonArray().apply {
                    (b["attachments"]?.asJsonArray ?: JsonArray()).forEachIndexed { i, a ->
                        val o = a.asJsonObject
                        add(gson.toJsonTree(mapOf("id" to i + 1, "kind" to o.str("kind"), "datei_name" to o.str("display_name"),
                            "datei_groesse" to Base64.getDecoder().decode(o.str("data_base64")).size,
                            "mime_type" to o.str("mime_type"), "erstellt_am" to now())))
                    }
                })
                reports += Report(me.id, r)
                mapOf("success" to true, "message" to "Meldung an ${c.name} übermittelt.", "report_id" to id, "status" to "eingereicht")
            }
            "GET api/company/pzb/reports" -> mapOf("success" to true, "reports" to reports.filter { it.userId == me.id }.map { it.json })
            "GET api/phonebook/version" -> me.let { catalog(phonebook, entries = false) }
            "GET api/phonebook/download" -> me.let { catalog(phonebook, entries = true) }
            "POST api/phonebook/submit" -> {
                val earlier = submissions.indexOfFirst { it.first == me.id && it.second == b }
                if (earlier < 0) submissions += me.id to b
                val correction = b.str("typ") == "correction"
                mapOf("success" to true, "duplicate" to (earlier >= 0),
                    "submission_id" to (if (earlier >= 0) earlier else submissions.size - 1) + 1,
                    "message" to when {
                        earlier >= 0 -> "Diese Meldung liegt bereits vor."
                        correction -> "Danke! Deine Korrektur für ${b.str("original_ort")} wird geprüft."
                        else -> "Danke für deine Bestätigung von ${b.str("original_ort")}."
                    })
            }
            "GET api/rl100/version" -> me.let { catalog(rl100, entries = false) }
            "GET api/rl100/download" -> me.let { catalog(rl100, entries = true) }
            else -> throw HttpFail(404, "Unbekannte Route: $route")
        }
    }

    // ── State helpers ───────────────────────────────────────────────────────

    private fun JsonObject.str(key: String): String = get(key)?.takeUnless { it.isJsonNull }?.asString ?: ""
    private fun ok(message: String) = mapOf("success" to true, "message" to message)
    private fun fail(message: String) = mapOf("success" to false, "message" to message)
    private fun now() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    /**
     * Codes are random six-digit numbers with no time limit. A verify or reset code stays valid
     * until it is used, whatever the reset error message says about expiry.
     */
    private fun newCode() = Random.nextInt(100000, 1000000).toString()
    private fun findUser(email: String) = users.firstOrNull { it.email.equals(email, ignoreCase = true) }
    private fun findGrant(list: List<Grant>, code: String) = list.firstOrNull { it.code.equals(code, ignoreCase = true) }
    private fun findInvite(code: String): Pair<Company, Grant>? =
        companies.firstNotNullOfOrNull { c -> findGrant(c.invite_codes, code)?.let { c to it } }

    private fun newToken(u: User): String = UUID.randomUUID().toString().replace("-", "").also { tokens[it] = u.id }

    /** Adds the grant's functions to [u]; returns the ids that were new. */
    private fun grantTo(u: User, g: Grant): List<Int> = g.funktionen.filter { it !in u.funktionen }.also { u.funktionen += it }

    private fun link(u: User, c: Company, g: Grant) {
        u.company_id = c.id
        u.company_rolle = g.rolle
        grantTo(u, g)
    }

    private fun mail(to: String, subject: String, text: String) {
        val m = "An: $to\nBetreff: MiraDex – $subject\n\n$text"
        mails.getOrPut(to.lowercase()) { mutableListOf() } += m
        println("[stub-server mail]\n$m\n")
    }

    private fun mailVerifyCode(u: User) {
        if (u.verify_code == null) u.verify_code = newCode()
        mail(u.email, "E-Mail-Adresse bestätigen", "Hallo ${u.anzeigename},\nbitte bestätige deine E-Mail-Adresse in der App.\nCode: ${u.verify_code}")
    }

    private fun userJson(u: User) = mapOf("id" to u.id, "email" to u.email, "anzeigename" to u.anzeigename,
        "rolle" to u.rolle, "funktionen" to u.funktionen.sorted().joinToString(";"))

    private fun sessionAnswer(u: User, message: String, withToken: Boolean): Map<String, Any?> = mapOf(
        "success" to true, "message" to message, "user" to userJson(u), "function_states" to functions,
    ) + if (withToken) mapOf("token" to newToken(u),
        "token_gueltig_bis" to LocalDateTime.now().plusDays(30).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))) else emptyMap()

    private fun companyJson(c: Company, u: User) = mapOf("id" to c.id, "name" to c.name, "slug" to c.slug,
        "rolle" to (u.company_rolle ?: "mitglied"), "kontakt_email" to c.kontakt_email, "kontakt_telefon" to c.kontakt_telefon)

    private fun catalog(data: JsonObject, entries: Boolean): JsonObject = JsonObject().apply {
        val list: JsonElement = data["entries"]
        addProperty("success", true)
        add("version", data["version"])
        add("published_ts", data["published_ts"])
        addProperty("total_entries", list.asJsonArray.size())
        if (entries) add("entries", list.deepCopy()) else add("notes", data["notes"])
    }
}
