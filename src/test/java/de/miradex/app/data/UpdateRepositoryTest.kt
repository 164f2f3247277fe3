/*
 * Checks UpdateRepository.checkForUpdate against the release the test server advertises. The app
 * runs as installed version 1 unless the shadow package manager says otherwise. setLatestRelease
 * takes the new version code, its name and the lowest supported version. Every check builds a new
 * repository, so skip and snooze choices made on another instance only count if they were stored.
 */
package de.miradex.app.data

import de.miradex.app.TestBase
import de.miradex.app.api.ApiClient
import de.miradex.app.data.repository.UpdateRepository
import de.miradex.app.data.repository.UpdateRepository.UpdateState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Rules: skip hides exactly one version, snooze hides until it runs out, mandatory ignores both. */
@RunWith(RobolectricTestRunner::class)
class UpdateRepositoryTest : TestBase() {
    /**
     * A new UpdateRepository per call, so the choices made through repo below have to be read back
     * from storage.
     */
    private fun check(): UpdateState = runBlocking { ApiClient.init(context); UpdateRepository(context).checkForUpdate() }
    /**
     * The cast throws if the state is not Available, so each use also asserts that an update was
     * found.
     */
    private fun suppressed() = (check() as UpdateState.Available).suppressed

    @Test fun `skip, snooze and mandatory`() {
        server.setLatestRelease(2, "1.1.0", 1)
        val repo = UpdateRepository(context)
        assertFalse(suppressed())
        repo.skipVersion(2)
        assertTrue(suppressed())
        server.setLatestRelease(3, "1.2.0", 1)
        assertFalse(suppressed())                      // a newer release shows again
        repo.snooze()
        assertTrue(suppressed())
        // A negative snooze argument, after which the check is no longer suppressed.
        repo.snooze(-1)
        assertFalse(suppressed())                      // snooze ran out
        // Both skip and snooze are set for version 3. The mandatory release still shows.
        repo.skipVersion(3); repo.snooze()
        server.setLatestRelease(3, "1.2.0", 2)         // installed 1 < min_supported 2: mandatory
        assertFalse(suppressed())
    }

    @Test fun `the installed version is up to date, no server is unknown`() {
        server.setLatestRelease(1, "1.0.0", 1)
        assertTrue(check() is UpdateState.UpToDate)
        // Raises the installed version code to 2 through Robolectric's shadow package manager.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).longVersionCode = 2
        server.setLatestRelease(2, "1.1.0", 2)          // installed 2 is current and not below min_supported
        assertTrue(check() is UpdateState.UpToDate)
        // Without a server the check reports Unknown instead of failing.
        server.stop()
        assertTrue(check() is UpdateState.Unknown)
    }
}
