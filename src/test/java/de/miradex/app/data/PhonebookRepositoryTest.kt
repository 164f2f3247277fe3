/*
 * Runs the phonebook and RL100 repositories against the test server from TestBase, with real Room
 * storage under Robolectric. Each test first calls setUp, which resets the cache, so every refresh
 * starts from version 0 and downloads again. The tests then drive refreshIfNeeded, search and the
 * favourite calls on the shared Repositories.phonebook. EVU contacts enter the phonebook's search
 * and favourites only after Repositories.company.refresh has loaded them.
 */
package de.miradex.app.data

import de.miradex.app.TestBase
import de.miradex.app.api.ApiClient
import de.miradex.app.data.db.AppDatabase
import de.miradex.app.data.db.PhonebookMeta
import de.miradex.app.data.db.Rl100Meta
import de.miradex.app.data.repository.Repositories
import de.miradex.app.data.repository.Rl100Repository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules: version-checked sync into Room, search ranking with EVU contacts, favourites. */
@RunWith(RobolectricTestRunner::class)
class PhonebookRepositoryTest : TestBase() {
    /**
     * Lazy, so the token is only requested from TestBase's server once a test body runs.
     */
    private val token by lazy { server.tokenFor("lokf@mira-rail.de") }

    /** Room's instance outlives a test: start every test from an empty cache with version 0. */
    private fun setUp() = runBlocking {
        Repositories.init(context); ApiClient.init(context)
        // A meta row with version 0 is older than any version the server offers, so the next
        // refreshIfNeeded downloads.
        AppDatabase.get(context).phonebookDao().apply { clear(); upsertMeta(PhonebookMeta(0, 0, 0, null)) }
        AppDatabase.get(context).rl100Dao().apply { clear(); upsertMeta(Rl100Meta(0, 0, 0, null)) }
    }

    @Test fun `refreshIfNeeded downloads only a newer version`() = runBlocking {
        setUp()
        val pb = Repositories.phonebook
        // Local version 0 is older than the server's, so the first call downloads and returns
        // true. It stores version 3, and an empty query without company entries then lists all ten
        // rows.
        assertTrue(pb.refreshIfNeeded(token))
        assertEquals(3, pb.currentVersion())
        assertEquals(10, pb.search("", includeCompany = false).size)
        // Same version on both sides, so nothing is downloaded and the call returns false.
        assertFalse(pb.refreshIfNeeded(token))
        val rl = Rl100Repository(context)
        // Only the meta row is written, with no entries. That the later search stays empty shows
        // refreshIfNeeded decides by version alone.
        AppDatabase.get(context).rl100Dao().upsertMeta(Rl100Meta(version = 9, totalEntries = 0, publishedTs = null))
        assertFalse(rl.refreshIfNeeded(token))                     // local 9 is newer than the server's 5
        assertTrue(rl.search("").isEmpty())
        // Local 4 is below the server's 5, so the next call downloads and the one after it has
        // nothing to fetch.
        AppDatabase.get(context).rl100Dao().upsertMeta(Rl100Meta(version = 4, totalEntries = 0, publishedTs = null))
        assertTrue(rl.refreshIfNeeded(token))
        assertFalse(rl.refreshIfNeeded(token))
        assertTrue(rl.searchStations("FF").first { it.abk == "FF" }.isSelectableForPlan())
        // An invalid token makes refreshIfNeeded return false rather than throw.
        assertFalse(pb.refreshIfNeeded("ungueltig"))
    }

    @Test fun `search ranks exact RL100, then Ort prefix, EVU contacts first within a rank`() = runBlocking {
        setUp()
        Repositories.phonebook.refreshIfNeeded(token)
        Repositories.company.refresh(token)                        // loads the EVU contacts
        // A local helper with its own runBlocking. It is nested inside the test's runBlocking and
        // returns only the ort of each hit.
        fun titles(q: String) = runBlocking { Repositories.phonebook.search(q).map { it.ort } }
        // For "ff", the exact RL100 hits come first, with the EVU contact "Disposition Frankfurt"
        // ahead of the phonebook row. The other matches follow.
        assertEquals(listOf("Disposition Frankfurt", "Frankfurt (Main) Hbf Fahrdienstleiter",
            "Triebfahrzeugführer-Leitstelle", "Frankfurt (Main) Süd Fahrdienstleiter"), titles("ff"))
        // For "Fra", the two phonebook rows whose ort starts with the query rank above
        // "Disposition Frankfurt". That entry contains "Fra" only inside its ort.
        assertEquals(listOf("Frankfurt (Main) Hbf Fahrdienstleiter", "Frankfurt (Main) Süd Fahrdienstleiter",
            "Disposition Frankfurt"), titles("Fra"))
    }

    @Test fun `favourites are per source and entry, toggling twice removes`() = runBlocking {
        setUp()
        val pb = Repositories.phonebook
        pb.refreshIfNeeded(token)
        Repositories.company.refresh(token)
        // The FF search, narrowed to rl100 == "FF", is destructured into its first two hits. By
        // the ranking above, the EVU contact comes first and the phonebook row second.
        val (company, book) = pb.search("FF").filter { it.rl100 == "FF" }
        pb.toggleFavorite(book.favoriteKey)
        // favoriteKey differs between the two sources, so marking the phonebook row leaves the EVU
        // contact with the same RL100 unmarked.
        assertEquals(listOf(book.ort), pb.favoriteEntries().map { it.ort })   // same RL100 in the EVU list is not a favourite
        pb.toggleFavorite(company.favoriteKey)
        // With both marked, favoriteEntries lists the EVU contact before the phonebook row.
        assertEquals(listOf(company.ort, book.ort), pb.favoriteEntries().map { it.ort })
        // favoriteEntries takes an optional query that filters the favourites.
        assertEquals(listOf(company.ort), pb.favoriteEntries("uhr").map { it.ort })  // matches the note
        pb.toggleFavorite(book.favoriteKey)
        // A second toggle on the same key removes it, so only the company key is left in
        // favoriteKeys.
        assertEquals(setOf(company.favoriteKey), pb.favoriteKeys())
    }
}
