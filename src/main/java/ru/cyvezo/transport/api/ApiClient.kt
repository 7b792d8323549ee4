package ru.cyvezo.transport.api

import android.content.Context
import android.content.SharedPreferences
import app.api.ApiException
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.cyvezo.transport.api.models.ApiResponse
import java.io.IOException
import java.lang.reflect.Type
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * HTTP client of the app's backend. Every answer is the JSON envelope {"status": n, "data": ...}
 * read into ApiResponse; status 0 means success. Requests run on Dispatchers.IO.
 *
 * The base URL is the "api_url" string of the SharedPreferences file "settings", read on every
 * request, so writing that preference points the app at another server; unset, it is
 * [DEFAULT_API_URL] (a backend on this machine). The REST paths are documented in
 * stubs/backend/src/BackendServer.java.
 *
 * Region, city and language for calls whose callers give none come from the same "settings" file
 * ("region", "city", "language") unless overridden here; the app keeps the chosen city in its
 * regional settings group, so whoever stores the city also sets cityOverride.
 */
class ApiClient(context: Context, private val http: OkHttpClient = defaultHttpClient) {

    private val appContext: Context = context.applicationContext ?: context

    val gson = Gson()

    /** Bearer token of the signed-in user, sent with every request once set by a login. */
    @Volatile
    var accessToken: String? = null

    @Volatile
    var refreshToken: String? = null

    /** Overrides the stored region id when set. */
    @Volatile
    var regionOverride: Int? = null

    /** Overrides the stored city id when set. */
    @Volatile
    var cityOverride: Int? = null

    /** Overrides the stored language when set. */
    @Volatile
    var languageOverride: String? = null

    private val settings: SharedPreferences
        get() = appContext.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE)

    /** The backend address, always ending with "/". */
    val baseUrl: String
        get() {
            val stored = settings.getString(KEY_API_URL, null)?.trim()
            val url = if (stored.isNullOrEmpty()) DEFAULT_API_URL else stored
            return if (url.endsWith("/")) url else "$url/"
        }

    val regionId: Int
        get() = regionOverride ?: readInt(KEY_REGION)

    val cityId: Int
        get() = cityOverride ?: readInt(KEY_CITY)

    val language: String
        get() = languageOverride
            ?: settings.getString(KEY_LANGUAGE, null)?.takeIf { it.isNotEmpty() }
            ?: Locale.getDefault().language

    /** Device id given by the backend at push-token registration, kept in "settings". */
    var deviceId: String?
        get() = settings.getString(KEY_DEVICE_ID, null)
        set(value) {
            settings.edit().putString(KEY_DEVICE_ID, value).apply()
        }

    private fun readInt(key: String): Int = try {
        settings.getInt(key, 0)
    } catch (e: ClassCastException) {
        // Some writers keep numbers as strings.
        settings.getString(key, null)?.toIntOrNull() ?: 0
    }

    suspend fun <T> get(path: String, dataType: Type, query: Map<String, Any?> = emptyMap()): ApiResponse<T> =
        call("GET", path, query, null, dataType)

    suspend fun <T> post(path: String, body: Any?, dataType: Type, query: Map<String, Any?> = emptyMap()): ApiResponse<T> =
        call("POST", path, query, body ?: emptyMap<String, Any?>(), dataType)

    suspend fun <T> put(path: String, body: Any?, dataType: Type): ApiResponse<T> =
        call("PUT", path, emptyMap(), body ?: emptyMap<String, Any?>(), dataType)

    suspend fun <T> delete(path: String, dataType: Type): ApiResponse<T> =
        call("DELETE", path, emptyMap(), null, dataType)

    /** Builds the address of path under the base URL, with the non-null query values. */
    fun url(path: String, query: Map<String, Any?> = emptyMap()): HttpUrl {
        val builder = baseUrl.toHttpUrl().newBuilder().addPathSegments(path.trimStart('/'))
        for ((name, value) in query) {
            when (value) {
                null -> {}
                is Collection<*> -> builder.addQueryParameter(name, value.joinToString(","))
                else -> builder.addQueryParameter(name, value.toString())
            }
        }
        return builder.build()
    }

    private suspend fun <T> call(
        method: String,
        path: String,
        query: Map<String, Any?>,
        body: Any?,
        dataType: Type
    ): ApiResponse<T> = withContext(Dispatchers.IO) {
        val requestBody = body?.let { gson.toJson(it).toRequestBody(JSON) }
        val address = try {
            url(path, query)
        } catch (e: IllegalArgumentException) {
            // An "api_url" setting that is not an http(s) address: no server can be reached.
            throw ApiException(STATUS_UNREACHABLE)
        }
        val builder = Request.Builder()
            .url(address)
            .method(method, requestBody)
            .header("Accept", "application/json")
        accessToken?.let { builder.header("Authorization", "Bearer $it") }
        deviceId?.let { builder.header("X-Device-Id", it) }
        val text: String
        val httpCode: Int
        try {
            http.newCall(builder.build()).execute().use { response ->
                httpCode = response.code
                text = response.body?.string() ?: ""
            }
        } catch (e: IOException) {
            throw ApiException(STATUS_UNREACHABLE)
        }
        // Only a JSON object with a status is an answer; anything else is an HTTP or format failure.
        val envelope: JsonObject? = try {
            JsonParser.parseString(text).takeIf { it.isJsonObject }?.asJsonObject?.takeIf { it.has("status") }
        } catch (e: JsonParseException) {
            null
        }
        if (envelope == null) {
            throw ApiException(if (httpCode !in 200..299) httpCode else STATUS_BAD_ANSWER)
        }
        try {
            val envelopeType = TypeToken.getParameterized(ApiResponse::class.java, dataType).type
            gson.fromJson<ApiResponse<T>>(envelope, envelopeType)
        } catch (e: JsonParseException) {
            throw ApiException(STATUS_BAD_ANSWER)
        }
    }

    companion object {
        const val SETTINGS_FILE = "settings"
        const val KEY_API_URL = "api_url"
        const val KEY_REGION = "region"
        const val KEY_CITY = "city"
        const val KEY_LANGUAGE = "language"
        const val KEY_DEVICE_ID = "api_device_id"
        const val DEFAULT_API_URL = "http://localhost:8089/"

        const val STATUS_OK = 0
        const val STATUS_BAD_ANSWER = -1
        const val STATUS_UNREACHABLE = -2

        private val JSON = "application/json; charset=utf-8".toMediaType()

        val defaultHttpClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()
        }
    }
}

/** The Type of T, for the dataType argument: type<List<RegionItem>>(). */
inline fun <reified T> type(): Type = object : TypeToken<T>() {}.type

/** The data of a successful answer; a non-zero status throws ApiException(status). */
fun <T> ApiResponse<T>.require(): T {
    if (status != ApiClient.STATUS_OK) throw ApiException(status)
    return data ?: throw ApiException(ApiClient.STATUS_BAD_ANSWER)
}

/** Throws ApiException(status) for a non-zero status; the data may be absent. */
fun <T> ApiResponse<T>.requireOk(): T? {
    if (status != ApiClient.STATUS_OK) throw ApiException(status)
    return data
}
