/*
 * Runs the sign-in, registration, email-verification and password-recovery flows against
 * ApiClient.api and reports the results to the UI through one AuthUiState flow. Login, register
 * and verifyEmail set isLoading, then launch a coroutine in viewModelScope and fold the response
 * into the state. A successful login or verification stores token, user and function states in
 * Repositories.session. forgotPassword and resetPassword leave the state untouched and report
 * through a callback instead. Exceptions thrown by a call are caught by runCatching and replaced
 * with a fixed German message.
 */
package de.miradex.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.miradex.app.api.ApiClient
import de.miradex.app.api.extractErrorMessage
import de.miradex.app.data.model.EmailBody
import de.miradex.app.data.model.ForgotPasswordResponse
import de.miradex.app.data.model.LoginBody
import de.miradex.app.data.model.RegisterBody
import de.miradex.app.data.model.RegisterResponse
import de.miradex.app.data.model.ResetPasswordBody
import de.miradex.app.data.model.ResetPasswordResponse
import de.miradex.app.data.model.VerifyEmailBody
import de.miradex.app.data.model.VerifyEmailResponse
import de.miradex.app.data.repository.Repositories
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AuthViewModel : ViewModel() {
    /**
     * Only this class writes the mutable flow; observers get the read-only view below.
     */
    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    /**
     * Replaces every field with its default, including loggedIn and verificationEmailNeeded.
     */
    fun reset() {
        _state.value = AuthUiState()
    }

    /**
     * Clears only the error, so a pending verification email or login flag survives.
     */
    fun errorReset() {
        _state.update { it.copy(errorMessage = null) }
    }

    fun login(email: String, passwort: String) {
        // Set before the coroutine starts so the UI shows loading at once and any earlier error
        // disappears.
        _state.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            // The email is trimmed but the password is sent as typed, so surrounding spaces count
            // as part of it.
            runCatching { ApiClient.api.login(LoginBody(email.trim(), passwort)) }
                .onSuccess { response ->
                    val body = response.body()
                    // A response with no parsed body, such as an error status, takes its message
                    // from extractErrorMessage, falling back to the given text.
                    if (body == null) {
                        _state.update { it.copy(isLoading = false, errorMessage = extractErrorMessage(response, "Login fehlgeschlagen.")) }
                        return@onSuccess
                    }
                    // All three checks must pass; a success flag without a token or user falls
                    // through to the verification check and then to the server message.
                    if (body.success && body.token != null && body.user != null) {
                        Repositories.session.save(body.token, body.user, body.functionStates ?: emptyList())
                        _state.update { it.copy(isLoading = false, loggedIn = true) }
                    } else if (body.needsVerification == true) {
                        _state.update { it.copy(isLoading = false, verificationEmailNeeded = body.email ?: email.trim()) }
                    } else {
                        // body.message may be null, in which case loading ends with no error text.
                        _state.update { it.copy(isLoading = false, errorMessage = body.message) }
                    }
                }
                .onFailure { _state.update { it.copy(isLoading = false, errorMessage = "Login fehlgeschlagen.") } }
        }
    }

    fun register(email: String, passwort: String, anzeigename: String, istEisenbahner: Boolean, code: String, companyInvite: String) {
        _state.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            runCatching {
                ApiClient.api.register(
                    RegisterBody(
                        email = email.trim(),
                        passwort = passwort,
                        anzeigename = anzeigename.trim(),
                        istEisenbahner = istEisenbahner,
                        code = code.trim(),
                        companyInvite = companyInvite.trim()
                    )
                )
            }.onSuccess { response ->
                val body: RegisterResponse? = response.body()
                if (body == null) {
                    _state.update { it.copy(isLoading = false, errorMessage = extractErrorMessage(response, "Registrierung fehlgeschlagen.")) }
                    return@onSuccess
                }
                // A successful registration does not log in; it moves the UI to the verification
                // step for that address.
                if (body.success) {
                    _state.update { it.copy(isLoading = false, verificationEmailNeeded = body.email ?: email.trim()) }
                } else {
                    _state.update { it.copy(isLoading = false, errorMessage = body.message) }
                }
            }.onFailure {
                _state.update { it.copy(isLoading = false, errorMessage = "Registrierung fehlgeschlagen.") }
            }
        }
    }

    fun verifyEmail(email: String, code: String) {
        _state.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            runCatching { ApiClient.api.verifyEmail(VerifyEmailBody(email.trim(), code.trim())) }
                .onSuccess { response ->
                    val body: VerifyEmailResponse? = response.body()
                    // Safe calls cover a null body here, so a missing body ends in the else branch
                    // instead of an early return.
                    if (body?.success == true && body.token != null && body.user != null) {
                        Repositories.session.save(body.token, body.user, body.functionStates ?: emptyList())
                        _state.update { it.copy(isLoading = false, loggedIn = true) }
                    } else {
                        // The server's own message wins; the body-derived error and fallback are
                        // used only when it is absent.
                        val msg = body?.message ?: extractErrorMessage(response, "Bestätigung fehlgeschlagen.")
                        _state.update { it.copy(isLoading = false, errorMessage = msg) }
                    }
                }
                .onFailure { _state.update { it.copy(isLoading = false, errorMessage = "Bestätigung fehlgeschlagen.") } }
        }
    }

    /**
     * No loading flag is set, so the caller tracks progress itself; onResult runs in
     * viewModelScope.
     */
    fun forgotPassword(email: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            runCatching { ApiClient.api.forgotPassword(EmailBody(email.trim())) }
                .onSuccess { response ->
                    val body: ForgotPasswordResponse? = response.body()
                    val msg = body?.message ?: extractErrorMessage(response, "Unbekannter Fehler")
                    // Reports success only when body.success is true; a missing body counts as
                    // failure.
                    onResult(body?.success == true, msg)
                }
                .onFailure { onResult(false, "Netzwerkfehler") }
        }
    }

    fun resetPassword(email: String, code: String, newPassword: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            runCatching { ApiClient.api.resetPassword(ResetPasswordBody(email.trim(), code.trim(), newPassword)) }
                .onSuccess { response ->
                    val body: ResetPasswordResponse? = response.body()
                    val msg = body?.message ?: extractErrorMessage(response, "Unbekannter Fehler")
                    onResult(body?.success == true, msg)
                }
                .onFailure { onResult(false, "Netzwerkfehler") }
        }
    }

    fun logout() {
        // The token is read at call time, before the coroutine runs.
        val token = Repositories.session.token
        viewModelScope.launch {
            // The server call's outcome and any exception are ignored, so local logout happens
            // even offline.
            if (token != null) runCatching { ApiClient.api.logout(ApiClient.authHeader(token)) }
            // Session and company data are cleared before the state flips, so observers of
            // loggedIn = false see empty repositories.
            Repositories.session.logoutLocal()
            Repositories.company.clear()
            // Replaces the whole state, dropping verificationEmailNeeded and any error.
            _state.value = AuthUiState(loggedIn = false)
        }
    }
}
