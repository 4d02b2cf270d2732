/* Test stand-ins for the device's part of a broadcast under Robolectric. */
package tv.plum.android

import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.os.Bundle
import android.view.Surface
import java.io.File
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec

/** Stands in for the system's projection token, which the capture consent hands over. */
class ProjectionToken : IMediaProjection.Stub() {
    @Volatile var stopped = false
    private var callback: IMediaProjectionCallback? = null

    fun consentData() = Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", this@ProjectionToken) })

    override fun start(callback: IMediaProjectionCallback) {
        this.callback = callback
    }

    override fun stop() {
        stopped = true
        callback?.onStop()
    }

    override fun canProjectAudio() = false
    override fun canProjectVideo() = true
    override fun canProjectSecureVideo() = false
    override fun applyVirtualDisplayFlags(flags: Int) = flags
    override fun registerCallback(callback: IMediaProjectionCallback) {}
    override fun unregisterCallback(callback: IMediaProjectionCallback) {}
    override fun getLaunchCookie() = null
    override fun setLaunchCookie(cookie: android.app.ActivityOptions.LaunchCookie?) {}
    override fun getTaskId() = -1
    override fun setTaskId(taskId: Int) {}
    override fun isValid() = true
    override fun notifyVirtualDisplayCreated(displayId: Int) {}
}

/**
 * Stands in for the hardware encoder: once started, it is fed one second of 854x480 20 fps H.264
 * that Debian's ffmpeg encodes, as if from the screen; SPS and PPS become csd-0 and csd-1.
 */
@Implements(MediaCodec::class)
class ScreenEncoderShadow : ShadowMediaCodec() {
    @RealObject private lateinit var codec: MediaCodec
    private var feeder: Thread? = null

    companion object {
        /** The test video's frames, each starting at its access unit delimiter (NAL type 9). */
        private val frames: List<ByteArray> by lazy {
            val file = File("target/screen.h264")
            val ffmpeg = ProcessBuilder(
                "ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=854x480:rate=20",
                "-t", "1", "-c:v", "libx264", "-bf", "0", "-x264-params", "aud=1", "-f", "h264", file.path,
            ).inheritIO().start()
            check(ffmpeg.waitFor() == 0) { "ffmpeg could not encode the test video" }
            nalUnits(file.readBytes(), 9)
        }

        /** Splits Annex B data before each 4-byte start code whose NAL unit has one of the types. */
        private fun nalUnits(data: ByteArray, vararg types: Int) = (data.indices.filter {
            it + 4 < data.size && (0..2).all { k -> data[it + k] == 0.toByte() } && data[it + 3] == 1.toByte() &&
                (types.isEmpty() || data[it + 4].toInt() and 0x1F in types)
        } + data.size).zipWithNext { from, to -> data.copyOfRange(from, to) }

        private fun ByteArray.has(type: Int) = nalUnits(this).any { it[4].toInt() and 0x1F == type }

        fun register() = addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, CodecConfig(1 shl 20, 1 shl 20, object : CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) {
                output.put(input)
            }

            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(nalUnits(frames[0]).first { it.has(7) }))
                format.setByteBuffer("csd-1", ByteBuffer.wrap(nalUnits(frames[0]).first { it.has(8) }))
            }
        }))
    }

    @Implementation
    protected fun createInputSurface() = Surface(SurfaceTexture(0))

    @Implementation
    override fun native_start() {
        super.native_start()
        feeder = Thread {
            for ((i, frame) in frames.withIndex()) {
                var index: Int
                do {
                    if (Thread.interrupted()) return@Thread
                    index = codec.dequeueInputBuffer(10_000)
                } while (index < 0)
                codec.getInputBuffer(index)!!.put(frame)
                codec.queueInputBuffer(index, 0, frame.size, i * 50_000L, if (frame.has(5)) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
            }
        }.apply { start() }
    }

    @Implementation
    protected fun native_stop() {
        feeder?.interrupt()
        feeder?.join()
    }
}
