package com.pedro.whip.dtls

/** SRTP master keys and salts: local ones protect what this end sends, remote ones what it receives. */
class SrtpKeys(
  val localKey: ByteArray,
  val localSalt: ByteArray,
  val remoteKey: ByteArray,
  val remoteSalt: ByteArray
)
