package com.pedro.whip.dtls

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.SocketTimeoutException
import org.bouncycastle.tls.DatagramTransport

/** DTLS over a UDP socket connected to the remote endpoint, one 1500-byte packet per record. */
class DtlsTransport(private val socket: DatagramSocket) : DatagramTransport {

  private val limit = 1500 - 20 - 8

  override fun getReceiveLimit(): Int = limit

  override fun getSendLimit(): Int = limit

  override fun receive(buf: ByteArray, off: Int, len: Int, waitMillis: Int): Int {
    socket.soTimeout = waitMillis
    val packet = DatagramPacket(buf, off, len)
    return try {
      socket.receive(packet)
      packet.length
    } catch (_: SocketTimeoutException) {
      -1
    }
  }

  override fun send(buf: ByteArray, off: Int, len: Int) {
    socket.send(DatagramPacket(buf, off, len))
  }

  override fun close() {
    socket.close()
  }
}
