package com.pedro.whip.dtls

import java.net.DatagramSocket
import java.net.InetAddress
import java.security.MessageDigest
import java.util.Hashtable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.bouncycastle.tls.Certificate
import org.bouncycastle.tls.CertificateRequest
import org.bouncycastle.tls.ClientCertificateType
import org.bouncycastle.tls.DTLSServerProtocol
import org.bouncycastle.tls.DefaultTlsServer
import org.bouncycastle.tls.ProtocolVersion
import org.bouncycastle.tls.SRTPProtectionProfile
import org.bouncycastle.tls.SignatureAlgorithm
import org.bouncycastle.tls.TlsCredentialedSigner
import org.bouncycastle.tls.TlsExtensionsUtils
import org.bouncycastle.tls.TlsSRTPUtils
import org.bouncycastle.tls.TlsUtils
import org.bouncycastle.tls.UseSRTPData
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DtlsClientConnectionTest {
  private val serverCertificate = DtlsCertificate()
  private val clientCertificate = DtlsCertificate()

  /** BouncyCastle's DTLS 1.2 server: asks for a client certificate, exports the SRTP material. */
  private class Server(private val identity: DtlsCertificate, private val useSrtp: Boolean) : DefaultTlsServer(identity.crypto) {
    var material: ByteArray? = null
    var clientCertificate: Certificate? = null

    override fun getSupportedVersions(): Array<ProtocolVersion> = arrayOf(ProtocolVersion.DTLSv12)

    override fun getServerExtensions(): Hashtable<*, *> {
      val extensions = TlsExtensionsUtils.ensureExtensionsInitialised(super.getServerExtensions())
      val profiles = intArrayOf(SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80)
      if (useSrtp) TlsSRTPUtils.addUseSRTPExtension(extensions, UseSRTPData(profiles, TlsUtils.EMPTY_BYTES))
      return extensions
    }

    override fun getRSASignerCredentials() = DtlsUtils.buildSignerCredentials(
      context, identity, context.securityParametersHandshake.clientSigAlgs, SignatureAlgorithm.rsa
    ) as TlsCredentialedSigner

    override fun getCertificateRequest() =
      CertificateRequest(shortArrayOf(ClientCertificateType.rsa_sign), TlsUtils.getDefaultSupportedSignatureAlgorithms(context), null)

    override fun notifyClientCertificate(clientCertificate: Certificate) {
      this.clientCertificate = clientCertificate
    }

    override fun notifyHandshakeComplete() {
      material = context.exportKeyingMaterial("EXTRACTOR-dtls_srtp", null, 60)
    }
  }

  private fun handshake(server: Server, fingerprint: String): Pair<SrtpKeys?, String?> {
    val loopback = InetAddress.getLoopbackAddress()
    val serverSocket = DatagramSocket(0, loopback)
    val clientSocket = DatagramSocket(0, loopback)
    serverSocket.connect(loopback, clientSocket.localPort)
    clientSocket.connect(loopback, serverSocket.localPort)
    val serverThread = Thread { runCatching { DTLSServerProtocol().accept(server, DtlsTransport(serverSocket)) } }.apply { start() }
    var result: Pair<SrtpKeys?, String?> = null to null
    val done = CountDownLatch(1)
    DtlsClientConnection(clientCertificate, fingerprint).start(DtlsTransport(clientSocket), object : DtlsConnection.Callback {
      override fun onHandshakeComplete(keys: SrtpKeys) = run { result = keys to null }.also { done.countDown() }
      override fun onHandshakeFailed(message: String?) = run { result = null to message }.also { done.countDown() }
    })
    assertTrue(done.await(30, TimeUnit.SECONDS))
    serverThread.join(30_000)
    serverSocket.close()
    clientSocket.close()
    return result
  }

  private fun fingerprint(certificate: DtlsCertificate) = "sha-256 " +
    MessageDigest.getInstance("SHA-256").digest(certificate.certificate.getCertificateAt(0).encoded).joinToString(":") { "%02X".format(it) }

  @Test
  fun handshakeHandsTheClientSideSrtpKeysToTheCallback() {
    val server = Server(serverCertificate, useSrtp = true)
    val keys = handshake(server, fingerprint(serverCertificate)).first!!
    // RFC 5764: client key | server key | client salt | server salt.
    val material = server.material!!
    assertArrayEquals(material.copyOfRange(0, 16), keys.localKey)
    assertArrayEquals(material.copyOfRange(16, 32), keys.remoteKey)
    assertArrayEquals(material.copyOfRange(32, 46), keys.localSalt)
    assertArrayEquals(material.copyOfRange(46, 60), keys.remoteSalt)
    assertArrayEquals(clientCertificate.certificate.getCertificateAt(0).encoded, server.clientCertificate!!.getCertificateAt(0).encoded)
  }

  @Test
  fun wrongFingerprintOrNoUseSrtpFailsTheHandshake() {
    val wrong = handshake(Server(serverCertificate, useSrtp = true), fingerprint(clientCertificate))
    assertTrue(wrong.first == null && wrong.second!!.endsWith("fingerprint mismatch"))
    val noSrtp = handshake(Server(serverCertificate, useSrtp = false), fingerprint(serverCertificate))
    assertTrue(noSrtp.first == null && noSrtp.second!!.endsWith("server doesn't support use_srtp"))
  }
}
