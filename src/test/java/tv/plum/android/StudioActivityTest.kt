/*
 * Drives the studio activity's Compose screen under Robolectric against a mock cloud server,
 * covering admin sign-in, permission and consent handling before a broadcast, sign-out, and a full
 * capture run. Sign-in queues two responses, a token and a role list, and then types into fields
 * that are located by their visible text. The broadcast tests feed permission and screen-capture
 * results back through Robolectric shadows, then build the capture service from the intent that
 * the activity started. The last test runs an external ffmpeg RTMP listener, streams to it for a
 * few seconds, and checks with ffprobe what arrived.
 */
package tv.plum.android

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A phone-sized screen, so that the broadcast column's buttons lie within it.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class StudioActivityTest {
    /**
     * Launches the studio activity before each test so that the screen starts at the sign-in form.
     */
    @get:Rule val rule = createAndroidComposeRule<StudioActivity>()
    @get:Rule val cloud = MockWebServer()

    @Before
    fun pointAtCloud() {
        System.setProperty("plum.cloud.url", cloud.url("").toString().trimEnd('/'))
    }

    /**
     * Polls the semantics tree for up to ten seconds until some node contains the text, since
     * sign-in and broadcast steps finish off the UI thread.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun type(field: String, text: String) = rule.onNodeWithText(field).performTextReplacement(text)

    /**
     * Queues the token and role responses before clicking, because the screen asks for the roles
     * right after receiving the token.
     */
    private fun signIn(roles: String = """[{"role":"admin"}]""", expect: String = "Capture & publish") {
        cloud.enqueue(MockResponse().setBody("""{"access_token":"a1","refresh_token":"r1","user":{"id":"u1"}}"""))
        cloud.enqueue(MockResponse().setBody(roles))
        type("Email", "admin@plum.tv")
        type("Password", "secret")
        rule.onNodeWithText("Sign in to Studio").performClick()
        waitFor(expect)
    }

    /**
     * Answers the most recent runtime permission request as though the user chose the given
     * result.
     */
    private fun answerPermission(result: Int) {
        val activity = shadowOf(rule.activity)
        val request = activity.lastRequestedPermission
        activity.nextStartedActivityForResult // the permission request itself
        // The result is delivered on the UI thread, as the platform would deliver it, so that the
        // activity's state changes happen where Compose expects them.
        rule.runOnUiThread { rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result)) }
    }

    @Test
    fun adminSignInOpensCaptureColumnOnceBothFieldsAreFilled() {
        type("Email", "admin@plum.tv")
        // With only the email filled in, sign-in stays disabled.
        rule.onNodeWithText("Sign in to Studio").assertIsNotEnabled()
        signIn()
        cloud.takeRequest()
        // The role lookup filters on the admin role and on the user id taken from the token
        // response.
        assertEquals("/rest/v1/user_roles?select=role&role=eq.admin&user_id=eq.u1", cloud.takeRequest().path)
        assertEquals("r1", PlumCloud.savedSession(rule.activity)?.refreshToken)
    }

    @Test
    fun nonAdminWrongPasswordAndUnreachableCloudShowTheError() {
        // An empty role list rejects the account, and no session is saved.
        signIn("[]", "This account is not a PLUM TV admin.")
        assertNull(PlumCloud.savedSession(rule.activity))
        // The email and password fields are still filled, so clicking again sends a new token
        // request, and the error description from the response body is what the screen shows.
        cloud.enqueue(MockResponse().setResponseCode(400).setBody("""{"error_description":"Invalid login credentials"}"""))
        rule.onNodeWithText("Sign in to Studio").performClick()
        waitFor("Invalid login credentials")
        // With the server down, the connection error text is shown instead.
        cloud.shutdown()
        rule.onNodeWithText("Sign in to Studio").performClick()
        waitFor("Failed to connect")
    }

    @Test
    fun startAsksForNotificationsThenConsentAndNeedsAnRtmpUrl() {
        signIn()
        rule.onNodeWithText("Start broadcast").performClick()
        answerPermission(PackageManager.PERMISSION_DENIED)
        waitFor("Allow notifications")
        // A denied notification permission stops the flow before the capture consent screen is
        // launched.
        assertNull(shadowOf(rule.activity).nextStartedActivityForResult)

        type("rtmp://127.0.0.1:1935/live/plumtv", "https://ingest.example/live")
        // An https URL is not accepted as an ingest address, so Start is disabled until an rtmps
        // URL is typed.
        rule.onNodeWithText("Start broadcast").assertIsNotEnabled()
        type("https://ingest.example/live", "rtmps://ingest.example/live/key")
        // With notifications already granted, the click goes straight to the capture consent.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        rule.onNodeWithText("Start broadcast").performClick()
        val consent = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals("com.android.systemui", consent.component?.packageName)
        // Cancelling the consent shows the message, starts no service, and enables Start again.
        shadowOf(rule.activity).receiveResult(consent, Activity.RESULT_CANCELED, null)
        waitFor("Screen capture permission was not granted.")
        assertNull(shadowOf(rule.activity.application).nextStartedService)
        rule.onNodeWithText("Start broadcast").assertIsEnabled()
    }

    @Test
    fun signOutStopsTheServiceAndReturnsToSignIn() {
        signIn()
        rule.onNodeWithText("Sign out").performClick()
        waitFor("Administrator sign-in")
        // Signing out sends a stop to the capture service as well as returning to the sign-in
        // form.
        assertEquals(PlumCaptureService::class.java.name, shadowOf(rule.activity.application).nextStoppedService.component?.className)
    }

    @Test
    @Config(shadows = [ScreenEncoderShadow::class])
    fun grantedConsentPublishesTheScreenToTheIngestUntilStop() {
        ScreenEncoderShadow.register()
        // Binding to port 0 picks a free port, and closing the socket frees it for the ingest
        // process started later.
        val port = ServerSocket(0).use { it.localPort }
        signIn()
        // Trailing blanks are trimmed from the URL that the service gets.
        type("rtmp://127.0.0.1:1935/live/plumtv", "rtmp://127.0.0.1:$port/live/plumtv ")
        rule.onNodeWithText("Start broadcast").performClick()
        // Granting notifications goes straight on to the capture consent.
        answerPermission(PackageManager.PERMISSION_GRANTED)
        // Supplies the consent data returned to the activity and records, through its stopped
        // flag, whether the projection was released.
        val token = ProjectionToken()
        val activity = shadowOf(rule.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, token.consentData())
        waitFor("Capture approved.")
        // A rotated screen keeps the running broadcast: Start stays off and Stop on.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Start broadcast").assertIsNotEnabled()
        // The intent that started the service carries the URL with its trailing blank removed.
        val start = shadowOf(rule.activity.application).nextStartedService
        assertEquals("rtmp://127.0.0.1:$port/live/plumtv", start.getStringExtra("plum.capture.RTMP_URL"))

        // With no ingest listening yet, the service stops itself and releases the projection.
        val refused = Robolectric.buildService(PlumCaptureService::class.java, start).create().startCommand(0, 1)
        rule.waitUntil(10_000) { shadowOf(refused.get()).isStoppedBySelf }
        refused.destroy()
        assertTrue(token.stopped)
        // The flag is reset so that the second service run must release the projection again on
        // its own.
        token.stopped = false

        val received = File("target/ingest.flv").apply { delete() }
        // ffmpeg listens once as an RTMP server on the chosen port and copies the incoming stream
        // into the file unchanged, with its output logged.
        val ingest = ProcessBuilder("ffmpeg", "-nostdin", "-listen", "1", "-i", "rtmp://127.0.0.1:$port/live/plumtv", "-c", "copy", "-y", received.path)
            .redirectErrorStream(true).redirectOutput(File("target/ingest.log")).start()
        // Waits until the port shows up in the kernel's TCP table, so that the service does not
        // connect before ffmpeg is listening.
        while (!File("/proc/net/tcp").readText().contains(":%04X 00000000:0000 0A".format(port))) Thread.sleep(50)
        val service = Robolectric.buildService(PlumCaptureService::class.java, start).create().startCommand(0, 1)
        assertTrue(shadowOf(service.get()).lastForegroundNotification != null)
        // Lets the service stream for three seconds before Stop is pressed.
        Thread.sleep(3000)
        rule.onNodeWithText("Stop broadcast").performClick()
        waitFor("Broadcast stopped.")
        val stop = shadowOf(rule.activity.application).nextStoppedService
        // Delivering the stop intent as a start command makes the service stop itself.
        assertTrue(shadowOf(Robolectric.buildService(PlumCaptureService::class.java, stop).create().startCommand(0, 1).get()).isStoppedBySelf)
        service.destroy()
        // After the service is destroyed, the projection must be released and ffmpeg must exit
        // within thirty seconds once the stream ends.
        assertTrue(token.stopped && ingest.waitFor(30, TimeUnit.SECONDS))
        val probe = ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-show_entries", "stream=codec_name,width,height,nb_read_frames", "-of", "csv=p=0", received.path).start()
        // ffprobe counts the frames actually decoded from the received file, and its codec, width,
        // height and frame count must equal this line.
        assertEquals("h264,854,480,20", probe.inputStream.bufferedReader().readText().trim())
    }
}
