/*
 * Keeps the login session in private SharedPreferences and mirrors it in StateFlows that observers
 * read. On construction it reloads the cached user, the function states and the logged-in flag
 * from storage. save writes the token, user and states and marks the session logged in,
 * updateCachedUser rewrites the user and optionally the states, and logoutLocal removes all three
 * and resets the flows. The token is read from storage on every access rather than held in a flow.
 * The expiry flag is separate: it is raised only while logged in and stays set until
 * clearSessionExpired is called.
 */
package de.miradex.app.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import de.miradex.app.data.model.FunctionState
import de.miradex.app.data.model.UserSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SessionRepository(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("miradex_secure", Context.MODE_PRIVATE)
    private val gson = Gson()

    private val _user = MutableStateFlow<UserSession?>(null)
    val user: StateFlow<UserSession?> = _user.asStateFlow()

    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    private val _functionStates = MutableStateFlow<List<FunctionState>>(emptyList())
    val functionStates: StateFlow<List<FunctionState>> = _functionStates.asStateFlow()
    private val _sessionExpired = MutableStateFlow(false)
    val sessionExpired: StateFlow<Boolean> = _sessionExpired.asStateFlow()

    init {
        loadCachedUser()
    }

    fun markSessionExpired() {
        // Expiry is only signalled for a logged-in session, so a call while logged out leaves the
        // flag false.
        if (_isLoggedIn.value) _sessionExpired.value = true
    }

    fun clearSessionExpired() {
        _sessionExpired.value = false
    }

    fun loadCachedUser() {
        _user.value = prefs.getString(KEY_USER, null)?.let { json ->
            runCatching { gson.fromJson(json, UserSession::class.java) }.getOrNull()
        }
        // Logged in needs both a decodable user and a stored token, so a token next to an
        // unreadable user counts as logged out.
        _isLoggedIn.value = _user.value != null && prefs.getString(KEY_TOKEN, null) != null
        // Unreadable or missing cached states fall back to an empty list
        _functionStates.value = prefs.getString(KEY_FUNCTION_STATES, null)?.let { json ->
            runCatching {
                gson.fromJson<List<FunctionState>>(json, object : TypeToken<List<FunctionState>>() {}.type)
            }.getOrNull()
        } ?: emptyList()
    }

    /**
     * apply writes to disk asynchronously, but the flows are set right after, so observers see the
     * new session before the write finishes.
     */
    fun save(token: String, user: UserSession, functionStates: List<FunctionState>) {
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_USER, gson.toJson(user))
            .putString(KEY_FUNCTION_STATES, gson.toJson(functionStates))
            .apply()
        _user.value = user
        _functionStates.value = functionStates
        _isLoggedIn.value = true
    }

    fun updateCachedUser(user: UserSession, functionStates: List<FunctionState>? = null) {
        prefs.edit().putString(KEY_USER, gson.toJson(user)).apply()
        _user.value = user
        if (functionStates != null) {
            // When functionStates is omitted, the previously cached list and flow value stay
            // unchanged.
            prefs.edit().putString(KEY_FUNCTION_STATES, gson.toJson(functionStates)).apply()
            _functionStates.value = functionStates
        }
    }

    val token: String? get() = prefs.getString(KEY_TOKEN, null)

    fun logoutLocal() {
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_USER)
            .remove(KEY_FUNCTION_STATES)
            .apply()
        _user.value = null
        _isLoggedIn.value = false
        _functionStates.value = emptyList()
    }

    /**
     * Returns false when no user is loaded.
     */
    fun hasFunction(id: Int): Boolean = user.value?.hasFunction(id) == true

    /**
     * If several entries share an id, the first one wins, and null is returned when none match.
     */
    fun state(id: Int): FunctionState? = functionStates.value.firstOrNull { it.id == id }

    companion object {
        private const val KEY_TOKEN = "api_token"
        private const val KEY_USER = "cached_user"
        private const val KEY_FUNCTION_STATES = "cached_function_states"
    }
}
