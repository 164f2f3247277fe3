/*
 * Tests PZBRepository against a fresh StubServer from TestBase. Each test builds its own
 * repository and initialises ApiClient, so the calls reach the server URL that TestBase writes
 * into the preferences. The submission test reads the stored report back with a raw HTTP GET to
 * check the exact JSON. The failure test checks that nothing is stored. The template test checks
 * the mapping from keys and labels to kinds, and the return to a non-company template.
 */
package de.miradex.app.data

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import de.miradex.app.TestBase
import de.miradex.app.api.ApiClient
import de.miradex.app.data.model.CompanyTemplate
import de.miradex.app.data.model.CompanyTemplateField
import de.miradex.app.data.model.PZBAttachment
import de.miradex.app.data.model.PZBEntryStatus
import de.miradex.app.data.model.PZBFieldKind
import de.miradex.app.data.model.PZBFieldValue
import de.miradex.app.data.model.PZBForcedBrakingEntry
import de.miradex.app.data.repository.PZBRepository
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules: the body submitToCompany sends, its error path, and how a company template maps to field kinds. */
@RunWith(RobolectricTestRunner::class)
class PZBRepositoryTest : TestBase() {
    /**
     * ApiClient.init is needed here because these tests never call start(), and start()
     * initialises the client only when given an e-mail.
     */
    private fun repo() = PZBRepository(context).also { ApiClient.init(context) }
    /**
     * Label and key default to empty and null, so a CUSTOM value gets its anhang name from
     * whichever of the two a test sets.
     */
    private fun v(kind: PZBFieldKind, value: String, label: String = "", key: String? = null) =
        PZBFieldValue(kind = kind.slug, value = value, label = label, schluessel = key)

    /**
     * Reads element 0 of "reports" with the token's auth header; each test has a fresh server, so
     * that is the report just sent.
     */
    private fun reports(token: String): JsonObject = JsonParser.parseString(
        (URL(server.baseUrl + "api/company/pzb/reports").openConnection() as java.net.HttpURLConnection)
            .apply { setRequestProperty("Authorization", ApiClient.authHeader(token)) }.inputStream.reader().readText()
    ).asJsonObject.getAsJsonArray("reports")[0].asJsonObject

    @Test fun `submitToCompany sends kinds under their keys, the rest in anhang, and the files as attachments`() {
        val repo = repo()
        // Ten bytes, which the test later expects as datei_groesse 10.
        val file = File(context.filesDir, "scan.pdf").apply { writeBytes(ByteArray(10) { it.toByte() }) }
        // Two ZUGNUMMER values, the first empty: the expected zug_nummer "RB 4711" shows the empty
        // one does not win. "Lok Typ 2" should become the anhang key "lok_typ_2", and
        // FAHRZEUGNUMMER has no top-level field.
        val entry = PZBForcedBrakingEntry(
            values = listOf(
                v(PZBFieldKind.ZUGNUMMER, ""), v(PZBFieldKind.ZUGNUMMER, "RB 4711"),
                v(PZBFieldKind.STRECKENNUMMER, "3600"), v(PZBFieldKind.STRECKENKILOMETER, "12,4"),
                v(PZBFieldKind.URSACHE, "Signal \"Hp0\" übersehen"), v(PZBFieldKind.FAHRZEUGNUMMER, "146 001"),
                v(PZBFieldKind.CUSTOM, "ja", label = "Lok Typ 2"), v(PZBFieldKind.CUSTOM, "7", key = "wagen"),
            ),
            latitude = 50.1, longitude = 8.65,
            attachments = listOf(PZBAttachment(kind = "pdf", mimeType = "application/pdf", displayName = "Befund.pdf", localPath = file.path)),
        )
        // The token of a user who belongs to a company, which submitToCompany needs in order to
        // succeed.
        val token = server.tokenFor("lokf@mira-rail.de")
        val sent = runBlocking { repo.submitToCompany(token, entry) }.getOrThrow()

        // A fresh server numbers its first report 1.
        assertEquals(1, sent.serverReportId)
        assertEquals("eingereicht", sent.serverStatus)
        // single() also checks that exactly one entry was stored, now with status GEMELDET.
        assertEquals(PZBEntryStatus.GEMELDET, repo.entries.value.single().statusEnum)
        val r = reports(token)
        assertEquals("RB 4711", r["zug_nummer"].asString)
        assertEquals("3600", r["strecke"].asString)
        assertEquals("12,4", r["km_angabe"].asString)
        assertEquals("Signal \"Hp0\" übersehen", r["ursache"].asString)
        val anhang = r.getAsJsonObject("anhang")
        // The coordinates go into anhang next to the custom and vehicle fields, not into top-level
        // fields.
        assertEquals(setOf("fahrzeugnummer", "lok_typ_2", "wagen", "latitude", "longitude"), anhang.keySet())
        // 50.1 is sent with six decimals: "50.100000".
        assertEquals("50.100000", anhang["latitude"].asString)
        val att = r.getAsJsonArray("attachments")[0].asJsonObject
        assertEquals("Befund.pdf", att["datei_name"].asString)
        assertEquals(10, att["datei_groesse"].asInt)
    }

