/*
 * Replaces each shared gyro reference in an observations string with the payload that load returns
 * for its id, after checking that the payload's SHA-256 hex digest equals that id. The UTF-8 size
 * is checked against limitBytes before and during expansion, so an oversized result fails early.
 */
package expo.modules.sqlite

import java.security.MessageDigest

/** Expands shared gyro observation references into their stored, hash-checked payloads. */
internal object DriftGyroPayloads {
  private val reference = Regex("""\{"\${'$'}gyro":"([0-9a-f]{64})"\}""")
  private val reservedKey = Regex("\"\\\$gyro\"\\s*:")

  fun hydrate(observations: String, limitBytes: Int, load: (String) -> String?): String {
    val matches = reference.findAll(observations).toList()
    // Any "$gyro" key outside a well-formed reference, such as one with an uppercase or short id,
    // makes these counts differ.
    if (reservedKey.findAll(observations).count() != matches.size) {
      throw IllegalArgumentException("REPLAY_INVALID: Malformed shared gyro reference.")
    }

    var byteCount = observations.toByteArray().size
    if (byteCount > limitBytes) {
      throw IllegalArgumentException("REPLAY_LIMIT: A saved chunk exceeds the preparation limit.")
    }
    if (matches.isEmpty()) return observations

    val result = StringBuilder(observations.length)
    var cursor = 0
    for (match in matches) {
      val id = match.groupValues[1]
      val payload = load(id) ?: throw IllegalStateException(
        "REPLAY_INVALID: Shared gyro evidence is missing."
      )
      val bytes = payload.toByteArray()
      val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
      if (digest != id) {
        throw IllegalArgumentException("REPLAY_INVALID: Shared gyro evidence does not match its hash.")
      }
      // References are ASCII, so their char length equals their byte length: a 76-char reference
      // replaced by a 200-byte payload adds 124.
      byteCount += bytes.size - match.value.length
      if (byteCount > limitBytes) {
        throw IllegalArgumentException(
          "REPLAY_LIMIT: An expanded saved chunk exceeds the preparation limit."
        )
      }
      result.append(observations, cursor, match.range.first).append(payload)
      // range.last is inclusive, hence the +1.
      cursor = match.range.last + 1
    }
    result.append(observations, cursor, observations.length)
    return result.toString()
  }
}
