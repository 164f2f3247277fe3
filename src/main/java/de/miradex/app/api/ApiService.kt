/*
 * Declares the backend's HTTP routes as suspend functions; ApiClient.init has Retrofit build the
 * implementation kept in ApiClient.api, with Gson mapping the bodies. The app-update check and the
 * login, registration, verification and password-reset routes send no Authorization header, and
 * every other route sends the session token. That split matters because ApiClient's interceptor
 * ends the local session only on a 401 to a request that carried the header. The auth routes take
 * typed bodies, while the company, PZB and phonebook submissions take a raw RequestBody whose JSON
 * the repositories assemble.
 */
package de.miradex.app.api

import de.miradex.app.data.model.AndroidUpdateResponse
import de.miradex.app.data.model.BasicResponse
import de.miradex.app.data.model.ChangePasswordBody
import de.miradex.app.data.model.CodeBody
import de.miradex.app.data.model.CompanyContactsResponse
import de.miradex.app.data.model.CompanyInfoResponse
import de.miradex.app.data.model.CompanyLeaveResponse
import de.miradex.app.data.model.CompanyPZBListResponse
import de.miradex.app.data.model.CompanyPZBSubmitResponse
import de.miradex.app.data.model.CompanyRedeemResponse
import de.miradex.app.data.model.CompanyTemplatesResponse
import de.miradex.app.data.model.CompanyWeisungenResponse
import de.miradex.app.data.model.EmailBody
import de.miradex.app.data.model.ForgotPasswordResponse
import de.miradex.app.data.model.LoginBody
import de.miradex.app.data.model.LoginResponse
import de.miradex.app.data.model.PhonebookDownloadResponse
import de.miradex.app.data.model.PhonebookSubmissionResponse
import de.miradex.app.data.model.PhonebookVersionResponse
import de.miradex.app.data.model.RegisterBody
import de.miradex.app.data.model.RegisterResponse
import de.miradex.app.data.model.ResetPasswordBody
import de.miradex.app.data.model.ResetPasswordResponse
import de.miradex.app.data.model.Rl100DownloadResponse
import de.miradex.app.data.model.Rl100VersionResponse
import de.miradex.app.data.model.SessionResponse
import de.miradex.app.data.model.VerifyEmailBody
import de.miradex.app.data.model.VerifyEmailResponse
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Backend routes (paths relative to the base URL from the setting api_base_url). Calls returning
 * Response<X> are read through body()/errorBody(); calls returning X throw HttpException on non-2xx.
 * `auth` is the Authorization header value, ApiClient.authHeader(token).
 */
interface ApiService {
    /**
     * Sends the value as a query parameter: installed = 42 gives api/android/latest?installed=42.
     * No token is attached, so a 401 here never reaches the interceptor's logout.
     */
    @GET("api/android/latest")
    suspend fun androidLatest(@Query("installed") installed: Int): AndroidUpdateResponse

    /**
     * No Authorization header, so a 401 here leaves the session alone. The failure text can be
     * read with extractErrorMessage on the Response.
     */
    @POST("api/auth/login")
    suspend fun login(@Body body: LoginBody): Response<LoginResponse>

    @POST("api/auth/register")
    suspend fun register(@Body body: RegisterBody): Response<RegisterResponse>

    @POST("api/auth/verify-email")
    suspend fun verifyEmail(@Body body: VerifyEmailBody): Response<VerifyEmailResponse>

    @POST("api/auth/forgot-password")
    suspend fun forgotPassword(@Body body: EmailBody): Response<ForgotPasswordResponse>

    @POST("api/auth/reset-password")
    suspend fun resetPassword(@Body body: ResetPasswordBody): Response<ResetPasswordResponse>

    /**
     * Carries the token, so if the server already rejects it with 401, the interceptor marks the
     * session expired and logs out locally before this call returns.
     */
    @POST("api/auth/logout")
    suspend fun logout(@Header("Authorization") auth: String): Response<BasicResponse>

