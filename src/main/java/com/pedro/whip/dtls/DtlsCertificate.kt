package com.pedro.whip.dtls

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.crypto.params.AsymmetricKeyParameter
import org.bouncycastle.crypto.util.PrivateKeyFactory
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.tls.Certificate
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto

/** The local DTLS identity: a new self-signed RSA certificate, its key, and the crypto to use. */
class DtlsCertificate {
  val crypto = BcTlsCrypto(SecureRandom())
  val privateKey: AsymmetricKeyParameter
  val certificate: Certificate

  init {
    val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048, crypto.secureRandom) }.generateKeyPair()
    val name = X500Name("CN=WebRTC")
    val now = System.currentTimeMillis()
    val x509 = JcaX509v3CertificateBuilder(
      name, BigInteger.valueOf(now), Date(now - 86_400_000L), Date(now + 30 * 86_400_000L), name, keyPair.public
    ).build(JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private))
    privateKey = PrivateKeyFactory.createKey(keyPair.private.encoded)
    certificate = Certificate(arrayOf(crypto.createCertificate(x509.encoded)))
  }
}
