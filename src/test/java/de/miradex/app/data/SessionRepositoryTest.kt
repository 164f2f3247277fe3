/*
 * Checks how SessionRepository restores a login from the "miradex_secure" shared preferences, and
 * how a 401 through ApiClient ends it. The first test builds a fresh SessionRepository after each
 * change to the preferences to see what a new start reads. A malformed function-state entry is
 * dropped, while an unreadable user or a missing token means not logged in. The second test wires
 * Repositories and ApiClient together and lets the server expire the user's tokens.
 */
package de.miradex.app.data

import android.content.Context
import de.miradex.app.TestBase
import de.miradex.app.api.ApiClient
import de.miradex.app.data.model.FunctionState
import de.miradex.app.data.model.UserSession
import de.miradex.app.data.repository.Repositories
import de.miradex.app.data.repository.SessionRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules: which cached sessions count as logged in, and how an HTTP 401 ends the session. */
@RunWith(RobolectricTestRunner::class)
class SessionRepositoryTest : TestBase() {
    private val user = UserSession(1, "a@b.de", "A", "user", "3;7")
    /**
     * Function state with id 3, looked up again through state(3) after the reload.
     */
    private val fs = FunctionState(3, "Telefonbuch", "telefonbuch", true, false)
    /**
     * Same preference file the repository reads. Edits here change what the next constructed
     * instance loads.
     */
    private fun prefs() = context.getSharedPreferences("miradex_secure", Context.MODE_PRIVATE)

    @Test fun `cached user rules`() {
        val s = SessionRepository(context)
        // No session has been saved yet, so marking it expired has no effect.
        s.markSessionExpired()
        assertFalse(s.sessionExpired.value)             // not logged in: ignored
        s.save("t1", user, listOf(fs))
        // A new instance reads the values the first one saved.
        val cached = SessionRepository(context)
        assertTrue(cached.isLoggedIn.value)
        assertEquals("t1", cached.token)
        assertEquals(fs, cached.state(3))
        // updateCachedUser passes no function states. The next instance still loads the saved
        // ones.
        cached.updateCachedUser(user.copy(anzeigename = "B"))
        assertEquals(listOf(fs), SessionRepository(context).functionStates.value)   // null keeps the states
        // A malformed function-state entry leaves the login intact with an empty list.
        prefs().edit().putString("cached_function_states", "{kaputt").commit()
        SessionRepository(context).let { assertTrue(it.isLoggedIn.value); assertTrue(it.functionStates.value.isEmpty()) }
        prefs().edit().putString("cached_user", "{kaputt").commit()
        assertFalse(SessionRepository(context).isLoggedIn.value)                   // token without readable user
        // Saves again so a readable user exists, then deletes only the token.
        s.save("t1", user, emptyList()); prefs().edit().remove("api_token").commit()
        assertFalse(SessionRepository(context).isLoggedIn.value)                   // user without token
    }

    @Test fun `401 to a call with the token marks expired and logs out`() {
        // Both singletons are initialised so that a 401 seen by ApiClient reaches
        // Repositories.session.
        Repositories.init(context); ApiClient.init(context)
        val token = server.tokenFor("lokf@mira-rail.de")
        Repositories.session.save(token, user, listOf(fs))
        assertTrue(runBlocking { ApiClient.api.session(ApiClient.authHeader(token)) }.isSuccessful)
        assertTrue(Repositories.session.isLoggedIn.value)
        // From here on, the server rejects every token it issued for this user.
        server.expireTokens("lokf@mira-rail.de")
        // The same call now returns 401, which marks the session expired, logs it out and clears
        // the token.
        assertEquals(401, runBlocking { ApiClient.api.session(ApiClient.authHeader(token)) }.code())
        assertTrue(Repositories.session.sessionExpired.value)
        assertFalse(Repositories.session.isLoggedIn.value)
        assertNull(Repositories.session.token)
    }
}
