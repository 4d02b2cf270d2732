package tv.plum.android

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.Random
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Publishes H.264 video to rtmp://host[:port]/app/streamKey (TCP, port 1935) or rtmps:// (TLS, 443):
 * connect, createStream, publish (live), then the AVC sequence header and frames as FLV video.
 */
class RtmpPublisher(private val url: String) : Closeable {
    @Volatile private var socket: Socket? = null
    private lateinit var input: DataInputStream
    private lateinit var output: DataOutputStream
    private var streamId = 0
    private var inChunkSize = 128
    private val incoming = HashMap<Int, ChunkStream>()

    private class ChunkStream {
        var length = 0
        var type = 0
        var extendedTimestamp = false
        val body = ByteArrayOutputStream()
    }

    fun connect() {
        val uri = URI(url)
        val tls = uri.scheme == "rtmps"
        val port = if (uri.port > 0) uri.port else if (tls) 443 else 1935
        val path = uri.rawPath.trim('/')
        val app = path.substringBefore('/')
        val streamKey = path.substringAfter('/', "") + (uri.rawQuery?.let { "?$it" } ?: "")
        // The socket is kept before it connects, so close() from another thread can abort it.
        val plain = Socket().also { socket = it }
        plain.connect(InetSocketAddress(uri.host, port), 10_000)
        val connected = if (!tls) plain else {
            val secure = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(plain, uri.host, port, true) as SSLSocket
            secure.sslParameters = secure.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
            socket = secure
            secure.startHandshake()
            secure
        }
        connected.tcpNoDelay = true
        input = DataInputStream(BufferedInputStream(connected.getInputStream()))
        output = DataOutputStream(BufferedOutputStream(connected.getOutputStream()))

        handshake()
        send(2, TYPE_SET_CHUNK_SIZE, 0, 0, bytes { writeInt(CHUNK_SIZE) })
        val tcUrl = "${uri.scheme}://${uri.host}:$port/$app"
        command(0, "connect", 1.0, mapOf("app" to app, "type" to "nonprivate", "flashVer" to "FMLE/3.0", "tcUrl" to tcUrl))
        await { it[0] == "_result" && it[1] == 1.0 }
        command(0, "createStream", 2.0, null)
        streamId = (await { it[0] == "_result" && it[1] == 2.0 }[3] as Double).toInt()
        command(streamId, "publish", 3.0, null, streamKey, "live")
        await { (it.getOrNull(3) as? Map<*, *>)?.get("code") == "NetStream.Publish.Start" }
    }

    /** The AVC sequence header (AVCDecoderConfigurationRecord) from csd-0 (SPS) and csd-1 (PPS). */
    fun sendVideoConfig(csd0: ByteArray, csd1: ByteArray) {
        val sps = nalUnits(csd0).first()
        val pps = nalUnits(csd1).first()
        send(CSID_VIDEO, TYPE_VIDEO, streamId, 0, bytes {
            write(byteArrayOf(0x17, 0, 0, 0, 0, 1, sps[1], sps[2], sps[3], 0xFF.toByte(), 0xE1.toByte()))
            writeShort(sps.size)
            write(sps)
            writeByte(1)
            writeShort(pps.size)
            write(pps)
        })
    }

    /** One encoded frame (Annex B) as an FLV video message of 4-byte length-prefixed NAL units. */
    fun sendVideoFrame(frame: ByteArray, keyFrame: Boolean, timestampMs: Int) {
        send(CSID_VIDEO, TYPE_VIDEO, streamId, timestampMs, bytes {
            write(byteArrayOf(if (keyFrame) 0x17 else 0x27, 1, 0, 0, 0))
            for (nal in nalUnits(frame)) {
                writeInt(nal.size)
                write(nal)
            }
        })
    }

    override fun close() {
        runCatching { socket?.close() }
    }

    /** C0+C1, S0+S1+S2, C2 (echoes S1). */
    private fun handshake() {
        val c1 = ByteArray(HANDSHAKE_SIZE).also { Random().nextBytes(it) }
        for (i in 0 until 8) c1[i] = 0
        output.writeByte(3)
        output.write(c1)
        output.flush()
        input.readUnsignedByte()
        val s1 = ByteArray(HANDSHAKE_SIZE).also { input.readFully(it) }
        input.readFully(ByteArray(HANDSHAKE_SIZE))
        output.write(s1)
        output.flush()
    }

    private fun command(streamId: Int, name: String, transaction: Double, vararg values: Any?) {
        send(3, TYPE_COMMAND, streamId, 0, bytes { for (value in listOf(name, transaction, *values)) writeAmf(this, value) })
    }

    private fun bytes(write: DataOutputStream.() -> Unit) = ByteArrayOutputStream().also { DataOutputStream(it).write() }.toByteArray()

    /** Reads commands until one is [done]; an _error or an error status fails. */
    private fun await(done: (List<Any?>) -> Boolean): List<Any?> {
        while (true) {
            val values = readCommand()
            val info = values.getOrNull(3) as? Map<*, *>
            if (values[0] == "_error" || info?.get("level") == "error") throw IOException("RTMP ${info?.get("code")}: ${info?.get("description")}")
            if (done(values)) return values
        }
    }

