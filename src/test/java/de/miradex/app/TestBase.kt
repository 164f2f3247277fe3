package de.miradex.app

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.miradex.app.api.ApiClient
import de.miradex.app.data.model.LoginBody
import de.miradex.app.data.repository.Repositories
import de.miradex.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule

/**
 * Runs the app as the host does: a fresh stub server per test, the app's settings pointed at it, then
 * MainActivity. Tests find texts with the compose rule; network answers arrive off the main thread, so
 * [waitForText] waits for them.
 */
abstract class TestBase {
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var server: StubServer
    var scenario: ActivityScenario<MainActivity>? = null
    val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun startServer() {
        // FileProvider caches each authority's roots statically; every Robolectric test has new app folders.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        server = StubServer.start()
        server.setLatestRelease(1, "1.0.0", 1) // no update dialog over the screens; the update-dialog test offers version 2
        context.getSharedPreferences("miradex_prefs", Context.MODE_PRIVATE).edit()
            .putString("api_base_url", server.baseUrl).putString("plans_base_url", server.baseUrl).commit()
    }

    @After fun stopServer() {
        scenario?.close()
        server.stop()
    }

    /**
     * Stores the session of [email] as the login screen does (when given), runs [beforeLaunch], then starts
     * MainActivity.
     */
    fun start(email: String? = null, password: String = "Passwort123!", beforeLaunch: () -> Unit = {}): ActivityScenario<MainActivity> {
        if (email != null) {
            Repositories.init(context)
            ApiClient.init(context)
            val body = runBlocking { ApiClient.api.login(LoginBody(email, password)) }.body()!!
            Repositories.session.save(body.token!!, body.user!!, body.functionStates.orEmpty())
        }
        beforeLaunch()
        scenario?.close()
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    fun waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) =
        compose.waitUntil(timeoutMillis) {
            compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
        }
}
