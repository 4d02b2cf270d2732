/*
 * Tests the cloud client against a local mock HTTP server that stands in for the cloud, checking
 * session handling, small uploads, resumable video uploads, publishing and media URL resolution.
 * Each test queues canned responses in the order the client will make its calls, runs the client
 * method, and then reads the recorded requests back in that same order to check paths, headers and
 * bodies. Failures are checked through the message of the IllegalStateException the client throws.
 */
package tv.plum.android

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PlumCloudTest {
    /**
     * As a rule the mock server is started before and shut down after each test, so queued
     * responses and recorded requests never leak between tests.
     */
    @get:Rule val cloud = MockWebServer()

    @Before
    fun pointAtCloud() {
        // The trailing slash is trimmed so that the client can append paths that begin with a
        // slash without doubling it.
        System.setProperty("plum.cloud.url", cloud.url("").toString().trimEnd('/'))
    }

    /**
     * Runs the call, requires it to throw IllegalStateException and returns that exception's
     * message for comparison.
     */
    private fun failure(call: () -> Unit) = assertThrows(IllegalStateException::class.java, call).message

    @Test
    fun refreshReplacesTheSavedSessionAndSignOutClearsIt() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // With no saved session, refresh fails before any request is made, so the queue is still
        // empty here.
        assertEquals("Please sign in again.", failure { PlumCloud.refresh(context) })
        // The queued responses are consumed in order: the sign-in token, then the role lookup that
        // admits the admin, then the refresh.
        cloud.enqueue(MockResponse().setBody("""{"access_token":"a1","refresh_token":"r1","user":{"id":"u1"}}"""))
        cloud.enqueue(MockResponse().setBody("""[{"role":"admin"}]"""))
        cloud.enqueue(MockResponse().setBody("""{"access_token":"a2","refresh_token":"r2"}"""))
        PlumCloud.signIn(context, "admin@plum.tv", "secret")
        // The refresh response carries no user, yet the email from sign-in is kept in the new
        // session alongside the new tokens.
        assertEquals(PlumCloud.Session("a2", "r2", "admin@plum.tv"), PlumCloud.refresh(context))
        assertEquals(PlumCloud.Session("a2", "r2", "admin@plum.tv"), PlumCloud.savedSession(context))
        // Skips the sign-in and role requests so that the next recorded request is the refresh,
        // whose body must carry the old refresh token.
        repeat(2) { cloud.takeRequest() }
        assertEquals("""{"refresh_token":"r1"}""", cloud.takeRequest().body.readUtf8())
        PlumCloud.signOut(context)
        assertNull(PlumCloud.savedSession(context))
    }

    @Test
    fun uploadSmallStoresUnderMonthAndUuidAndFailsOnRefusal() {
        cloud.enqueue(MockResponse())
        val media = PlumCloud.uploadSmall("a1", "posters", byteArrayOf(1, 2, 3), "jpg", "image/jpeg")
        // The stored path is month folder plus a 36-character UUID plus the given extension.
        assertTrue(media, Regex("/media/posters/\\d{4}-\\d{2}/[0-9a-f-]{36}\\.jpg").matches(media))
        val request = cloud.takeRequest()
        // The upload request path is the storage object prefix followed by the returned path
        // without its media prefix.
        assertEquals("/storage/v1/object/" + media.removePrefix("/media/"), request.path)
        assertArrayEquals(byteArrayOf(1, 2, 3), request.body.readByteArray())
        cloud.enqueue(MockResponse().setResponseCode(409))
        // A refused upload surfaces the HTTP status in the message.
        assertEquals("Poster upload failed (409)", failure { PlumCloud.uploadSmall("a1", "posters", byteArrayOf(1), "jpg", "image/jpeg") })
    }

    @Test
    fun uploadVideoSendsSixMegabytePartsAndResumesFromTheServersOffset() {
        val mb = 1024 * 1024
        // A repeating byte pattern whose period does not divide a megabyte, so a part sent from
        // the wrong offset would not match the expected slice.
        val bytes = ByteArray(13 * mb) { (it % 251).toByte() }
        val file = File.createTempFile("plum", ".mp4").apply { writeBytes(bytes) }
        cloud.enqueue(MockResponse().setResponseCode(201).setHeader("Location", "https://elsewhere/storage/v1/upload/resumable/up1"))
        cloud.enqueue(MockResponse().setResponseCode(204).setHeader("Upload-Offset", 6 * mb))
        cloud.enqueue(MockResponse().setResponseCode(500))
        cloud.enqueue(MockResponse().setHeader("Upload-Offset", 8 * mb))
        cloud.enqueue(MockResponse().setResponseCode(204).setHeader("Upload-Offset", 13 * mb))
        val progress = ArrayList<Int>()

        val media = PlumCloud.uploadVideo("a1", file) { progress += it }

        assertEquals("${13 * mb}", cloud.takeRequest().getHeader("Upload-Length"))
        assertTrue(media.startsWith("/media/videos/"))
        // After the failed part, HEAD asks the offset (8 MB) and the upload resumes there.
        for ((offset, size) in listOf(0 to 6, 6 to 6, -1 to 0, 8 to 5)) {
            val part = cloud.takeRequest()
            assertEquals("/storage/v1/upload/resumable/up1", part.path)
            assertEquals(if (offset < 0) null else "${offset * mb}", part.getHeader("Upload-Offset"))
            if (offset >= 0) assertArrayEquals(bytes.copyOfRange(offset * mb, (offset + size) * mb), part.body.readByteArray())
        }
        // Progress is reported only after successful parts: 6 of 13 MB gives 46, and the final 5
        // MB part ending at 13 MB gives 100, while the failed part adds nothing.
        assertEquals(listOf(46, 100), progress)
    }

    @Test
    fun publishTitlePostsThePublishedRowAndFailsWithTheStatus() {
        cloud.enqueue(MockResponse().setResponseCode(201))
        PlumCloud.publishTitle("a1", "Night", "A film", "Drama", "/media/videos/v.mp4", null)
        val row = JSONObject(cloud.takeRequest().body.readUtf8())
        // The genre list holds the chosen genre followed by Studio.
        assertEquals("""["Drama","Studio"]""", row.getJSONArray("genres").toString())
        assertTrue(row.getString("video_url") == "/media/videos/v.mp4" && row.isNull("poster_url") && row.getBoolean("is_published"))
        cloud.enqueue(MockResponse().setResponseCode(403).setBody("denied"))
        // The failure message includes both the status code and the response body.
        assertEquals("Publishing failed (403) denied", failure { PlumCloud.publishTitle("a1", "T", "", "Drama", "/v", "/p") })
    }

    @Test
    fun absoluteResolvesOnlyMediaPaths() {
        // Relative media paths are resolved against a fixed web origin, not against the cloud URL
        // set in pointAtCloud, while absolute URLs pass through unchanged and blank input gives
        // null.
        assertEquals("https://plum-web.example/media/p.jpg", PlumCloud.absolute("/media/p.jpg"))
        assertEquals("https://cdn.example/p.jpg", PlumCloud.absolute("https://cdn.example/p.jpg"))
        assertNull(PlumCloud.absolute(" "))
    }
}