    /** The values of the next AMF0 command message; other messages are passed over. */
    private fun readCommand(): List<Any?> {
        while (true) {
            val (type, body) = readMessage()
            if (type != TYPE_COMMAND) continue
            val data = DataInputStream(ByteArrayInputStream(body))
            val values = ArrayList<Any?>()
            while (data.available() > 0) values += readAmf(data)
            return values
        }
    }

    private fun readMessage(): Pair<Int, ByteArray> {
        while (true) {
            val first = input.readUnsignedByte()
            val format = first shr 6
            val csid = when (val id = first and 0x3F) {
                0 -> 64 + input.readUnsignedByte()
                1 -> 64 + input.readUnsignedByte() + 256 * input.readUnsignedByte()
                else -> id
            }
            val chunk = incoming.getOrPut(csid) { ChunkStream() }
            if (format < 3) {
                val timestamp = readInt24()
                if (format < 2) {
                    chunk.length = readInt24()
                    chunk.type = input.readUnsignedByte()
                }
                if (format == 0) input.readInt() // message stream id
                chunk.extendedTimestamp = timestamp == 0xFFFFFF
            }
            if (chunk.extendedTimestamp) input.readInt()
            val part = ByteArray(minOf(inChunkSize, chunk.length - chunk.body.size()))
            input.readFully(part)
            chunk.body.write(part)
            if (chunk.body.size() == chunk.length) {
                val body = chunk.body.toByteArray()
                chunk.body.reset()
                if (chunk.type == TYPE_SET_CHUNK_SIZE) inChunkSize = DataInputStream(ByteArrayInputStream(body)).readInt() and 0x7FFFFFFF
                return chunk.type to body
            }
        }
    }

    private fun readInt24() = (input.readUnsignedByte() shl 16) or (input.readUnsignedByte() shl 8) or input.readUnsignedByte()

    /** Writes one message as chunks: a type-0 header, then type-3 headers for the rest. */
    private fun send(csid: Int, type: Int, streamId: Int, timestamp: Int, payload: ByteArray) {
        val extended = timestamp >= 0xFFFFFF
        output.writeByte(csid)
        writeInt24(if (extended) 0xFFFFFF else timestamp)
        writeInt24(payload.size)
        output.writeByte(type)
        output.writeInt(Integer.reverseBytes(streamId))
        var offset = 0
        while (true) {
            if (extended) output.writeInt(timestamp)
            val size = minOf(CHUNK_SIZE, payload.size - offset)
            output.write(payload, offset, size)
            offset += size
            if (offset >= payload.size) break
            output.writeByte(0xC0 or csid)
        }
        output.flush()
    }

    private fun writeInt24(value: Int) {
        output.writeByte(value shr 16)
        output.writeByte(value shr 8)
        output.writeByte(value)
    }

    private fun writeAmf(data: DataOutputStream, value: Any?) {
        when (value) {
            null -> data.writeByte(5)
            is Double -> {
                data.writeByte(0)
                data.writeDouble(value)
            }
            is String -> {
                data.writeByte(2)
                writeAmfString(data, value)
            }
            is Map<*, *> -> {
                data.writeByte(3)
                for ((key, item) in value) {
                    writeAmfString(data, key as String)
                    writeAmf(data, item)
                }
                writeAmfString(data, "")
                data.writeByte(9)
            }
        }
    }

    private fun writeAmfString(data: DataOutputStream, value: String) {
        val bytes = value.toByteArray()
        data.writeShort(bytes.size)
        data.write(bytes)
    }

    private fun readAmf(data: DataInputStream): Any? = when (data.readUnsignedByte()) {
        0 -> data.readDouble()
        1 -> data.readBoolean()
        2 -> readAmfString(data)
        3 -> readAmfObject(data)
        8 -> {
            data.readInt() // ECMA array count
            readAmfObject(data)
        }
        else -> null
    }

    private fun readAmfObject(data: DataInputStream): Map<String, Any?> {
        val map = HashMap<String, Any?>()
        while (true) {
            val key = readAmfString(data)
            if (key.isEmpty() && data.readUnsignedByte() == 9) return map
            map[key] = readAmf(data)
        }
    }

    private fun readAmfString(data: DataInputStream) = String(ByteArray(data.readUnsignedShort()).also { data.readFully(it) })

    /** Splits Annex B data at its 3- or 4-byte start codes; data without one is a single NAL unit. */
    private fun nalUnits(data: ByteArray): List<ByteArray> {
        val starts = (0 until data.size - 2).filter { data[it] == 0.toByte() && data[it + 1] == 0.toByte() && data[it + 2] == 1.toByte() }
        if (starts.isEmpty()) return listOf(data)
        return (starts + data.size).zipWithNext { from, to ->
            var end = to
            while (end > from + 3 && data[end - 1] == 0.toByte()) end--
            data.copyOfRange(from + 3, end)
        }
    }

    private companion object {
        const val HANDSHAKE_SIZE = 1536
        const val CHUNK_SIZE = 4096
        const val CSID_VIDEO = 6
        const val TYPE_SET_CHUNK_SIZE = 1
        const val TYPE_VIDEO = 9
        const val TYPE_COMMAND = 20
    }
}
