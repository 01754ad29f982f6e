/*
 * Keeps one process-wide Retrofit instance whose OkHttp client adds auth, device and Accept
 * headers to every request and checks 403 responses for a profile_incomplete marker. init must run
 * before get, which otherwise throws, and a later init with changed values replaces the client.
 * The json, toJson and jsonArray helpers build Gson request bodies, and errorMessage pulls a
 * readable message out of a failed response.
 */
package com.mimetia.sos.data.api

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object ApiClient {

    private var retrofit: Retrofit? = null
    private var currentBaseUrl = ""
    private var authToken = ""
    private var currentDeviceId = ""
    private val gson = Gson()

    // يُستدعى عند 403 + profile_incomplete
    @Volatile
    var onProfileIncomplete: (() -> Unit)? = null

    fun init(baseUrl: String, token: String = "", deviceId: String = "") {
        // Rebuilding is skipped only when all three values match and a non-empty token is set;
        // with an empty token, two identical init calls build two clients.
        if (baseUrl == currentBaseUrl && token == authToken && deviceId == currentDeviceId && retrofit != null && token.isNotEmpty()) return
        currentBaseUrl = baseUrl
        authToken = token
        currentDeviceId = deviceId

        val okHttp = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor { chain ->
                    val req = chain.request().newBuilder()
                    // The interceptor captures this call's token and deviceId parameters, so
                    // changing them requires a new client from a later init.
                    if (token.isNotEmpty()) req.header("X-Auth-Token", token)
                    if (deviceId.isNotEmpty()) req.header("X-Device-ID", deviceId)
                    req.header("Accept", "application/json")
                    val response = chain.proceed(req.build())
                    if (response.code == 403) {
                        try {
                            // peekBody copies up to 8192 bytes without consuming the body, leaving
                            // it readable for the converter; a marker beyond that limit goes
                            // unseen.
                            val peek = response.peekBody(8192).string()
                            if (peek.contains("profile_incomplete")) {
                                onProfileIncomplete?.invoke()
                            }
                        } catch (_: Exception) {}
                    }
                    response
                }
                .addInterceptor(HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.BASIC
                    // BASIC level logs only the request and response lines, so no header or body
                    // reaches the log; this header stays masked at any level.
                    redactHeader("X-Auth-Token")
                })
                .build()

        // Retrofit rejects a base URL without a trailing slash, so "api" becomes "api/".
        val url = if (!baseUrl.endsWith("/")) "$baseUrl/" else baseUrl
        retrofit = Retrofit.Builder()
                .baseUrl(url)
                .client(okHttp)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
    }

    fun get(): ApiService {
        return retrofit?.create(ApiService::class.java)
                ?: throw IllegalStateException("ApiClient not initialized")
    }

    fun json(vararg pairs: Pair<String, Any?>): JsonObject {
        return toJson(pairs.toMap())
    }

    fun toJson(map: Map<String, Any?>): JsonObject {
        val obj = JsonObject()
        for ((k, v) in map) {
            when (v) {
                // The cast selects the String overload, so the key is written as JSON null.
                null -> obj.addProperty(k, null as String?)
                is String -> obj.addProperty(k, v)
                is Int -> obj.addProperty(k, v)
                is Double -> obj.addProperty(k, v)
                is Float -> obj.addProperty(k, v)
                is Long -> obj.addProperty(k, v)
                is Boolean -> obj.addProperty(k, v)
                else -> obj.add(k, gson.toJsonTree(v))
            }
        }
        return obj
    }

    fun jsonArray(vararg items: JsonObject): JsonArray {
        val arr = JsonArray()
        for (i in items) arr.add(i)
        return arr
    }

    /** استخراج رسالة خطأ مقروءة من JSON استجابة HTTP فاشلة */
    fun errorMessage(r: Response<*>, def: String = "تعذّر الحفظ"): String {
        return try {
            // A response body can be read only once, so this consumes the error body for any later
            // reader.
            val raw = r.errorBody()?.string() ?: ""
            val obj = JsonParser().parse(raw).asJsonObject
            // "message" wins over "msg"; an empty body, non-object JSON or a JSON-null value
            // throws inside the try and yields def.
            val m = obj.get("message") ?: obj.get("msg")
            m?.asString ?: def
        } catch (_: Exception) { def }
    }
}