    /**
     * A rejected change comes back as a non-2xx Response, not as an exception.
     * extractErrorMessage(response, fallback) then yields the error JSON's "message", or the
     * fallback.
     */
    @POST("api/auth/change-password")
    suspend fun changePassword(@Header("Authorization") auth: String, @Body body: ChangePasswordBody): Response<BasicResponse>

    /**
     * On a 401, the interceptor's expiry and local logout run before the Response is handed back,
     * and the caller still sees the 401 itself.
     */
    @GET("api/auth/session")
    suspend fun session(@Header("Authorization") auth: String): Response<SessionResponse>

    @POST("api/account/delete")
    suspend fun deleteAccount(@Header("Authorization") auth: String): Response<BasicResponse>

    @POST("api/account/export")
    suspend fun requestDataExport(@Header("Authorization") auth: String): Response<BasicResponse>

    /** Body {"code": "..."}; success answers carry user and function_states. */
    @POST("api/account/unlock")
    suspend fun redeemUnlockCode(@Header("Authorization") auth: String, @Body body: CodeBody): Response<BasicResponse>

    /**
     * Returns the body directly, so a 401 both throws here and triggers the interceptor's logout.
     */
    @GET("api/company/info")
    suspend fun companyInfo(@Header("Authorization") auth: String): CompanyInfoResponse

    /** Body {"code": "..."} (company invite code). */
    @POST("api/company/redeem")
    suspend fun companyRedeem(@Header("Authorization") auth: String, @Body body: CodeBody): Response<CompanyRedeemResponse>

    /**
     * Wrapped in Response, unlike companyInfo and companyContacts, so a refusal is read from
     * errorBody instead of being caught.
     */
    @POST("api/company/leave")
    suspend fun companyLeave(@Header("Authorization") auth: String): Response<CompanyLeaveResponse>

    @GET("api/company/contacts")
    suspend fun companyContacts(@Header("Authorization") auth: String): CompanyContactsResponse

    /**
     * typ is sent as ?typ=value, which Retrofit URL-encodes.
     */
    @GET("api/company/templates")
    suspend fun companyTemplates(@Header("Authorization") auth: String, @Query("typ") typ: String): CompanyTemplatesResponse

    @GET("api/company/weisungen")
    suspend fun companyWeisungen(@Header("Authorization") auth: String): CompanyWeisungenResponse

    /** Body as CompanyRepository.confirmWeisung builds it: {"weisung_id": INT}. */
    @POST("api/company/weisungen/confirm")
    suspend fun companyWeisungConfirm(@Header("Authorization") auth: String, @Body body: RequestBody): BasicResponse

    /** Body as PZBRepository.submitToCompany builds it (JSON). */
    @POST("api/company/pzb/submit")
    suspend fun companyPzbSubmit(@Header("Authorization") auth: String, @Body body: RequestBody): CompanyPZBSubmitResponse

    /**
     * Wrapped in Response, unlike companyPzbSubmit, so failure is checked with isSuccessful rather
     * than caught.
     */
    @GET("api/company/pzb/reports")
    suspend fun companyPzbReports(@Header("Authorization") auth: String): Response<CompanyPZBListResponse>

    /**
     * This pair and the rl100 pair below return bodies directly and throw on non-2xx answers.
     */
    @GET("api/phonebook/version")
    suspend fun phonebookVersion(@Header("Authorization") auth: String): PhonebookVersionResponse

    @GET("api/phonebook/download")
    suspend fun phonebookDownload(@Header("Authorization") auth: String): PhonebookDownloadResponse

    /** Body as PhonebookRepository.submit builds it (typ, original_*, optional proposed_*, kommentar). */
    @POST("api/phonebook/submit")
    suspend fun phonebookSubmit(@Header("Authorization") auth: String, @Body body: RequestBody): PhonebookSubmissionResponse

    @GET("api/rl100/version")
    suspend fun rl100Version(@Header("Authorization") auth: String): Rl100VersionResponse

    @GET("api/rl100/download")
    suspend fun rl100Download(@Header("Authorization") auth: String): Rl100DownloadResponse
}