    @Test fun `submitToCompany fails without a company and leaves the entry unsaved`() {
        val repo = repo()
        // This user has no company, so the Result is expected to fail with a "Kein Unternehmen"
        // message.
        val result = runBlocking { repo.submitToCompany(server.tokenFor("test@miradex.de"), PZBForcedBrakingEntry()) }
        assertTrue(result.exceptionOrNull()?.message.orEmpty().contains("Kein Unternehmen"))
        // An empty list means the failure comes before anything is stored locally.
        assertTrue(repo.entries.value.isEmpty())
    }

    @Test fun `a company template maps its fields to kinds and becomes the effective template`() {
        val repo = repo()
        // Only "fs" is marked pflicht, which the test later expects as required on field 3.
        val felder = listOf("zug_nummer" to "Zugnummer", "strecke_km" to "Strecke km", "strecke" to "Strecke",
            "fs" to "Führerstand 1/2", "baureihe" to "BR", "datum" to "Datum", "notiz" to "Notiz", "x" to "Freitext")
            .map { (k, l) -> CompanyTemplateField(label = l, schluessel = k, pflicht = k == "fs") }
        repo.applyCompanyTemplate(CompanyTemplate(7, "zwangsbremsung", "EVU", null, felder))

        val t = repo.currentEffectiveTemplate()
        assertTrue(t.isCompany)
        // Expected mapping: "strecke_km" is STRECKENKILOMETER while "strecke" is STRECKENNUMMER,
        // "baureihe" is FAHRZEUGNUMMER and "notiz" is BEMERKUNG, while "datum" and "x" stay
        // CUSTOM.
        assertEquals(
            listOf(PZBFieldKind.ZUGNUMMER, PZBFieldKind.STRECKENKILOMETER, PZBFieldKind.STRECKENNUMMER, PZBFieldKind.FUEHRERSTAND,
                PZBFieldKind.FAHRZEUGNUMMER, PZBFieldKind.CUSTOM, PZBFieldKind.BEMERKUNG, PZBFieldKind.CUSTOM),
            t.fields.map { it.kindEnum },
        )
        // Field 3 is "fs", labelled "Führerstand 1/2", and is expected to get the "numbers" style.
        assertEquals("numbers", t.fields[3].fuehrerstandStyle)
        assertTrue(t.fields[3].required)
        // An entry built from the template keeps each field's key as templateFieldId and its
        // label.
        assertEquals(listOf("zug_nummer", "Zugnummer"), repo.buildEntryFromCurrentTemplate().values[0].let { listOf(it.templateFieldId, it.label) })
        // Passing null drops the company template, so the effective template is no longer the
        // company's.
        repo.applyCompanyTemplate(null)
        assertTrue(!repo.currentEffectiveTemplate().isCompany)
    }
}
