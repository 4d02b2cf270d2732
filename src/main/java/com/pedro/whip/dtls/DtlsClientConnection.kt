/*
 * Runs a DTLS 1.2 client handshake on an IO coroutine and reports either derived SRTP keys or a
 * failure message through a callback. start hands this object to BouncyCastle's
 * DTLSClientProtocol, which calls back into the overridden hooks for the version and extension
 * offer, the server extension check, certificate handling and handshake completion. The completion
 * hook stores exported keying material in a field that start reads after connect returns. close
 * shuts down the resulting transport if one was created.
 */
package com.pedro.whip.dtls

import java.util.Hashtable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.bouncycastle.tls.AlertDescription
import org.bouncycastle.tls.CertificateRequest
import org.bouncycastle.tls.DTLSClientProtocol
import org.bouncycastle.tls.DTLSTransport
import org.bouncycastle.tls.DefaultTlsClient
import org.bouncycastle.tls.ProtocolVersion
import org.bouncycastle.tls.SRTPProtectionProfile
import org.bouncycastle.tls.SignatureAlgorithm
import org.bouncycastle.tls.TlsAuthentication
import org.bouncycastle.tls.TlsCredentials
import org.bouncycastle.tls.TlsExtensionsUtils
import org.bouncycastle.tls.TlsFatalAlert
import org.bouncycastle.tls.TlsSRTPUtils
import org.bouncycastle.tls.TlsServerCertificate
import org.bouncycastle.tls.TlsUtils
import org.bouncycastle.tls.UseSRTPData

/**
 * DTLS 1.2 client using BouncyCastle (org.bouncycastle.tls). Actively connects to the
 * remote (server) endpoint, offers only the AES-128-CM-SHA1-80 SRTP profile via the use_srtp
 * extension, verifies the server's certificate against the remote endpoint's fingerprint, and
 * presents the local certificate when the server requests client authentication. Once the
 * handshake completes, the exported SRTP keying material is turned into the client-side keys.
 */
class DtlsClientConnection(
  private val certificate: DtlsCertificate,
  private val remoteFingerprint: String
) : DefaultTlsClient(certificate.crypto), DtlsConnection {

  private val srtpProfile = SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80

  private var dtlsTransport: DTLSTransport? = null
  /**
   * Stays null if the export in notifyHandshakeComplete fails, which start turns into a failure.
   */
  private var exportedSrtpKeys: ByteArray? = null

  override fun start(transport: DtlsTransport, callback: DtlsConnection.Callback) {
    // connect blocks until the handshake ends, so it runs off the caller's thread.
    CoroutineScope(Dispatchers.IO).launch {
      try {
        val protocol = DTLSClientProtocol()
        dtlsTransport = protocol.connect(this@DtlsClientConnection, transport)
        val keyingMaterial = exportedSrtpKeys
          ?: throw IllegalStateException("SRTP keying material not captured during handshake")
        callback.onHandshakeComplete(DtlsUtils.deriveSrtpKeys(keyingMaterial, true))
      } catch (e: Exception) {
        // Every exception ends here, including a TlsFatalAlert thrown from the hooks below. Only
        // its message, which may be null, is passed on.
        callback.onHandshakeFailed(e.message)
      }
    }
  }

  override fun close() {
    // Null if connect never returned. Errors while closing are swallowed, so close never throws.
    try { dtlsTransport?.close() } catch (_: Throwable) {}
  }

  override fun getSupportedVersions(): Array<ProtocolVersion> = arrayOf(ProtocolVersion.DTLSv12)

  override fun getClientExtensions(): Hashtable<*, *> {
    val extensions = TlsExtensionsUtils.ensureExtensionsInitialised(super.getClientExtensions())
    // Offers exactly one profile with an empty MKI, which processServerExtensions then requires
    // the server to echo.
    TlsSRTPUtils.addUseSRTPExtension(extensions, UseSRTPData(intArrayOf(srtpProfile), TlsUtils.EMPTY_BYTES))
    return extensions
  }

  override fun processServerExtensions(serverExtensions: Hashtable<*, *>) {
    super.processServerExtensions(serverExtensions)
    val srtp = TlsSRTPUtils.getUseSRTPExtension(serverExtensions)
      ?: throw TlsFatalAlert(AlertDescription.handshake_failure, "server doesn't support use_srtp")
    val profiles = srtp.protectionProfiles
    // Rejects zero profiles, several profiles or a different one. For example, a reply listing two
    // profiles fails even when the first one matches.
    if (profiles.size != 1 || profiles[0] != srtpProfile) {
      throw TlsFatalAlert(AlertDescription.illegal_parameter, "invalid SRTP protection profile")
    }
  }

  override fun getAuthentication(): TlsAuthentication {
    return object : TlsAuthentication {
      override fun notifyServerCertificate(serverCertificate: TlsServerCertificate) {
        // Anything verifyFingerprint throws here aborts the handshake.
        DtlsUtils.verifyFingerprint(serverCertificate.certificate, remoteFingerprint)
      }

      override fun getClientCredentials(certificateRequest: CertificateRequest): TlsCredentials {
        val sigAlgs = certificateRequest.supportedSignatureAlgorithms
          ?: TlsUtils.getDefaultSupportedSignatureAlgorithms(context)
        return DtlsUtils.buildSignerCredentials(
          context, certificate, sigAlgs, SignatureAlgorithm.rsa
        )
      }
    }
  }

  override fun notifyHandshakeComplete() {
    super.notifyHandshakeComplete()
    try {
      // Must run here, while context holds the completed session; start reads the result once
      // connect returns.
      exportedSrtpKeys = DtlsUtils.exportSrtpKeys(context)
    } catch (_: Exception) {
      // Surfaced to the caller via onHandshakeFailed in start.
    }
  }
}
