package com.pedro.whip.dtls

/**
 * One end of a DTLS-SRTP handshake run over a [DtlsTransport]. The callback receives the SRTP
 * keys of this end once the handshake completes, or the reason it failed.
 */
interface DtlsConnection {
  fun start(transport: DtlsTransport, callback: Callback)
  fun close()

  interface Callback {
    fun onHandshakeComplete(keys: SrtpKeys)
    fun onHandshakeFailed(message: String?)
  }
}
