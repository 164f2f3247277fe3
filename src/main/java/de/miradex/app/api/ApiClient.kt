package de.miradex.app.api

import android.content.Context
import com.google.gson.JsonParser
import de.miradex.app.R
import de.miradex.app.data.repository.Repositories
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Retrofit client; the routes and their return types are in [ApiService]. */
object ApiClient {
    lateinit var api: ApiService

    /** Base URL: setting "api_base_url" in "miradex_prefs", else the string resource. */
    fun init(context: Context) {
        val baseUrl = context.getSharedPreferences("miradex_prefs", Context.MODE_PRIVATE)
            .getString("api_base_url", null) ?: context.getString(R.string.api_base_url)
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val response = chain.proceed(chain.request())
            // A 401 to a call that carried the token ends the session ("Anmeldung abgelaufen").
            if (response.code == 401 && chain.request().header("Authorization") != null) {
                Repositories.session.markSessionExpired()
                Repositories.session.logoutLocal()
            }
            response
        }.build()
        api = Retrofit.Builder().baseUrl(baseUrl).client(client)
            .addConverterFactory(GsonConverterFactory.create()).build()
            .create(ApiService::class.java)
    }

    fun authHeader(token: String): String = "Bearer $token"
}

/** The "message" of the error body's JSON, else [fallback]. */
fun extractErrorMessage(response: Response<*>, fallback: String): String = runCatching {
    JsonParser.parseString(response.errorBody()!!.string()).asJsonObject.get("message").asString
}.getOrNull() ?: fallback
