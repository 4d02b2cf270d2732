/*
 * Signs an admin in against the cloud's token endpoint, keeps the tokens in private preferences,
 * uploads posters and videos to storage and inserts a published title row. signIn and refresh both
 * go through tokenRequest and then store, so savedSession returns a session only after one of them
 * has succeeded, and signOut clears every key. Upload and publish calls take the access token as a
 * plain string instead of reading preferences, so callers pass session.accessToken. Uploads return
 * a relative /media path that absolute later turns into a full web URL. Each call uses a blocking
 * OkHttp execute, so callers must run these methods off the Android main thread.
 */
package tv.plum.android

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.RandomAccessFile
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.min
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the PLUM TV cloud backend: sign-in with an admin check,
 * storage uploads (single-shot posters, resumable videos) and publishing titles.
 */
object PlumCloud {
    // The system property plum.cloud.url points the client at another cloud (such as a local one).
    val BASE_URL: String get() = System.getProperty("plum.cloud.url", "https://plum-cloud.example")
    const val PUBLIC_KEY = "YOUR_PUBLISHABLE_KEY"
    const val WEB_URL = "https://plum-web.example"

    private val JSON = "application/json".toMediaType()
    /**
     * One client is shared by every request, and the 120-second read and write limits bound how
     * long a single chunk PATCH can stall before the retry path in uploadVideo runs.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()
    /**
     * 6 * 1024 * 1024 = 6,291,456 bytes, which is both the largest PATCH body and the size of the
     * one read buffer that uploadVideo reuses.
     */
    private const val CHUNK = 6 * 1024 * 1024

    data class Session(val accessToken: String, val refreshToken: String, val email: String)

    // ---------- session persistence ----------
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("plum_admin", Context.MODE_PRIVATE)

    /**
     * Returns null unless both the access and refresh tokens are stored, and a missing email
     * becomes an empty string.
     */
    fun savedSession(ctx: Context): Session? {
        val p = prefs(ctx)
        val a = p.getString("access", null) ?: return null
        val r = p.getString("refresh", null) ?: return null
        return Session(a, r, p.getString("email", "") ?: "")
    }

    fun signOut(ctx: Context) { prefs(ctx).edit().clear().apply() }

    /**
     * apply writes to disk in the background but updates the in-memory preferences at once, so a
     * savedSession call made right after this sees the new tokens.
     */
    private fun store(ctx: Context, s: Session) {
        prefs(ctx).edit().putString("access", s.accessToken)
            .putString("refresh", s.refreshToken).putString("email", s.email).apply()
    }

