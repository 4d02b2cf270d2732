package com.pedro.whip.dtls

import java.security.MessageDigest
import java.util.Vector
import org.bouncycastle.tls.AlertDescription
import org.bouncycastle.tls.Certificate
import org.bouncycastle.tls.ExporterLabel
import org.bouncycastle.tls.SignatureAndHashAlgorithm
import org.bouncycastle.tls.TlsContext
import org.bouncycastle.tls.TlsCredentials
import org.bouncycastle.tls.TlsFatalAlert
import org.bouncycastle.tls.crypto.TlsCryptoParameters
import org.bouncycastle.tls.crypto.impl.bc.BcDefaultTlsCredentialedSigner

object DtlsUtils {
  // AES128_CM_HMAC_SHA1_80: 128-bit master key and 112-bit master salt per side.
  private const val KEY_LENGTH = 16
  private const val SALT_LENGTH = 14

  /** Checks the end-entity certificate against an SDP fingerprint such as "sha-256 AB:CD:...". */
  fun verifyFingerprint(certificate: Certificate, fingerprint: String) {
    val parts = fingerprint.trim().split(" ")
    if (certificate.isEmpty || parts.size != 2) throw TlsFatalAlert(AlertDescription.bad_certificate)
    val digest = MessageDigest.getInstance(parts[0].uppercase()).digest(certificate.getCertificateAt(0).encoded)
    val actual = digest.joinToString(":") { "%02X".format(it) }
    if (!actual.equals(parts[1], ignoreCase = true)) {
      throw TlsFatalAlert(AlertDescription.bad_certificate, "fingerprint mismatch")
    }
  }

  /** Signing credentials for the first offered algorithm that uses [signatureAlgorithm]. */
  fun buildSignerCredentials(
    context: TlsContext,
    certificate: DtlsCertificate,
    sigAlgs: Vector<*>,
    signatureAlgorithm: Short
  ): TlsCredentials {
    val sigAndHash = sigAlgs.filterIsInstance<SignatureAndHashAlgorithm>()
      .firstOrNull { it.signature == signatureAlgorithm }
      ?: throw TlsFatalAlert(AlertDescription.handshake_failure, "no usable signature algorithm")
    return BcDefaultTlsCredentialedSigner(
      TlsCryptoParameters(context), certificate.crypto, certificate.privateKey, certificate.certificate, sigAndHash
    )
  }

  fun exportSrtpKeys(context: TlsContext): ByteArray =
    context.exportKeyingMaterial(ExporterLabel.dtls_srtp, null, 2 * (KEY_LENGTH + SALT_LENGTH))

  /** Splits client key | server key | client salt | server salt into this end's keys. */
  fun deriveSrtpKeys(material: ByteArray, isClient: Boolean): SrtpKeys {
    val clientKey = material.copyOfRange(0, KEY_LENGTH)
    val serverKey = material.copyOfRange(KEY_LENGTH, 2 * KEY_LENGTH)
    val clientSalt = material.copyOfRange(2 * KEY_LENGTH, 2 * KEY_LENGTH + SALT_LENGTH)
    val serverSalt = material.copyOfRange(2 * KEY_LENGTH + SALT_LENGTH, 2 * (KEY_LENGTH + SALT_LENGTH))
    return if (isClient) SrtpKeys(clientKey, clientSalt, serverKey, serverSalt)
    else SrtpKeys(serverKey, serverSalt, clientKey, clientSalt)
  }
}
