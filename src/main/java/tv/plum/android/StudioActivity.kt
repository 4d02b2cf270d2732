/*
 * Runs a two-stage Compose screen that first signs an administrator in and then starts or stops a
 * screen-capture broadcast to an RTMP ingest URL. All state lives in remembered Compose variables
 * inside setContent. The adminVerified flag picks which of the two columns is drawn. Starting a
 * broadcast runs as a chain of steps: the notification permission is requested where the platform
 * needs it, then the system screen-capture consent, then PlumCaptureService is started with the
 * consent result and the URL. Stopping asks the same service to stop and resets the local flags.
 */
package tv.plum.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StudioActivity : ComponentActivity() {
    /**
     * Everything is built inside setContent. The saveable values outlive a recreated activity,
     * so a rotated screen keeps its column and a running broadcast's Stop button.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            // This flag selects the sign-in column or the broadcast column. It becomes true only
            // after PlumCloud.signIn returns without throwing, and Sign out sets it back to false.
            var adminVerified by rememberSaveable { mutableStateOf(false) }
            var email by rememberSaveable { mutableStateOf("") }
            var password by remember { mutableStateOf("") }
            // While a sign-in is running, this flag disables the sign-in button and shows a
            // spinner on it, so the same credentials cannot be submitted twice at once.
            var signingIn by remember { mutableStateOf(false) }
            // This flag becomes true only after capture consent is granted and the service is
            // started. It enables Stop and disables Start, so one activity cannot start two
            // captures.
            var captureRequested by rememberSaveable { mutableStateOf(false) }
            // The capture launcher callback reads this value at the moment it runs, so later edits
            // in the URL field change what the next start sends.
            var rtmpUrl by rememberSaveable { mutableStateOf("rtmp://127.0.0.1:1935/live/plumtv") }
            var message by rememberSaveable { mutableStateOf("Broadcast is stopped.") }
            // A null value hides the error text. The callback that handles sign-in failures sets
            // it, and any edit to the email or password clears it.
            var error by remember { mutableStateOf<String?>(null) }
            // Coroutines launched here belong to this composition and are cancelled if it leaves.
            val scope = rememberCoroutineScope()

            // Both the Start button and the notification-permission callback launch this, so the
            // consent dialog appears after notification permission is granted or was already held.
            val captureLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.StartActivityForResult(),
            ) { result ->
                if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                    val serviceIntent = Intent(this, PlumCaptureService::class.java).apply {
                        putExtra("plum.capture.RESULT_CODE", result.resultCode)
                        putExtra("plum.capture.RESULT_DATA", result.data)
                        putExtra("plum.capture.RTMP_URL", rtmpUrl.trim())
                    }

                    // From API 26 onward, a service started while the app may leave the foreground
                    // must use startForegroundService, and the service then has to promote itself
                    // to the foreground soon after.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(serviceIntent)
                    } else {
                        startService(serviceIntent)
                    }
                    // This flag is set as soon as the service start is requested, before anything
                    // confirms a connection, so Start is disabled from this point.
                    captureRequested = true
                    message = "Capture approved. Connecting to the ingest server…"
                } else {
                    message = "Screen capture permission was not granted."
                }
            }

            // When notification permission is granted, the flow goes straight on to the capture
            // consent request, so the user does not have to press Start again.
            val notificationLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission(),
            ) { granted ->
                if (granted) {
                    val projectionManager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                    captureLauncher.launch(projectionManager.createScreenCaptureIntent())
                } else {
                    // On denial nothing is launched and captureRequested stays false, so Start
                    // remains usable for another try.
                    message = "Allow notifications so Android can keep the visible broadcast notification active."
                }
            }

            MaterialTheme {
                Surface(Modifier.fillMaxSize(), color = Color(0xFF09070D)) {
                    if (!adminVerified) {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(24.dp),
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text("PLUM STUDIO", color = Color(0xFFB77BFF), fontSize = 12.sp)
                            Text("Administrator sign-in", color = Color.White, fontSize = 28.sp)
                            Text(
                                "Studio is restricted to PLUM TV administrator accounts. Sign-in is checked against the PLUM TV admin role.",
                                color = Color.LightGray,
                            )
                            // Each keystroke clears the previous error so stale failure text does
                            // not linger.
                            OutlinedTextField(
                                value = email,
                                onValueChange = { email = it; error = null },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Email") },
                                singleLine = true,
                            )
                            OutlinedTextField(
                                value = password,
                                onValueChange = { password = it; error = null },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Password") },
                                visualTransformation = PasswordVisualTransformation(),
                                singleLine = true,
                            )
                            // The error line exists only while an error is set, so the layout
                            // shrinks once the user edits either field.
                            error?.let { Text(it, color = Color(0xFFFF8A80)) }
                            Button(
                                onClick = {
                                    signingIn = true
                                    error = null
                                    scope.launch {
                                        try {
                                            // The credential check runs on the IO dispatcher
                                            // because it may block. The coroutine resumes on the
                                            // main dispatcher, where the state is written.
                                            withContext(Dispatchers.IO) {
                                                PlumCloud.signIn(this@StudioActivity, email, password)
                                            }
                                            // These lines run only if no exception was thrown. The
                                            // password is then dropped from state, while a failure
                                            // keeps it so the user can retry.
                                            adminVerified = true
                                            password = ""
                                        } catch (authError: Exception) {
                                            // Any Exception counts as failure. An exception with a
                                            // null message falls back to the generic text.
                                            error = authError.message ?: "Administrator sign-in failed."
                                        } finally {
                                            // This runs on both success and failure, so the button
                                            // is always re-enabled once the attempt ends.
                                            signingIn = false
                                        }
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !signingIn && email.isNotBlank() && password.isNotBlank(),
                            ) {
                                // The spinner replaces the label only while signingIn is true,
                                // which is also when the button is disabled.
                                if (signingIn) CircularProgressIndicator() else Text("Sign in to Studio")
                            }
                            Text(
                                "Your password is used only for this sign-in and is not saved by the app.",
                                color = Color.Gray,
                                fontSize = 12.sp,
                            )
                        }
                    } else Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(22.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top,
                        ) {
                            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                Text("PLUM STUDIO", color = Color(0xFFB77BFF), fontSize = 12.sp)
                                Text("Capture & publish", color = Color.White, fontSize = 28.sp)
                            }
                            // Sign out also asks the service to stop and resets both flags, so a
                            // broadcast does not continue behind the sign-in screen. The email
                            // field keeps its text.
                            Button(
                                onClick = {
                                    stopService(
                                        Intent(this@StudioActivity, PlumCaptureService::class.java)
                                            .setAction("tv.plum.android.action.STOP_CAPTURE"),
                                    )
                                    captureRequested = false
                                    adminVerified = false
                                    message = "Broadcast is stopped."
                                },
                            ) { Text("Sign out") }
                        }

                        Text(
                            "PLUM TV captures this device's screen, encodes H.264 video, and sends it to your authorised RTMP ingest server.",
                            color = Color.LightGray,
                        )

                        // The field writes raw text. Trimming happens only when the service Intent
                        // is built, while the Start check reads the raw text.
                        OutlinedTextField(
                            value = rtmpUrl,
                            onValueChange = { rtmpUrl = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("RTMP ingest URL") },
                            placeholder = { Text("rtmp://host:1935/live/key") },
                            singleLine = true,
                        )

                        Text(
                            "Default is the local Termux ingest server. Start the Termux ingest first. Prism Live on this same phone can also publish to this exact custom RTMP address. Do not enter a viewer .m3u8 address here.",
                            color = Color.Gray,
                            fontSize = 12.sp,
                        )

                        // This panel shows the latest status message written by the launcher
                        // callbacks and the Stop and Sign out buttons.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Color(0xFF19151F), RoundedCornerShape(14.dp))
                                .padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text("Broadcast status", color = Color.White)
                            Text(message, color = Color.LightGray, fontSize = 12.sp)
                        }

                        Button(
                            onClick = {
                                // Android 13+ needs the notification permission before the capture service starts.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                    checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                                    PackageManager.PERMISSION_GRANTED
                                ) {
                                    // The capture consent is not requested here. It follows from
                                    // notificationLauncher's callback once the permission is
                                    // granted.
                                    notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                                } else {
                                    val projectionManager =
                                        getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                                    // This is the path below API 33 or when notification
                                    // permission is already held. It goes straight to the system
                                    // capture consent.
                                    captureLauncher.launch(projectionManager.createScreenCaptureIntent())
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !captureRequested &&
                                (rtmpUrl.startsWith("rtmp://") || rtmpUrl.startsWith("rtmps://")),
                        ) { Text("Start broadcast") }

                        // Stop is enabled only after a capture was approved. It leaves
                        // adminVerified unchanged, so the user stays on the broadcast screen and
                        // can start again.
                        Button(
                            onClick = {
                                stopService(
                                    Intent(this@StudioActivity, PlumCaptureService::class.java)
                                        .setAction("tv.plum.android.action.STOP_CAPTURE"),
                                )
                                captureRequested = false
                                message = "Broadcast stopped."
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = captureRequested,
                        ) { Text("Stop broadcast") }

                        // This small gap separates the footnote from the Stop button beyond the
                        // column's 14dp spacing.
                        Spacer(Modifier.height(2.dp))
                        Text(
                            "The first publisher build sends screen video only (854×480, 20 fps). Device audio and the HLS ingest server are separate follow-up checks.",
                            color = Color.Gray,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
        }
    }
}