    // ---------- auth ----------
    private fun tokenRequest(grant: String, body: JSONObject): JSONObject {
        val req = Request.Builder()
            .url("$BASE_URL/auth/v1/token?grant_type=$grant")
            .header("apikey", PUBLIC_KEY)
            .post(body.toString().toRequestBody(JSON)).build()
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // Prefers error_description, then msg. A non-JSON body makes JSONObject throw,
                // which runCatching turns into null, and a null or blank result falls back to the
                // generic message with the HTTP code.
                val msg = runCatching { JSONObject(text).optString("error_description", JSONObject(text).optString("msg")) }
                    .getOrNull()?.ifBlank { null } ?: "Sign-in failed (${resp.code})"
                throw IllegalStateException(msg)
            }
            return JSONObject(text)
        }
    }

    fun signIn(ctx: Context, email: String, password: String): Session {
        val json = tokenRequest("password", JSONObject().put("email", email).put("password", password))
        val session = Session(json.getString("access_token"), json.getString("refresh_token"), email)
        // Admin gate
        val userId = json.getJSONObject("user").getString("id")
        val roleReq = Request.Builder()
            .url("$BASE_URL/rest/v1/user_roles?select=role&role=eq.admin&user_id=eq.$userId")
            .header("apikey", PUBLIC_KEY).header("Authorization", "Bearer ${session.accessToken}").get().build()
        // Any non-2xx status counts as not admin, and an empty body is parsed as an empty array.
        // Because the query filters on role=eq.admin, any returned row proves the role.
        val isAdmin = http.newCall(roleReq).execute().use { resp ->
            if (!resp.isSuccessful) false else {
                val arr = JSONArray(resp.body?.string().orEmpty().ifBlank { "[]" })
                arr.length() > 0
            }
        }
        if (!isAdmin) throw IllegalStateException("This account is not a PLUM TV admin.")
        store(ctx, session)
        return session
    }

    fun refresh(ctx: Context): Session {
        val old = savedSession(ctx) ?: throw IllegalStateException("Please sign in again.")
        // Exchanges the stored refresh token for a new pair. The email is carried over from the
        // old session because the response is not read for one.
        val json = tokenRequest("refresh_token", JSONObject().put("refresh_token", old.refreshToken))
        val s = Session(json.getString("access_token"), json.getString("refresh_token"), old.email)
        store(ctx, s); return s
    }

    // ---------- upload ----------
    private fun b64(v: String) = Base64.getEncoder().encodeToString(v.toByteArray())

    private fun objectPath(ext: String): String {
        // The object name is the current month's yyyy-MM folder plus a random UUID, so repeated
        // uploads of the same file get distinct names.
        val month = SimpleDateFormat("yyyy-MM", Locale.US).format(Date())
        return "$month/${UUID.randomUUID()}.$ext"
    }

    /** Posters: single-shot upload to the given bucket; returns "/media/<bucket>/<path>". */
    fun uploadSmall(token: String, bucket: String, bytes: ByteArray, ext: String, contentType: String): String {
        val path = objectPath(ext)
        val req = Request.Builder()
            .url("$BASE_URL/storage/v1/object/$bucket/$path")
            .header("apikey", PUBLIC_KEY).header("Authorization", "Bearer $token")
            .header("x-upsert", "false").post(bytes.toRequestBody(contentType.toMediaType())).build()
        // Only the status decides success, because the response body is never read.
        http.newCall(req).execute().use { if (!it.isSuccessful) throw IllegalStateException("Poster upload failed (${it.code})") }
        return "/media/$bucket/$path"
    }

    /** TUS resumable upload of the MP4 to bucket `videos` (6 MB chunks). */
    fun uploadVideo(token: String, file: File, onProgress: (Int) -> Unit): String {
        val bucket = "videos"; val ext = "mp4"; val path = objectPath(ext)
        val total = file.length()
        // Tus metadata pairs are written as a key, a space and the base64 value, joined by commas.
        // For example, objectName is followed by the base64 of the generated path.
        val meta = listOf("bucketName" to bucket, "objectName" to path, "contentType" to "video/mp4", "cacheControl" to "3600")
            .joinToString(",") { "${it.first} ${b64(it.second)}" }
        // create
        val create = Request.Builder()
            .url("$BASE_URL/storage/v1/upload/resumable")
            .header("apikey", PUBLIC_KEY).header("Authorization", "Bearer $token")
            .header("Tus-Resumable", "1.0.0").header("Upload-Length", total.toString())
            .header("Upload-Metadata", meta).header("x-upsert", "false")
            .post("".toRequestBody(null)).build()
        // Only 201 is accepted, and the Location header becomes the target of every chunk PATCH
        // and recovery HEAD.
        val loc = http.newCall(create).execute().use { resp ->
            if (resp.code != 201) throw IllegalStateException("Could not start upload (${resp.code}) ${resp.body?.string().orEmpty().take(200)}")
            resp.header("Location") ?: throw IllegalStateException("Upload address missing")
        }
        val uri = URI(loc)
        // Only the path and query of Location are kept and rejoined to BASE_URL, so chunks go to
        // the configured host whatever host the server reports.
        val uploadUrl = BASE_URL + uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: "")

        var offset = 0L
        var retries = 0
        RandomAccessFile(file, "r").use { raf ->
            val buf = ByteArray(CHUNK)
            while (offset < total) {
                // For example, a 15,728,640-byte file is sent as chunks of 6,291,456, 6,291,456
                // and 3,145,728 bytes.
                val size = min(CHUNK.toLong(), total - offset).toInt()
                raf.seek(offset); raf.readFully(buf, 0, size)
                // copyOf(size) trims the body to the bytes read for this chunk, so a short final
                // chunk carries no leftover bytes from the previous one.
                val patch = Request.Builder().url(uploadUrl)
                    .header("apikey", PUBLIC_KEY).header("Authorization", "Bearer $token")
                    .header("Tus-Resumable", "1.0.0").header("Upload-Offset", offset.toString())
                    .patch(buf.copyOf(size).toRequestBody("application/offset+octet-stream".toMediaType())).build()
                try {
                    http.newCall(patch).execute().use { resp ->
                        if (resp.code !in 200..299) throw IllegalStateException("Upload part failed (${resp.code})")
                        // The server's Upload-Offset takes priority, and only when it is absent
                        // does the offset advance by the chunk size.
                        offset = resp.header("Upload-Offset")?.toLongOrNull() ?: (offset + size)
                    }
                    // Resetting here makes the limit of five count consecutive failures only.
                    retries = 0
                    // For example, an offset of 6,291,456 out of 15,728,640 reports 40.
                    onProgress(((offset * 100) / total).toInt())
                } catch (e: Exception) {
                    retries++
                    if (retries > 5) throw e
                    // The wait grows linearly through 2, 4, 6, 8 and 10 seconds, and the sixth
                    // consecutive failure rethrows.
                    Thread.sleep(retries * 2000L)
                    // Ask the server how much it already has before retrying
                    val head = Request.Builder().url(uploadUrl)
                        .header("apikey", PUBLIC_KEY).header("Authorization", "Bearer $token")
                        .header("Tus-Resumable", "1.0.0").head().build()
                    // If the HEAD fails, the loop resends from the last known offset. If it
                    // succeeds, the loop resumes at the byte the server already holds.
                    runCatching { http.newCall(head).execute().use { r -> r.header("Upload-Offset")?.toLongOrNull()?.let { offset = it } } }
                }
            }
        }
        return "/media/$bucket/$path"
    }

    // ---------- publish ----------
    fun publishTitle(token: String, title: String, description: String, category: String, videoUrl: String, posterUrl: String?) {
        // release_year is the device's current calendar year at publish time.
        val year = Calendar.getInstance().get(Calendar.YEAR)
        // Genres are always the category plus Studio, and a null poster stores JSON null for both
        // the poster and the backdrop.
        val body = JSONObject().put("title", title).put("description", description).put("category", category)
            .put("genres", JSONArray().put(category).put("Studio"))
            .put("video_url", videoUrl).put("poster_url", posterUrl ?: JSONObject.NULL)
            .put("backdrop_url", posterUrl ?: JSONObject.NULL)
            .put("is_published", true).put("release_year", year)
        val req = Request.Builder()
            .url("$BASE_URL/rest/v1/titles")
            .header("apikey", PUBLIC_KEY).header("Authorization", "Bearer $token")
            .header("Prefer", "return=minimal")
            .post(body.toString().toRequestBody(JSON)).build()
        // Only the status is checked, and on failure up to 200 characters of the body go into the
        // message.
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("Publishing failed (${resp.code}) ${resp.body?.string().orEmpty().take(200)}")
        }
    }

    /** Resolve a relative `/media/...` path to a fully-qualified URL. */
    fun absolute(url: String?): String? = when {
        url.isNullOrBlank() -> null
        // For example, /media/videos/x.mp4 becomes WEB_URL followed by that path, while URLs that
        // don't start with a slash pass through unchanged.
        url.startsWith("/") -> "$WEB_URL$url"
        else -> url
    }
}
