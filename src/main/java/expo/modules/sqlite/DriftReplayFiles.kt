/*
 * Turns stored replay rows into size-capped gzipped part files, one calibration artifact and
 * manifests that describe them. prepare pulls rows from a Source in sequence order, splits each
 * row's JSON array into raw object texts with observations, and packs those into parts through its
 * local flush. assemble then streams the metadata plus the unwrapped part contents, once for
 * hashing or export and once more for the legacy wrapper. The check callback runs before each row,
 * object, part and write pass, so any exception it throws stops the work; other errors are
 * IllegalStateException tagged REPLAY_INVALID or REPLAY_LIMIT.
 */
package expo.modules.sqlite

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject
import kotlin.sequences.Sequence
import kotlin.sequences.sequence

internal object DriftReplayFiles {
  /**
   * Uncompressed cap on one part's JSON array, brackets included; prepare packs parts under it and
   * assemble reads them back with the same bound.
   */
  const val PART_BYTES = 512 * 1024
  const val METADATA_BYTES = 1024 * 1024
  const val ROW_BYTES = 2 * 1024 * 1024
  /**
   * A part is flushed once it holds this many observations, even if it is under PART_BYTES.
   */
  const val PART_OBSERVATIONS = 1024

  /**
   * Kotlin's toByteArray defaults to UTF-8, so every byte count here is a UTF-8 length.
   */
  fun bytes(value: String): ByteArray = value.toByteArray()

  /**
   * Lowercase hex SHA-256, two characters per byte, 64 in all.
   */
  fun hash(value: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(value).joinToString("") {
      "%02x".format(it)
    }

  /**
   * REPLAY_INVALID marks malformed stored data; limit below uses REPLAY_LIMIT for data that is
   * valid but too large.
   */
  fun fail(message: String): Nothing =
    throw IllegalStateException("REPLAY_INVALID: $message")

  private fun limit(message: String): Nothing =
    throw IllegalStateException("REPLAY_LIMIT: $message")

  private fun skipWhitespace(json: String, start: Int): Int {
    var index = start
    while (index < json.length && json[index].isWhitespace()) index += 1
    return index
  }

  // Splits a stored JSON array of objects into the raw text of each object without parsing it.
  fun observations(json: String, check: () -> Unit): Sequence<String> = sequence {
    // Whitespace may surround the array and each element; anything else outside the objects is
    // rejected.
    var index = skipWhitespace(json, 0)
    if (index >= json.length || json[index++] != '[') fail("Invalid stored observation array.")
    index = skipWhitespace(json, index)
    if (index < json.length && json[index] != ']') {
      while (true) {
        check()
        index = skipWhitespace(json, index)
        val start = index
        // Only objects are accepted as elements, so a string, number or nested array fails here.
        if (index >= json.length || json[index] != '{') fail("Invalid stored observation.")
        // Depth counts both bracket kinds together; brackets inside quoted strings are skipped,
        // and an escaped quote does not end the string.
        var depth = 0
        var quoted = false
        var escaped = false
        do {
          if (index >= json.length) fail("Truncated stored observation.")
          val character = json[index++]
          if (quoted) {
            if (escaped) escaped = false
            else if (character == '\\') escaped = true
            else if (character == '"') quoted = false
          } else when (character) {
            '"' -> quoted = true
            '[', '{' -> depth += 1
            ']', '}' -> depth -= 1
          }
        } while (depth > 0 || quoted)
        // Yields the exact source text of one object, for example {"a":[1]} from [ {"a":[1]} ].
        yield(json.substring(start, index))
        index = skipWhitespace(json, index)
        // A comma means another element follows; a trailing comma before ']' fails at the '{'
        // check.
        if (index < json.length && json[index] == ',') index += 1 else break
      }
    }
    // For "[]" the element loop is skipped and this consumes the closing bracket, yielding
    // nothing.
    if (index >= json.length || json[index++] != ']') fail("Invalid stored observation boundary.")
    index = skipWhitespace(json, index)
    if (index != json.length) fail("Unexpected stored observation suffix.")
  }

  fun readBounded(input: InputStream, maximum: Int): ByteArray {
    val result = ByteArrayOutputStream()
    val buffer = ByteArray(16 * 1024)
    while (true) {
      val read = input.read(buffer)
      if (read < 0) break
      // Fails once the running total would pass maximum, before that chunk is buffered.
      if (result.size() + read > maximum) fail("Prepared part exceeds its byte limit.")
      result.write(buffer, 0, read)
    }
    return result.toByteArray()
  }

  // Writes the metadata object with the contents of all part arrays spliced into its "observations" array.
  fun assemble(metadata: String, parts: List<File>, output: OutputStream, check: () -> Unit): Long {
    // Drops the metadata object's closing brace so the observations array becomes its last field;
    // metadata must end with '}'.
    val prefix = bytes("${metadata.trimEnd().dropLast(1)},\"observations\":[")
    output.write(prefix)
    var size = prefix.size.toLong()
    var hasValues = false
    parts.forEach { part ->
      check()
      // Part files hold a complete JSON array; PART_BYTES matches the cap prepare wrote them
      // under.
      val raw = GZIPInputStream(part.inputStream()).use { readBounded(it, PART_BYTES) }
      // Flushed parts always hold at least one object; the size test skips a bare "[]".
      if (raw.size > 2) {
        if (hasValues) {
          output.write(','.code)
          size += 1
        }
        // Writes the part's elements without their brackets, e.g. [{a},{b}] gives {a},{b}, so
        // parts join with single commas.
        output.write(raw, 1, raw.size - 2)
        size += raw.size - 2
        hasValues = true
      }
    }
    output.write(bytes("]}"))
    // The 2 covers the closing "]}", so the result equals every byte written.
    return size + 2
  }

  /**
   * chunk receives the last sequence number read (-1 at first) and returns the next row's sequence
   * and JSON array text, or null when done.
   */
  data class Source(
    val header: String,
    val checkpoint: String?,
    val finalized: Boolean,
    val chunk: (Int) -> Pair<Int, String>?,
  )

  fun prepare(
    source: Source,
    directory: File,
    export: Boolean,
    legacy: Boolean = false,
    check: () -> Unit,
  ): JSONObject {
    check()
    val header = JSONObject(source.header)
    val checkpoint = source.checkpoint?.let(::JSONObject)
    val retained = checkpoint?.optLong("retainedBytes", 0L) ?: 0L
    val retainedCount = checkpoint?.optLong("retainedObservationCount", 0L) ?: 0L
    /**
     * Legacy uploads are refused up front when the checkpoint already reports more than 32 MiB or
     * 32,000 observations.
     */
    if (legacy && (retained > 32 * 1024 * 1024 || retainedCount > 32_000)) {
      limit(
        String.format(
          Locale.ROOT,
          "Saved locally: %.2f MiB, %d observations; the legacy server allows 32 MiB and 32,000 observations.",
          retained / 1_048_576.0,
          retainedCount,
        ),
      )
    }
    directory.mkdirs()
    val parts = JSONArray()
    val files = mutableListOf<File>()
    val buffer = ByteArrayOutputStream(PART_BYTES)
    var count = 0L
    var partCount = 0
    /**
     * Starts at -1 so a first row numbered 0 counts as contiguous.
     */
    var sequence = -1
    var gap = false
    // Closes the current JSON array in the buffer and stores it as a gzipped part file.
    fun flush() {
      // Without observations no part file is written, so an empty source yields no parts.
      if (partCount == 0) return
      check()
      buffer.write(']'.code)
      val raw = buffer.toByteArray()
      // Naming by parts.length() before the put gives part-0, part-1 and so on, matching the
      // sequence field and the index in files.
      val file = File(directory, "part-${parts.length()}.json.gz")
      GZIPOutputStream(file.outputStream().buffered()).use { it.write(raw) }
      // The hash and byte count are of the uncompressed array, the bytes assemble reads back.
      parts.put(JSONObject().put("sequence", parts.length()).put("sha256", hash(raw)).put("bytes", raw.size).put("observationCount", partCount))
      files += file
      buffer.reset()
      buffer.write('['.code)
      partCount = 0
    }
    buffer.write('['.code)
    while (true) {
      check()
      val row = source.chunk(sequence) ?: break
      // A repeated or decreasing number would make the loop ask for the same rows again, so it
      // fails.
      if (row.first <= sequence) fail("Stored sequence did not advance.")
      // Rows 0, 1 and 3 are still read, but the jump from 1 to 3 marks the capture as having a
      // gap.
      if (row.first != sequence + 1) gap = true
      sequence = row.first
      observations(row.second, check).forEach { observation ->
        val raw = bytes(observation)
        // Plus 2 for the brackets: a lone observation must fit in a part by itself.
        if (raw.size + 2 > PART_BYTES) limit("A saved observation exceeds the 512 KiB part limit.")
        // Buffer size already includes '[' and earlier items; plus 2 covers this item's comma and
        // the closing ']', keeping every part within PART_BYTES.
        if (partCount == PART_OBSERVATIONS || buffer.size() + raw.size + 2 > PART_BYTES) flush()
        if (partCount > 0) buffer.write(','.code)
        buffer.write(raw)
        partCount += 1
        count += 1
      }
    }
    flush()
    check()
    /**
     * Ordered set: checkpoint reasons first, then local ones, with duplicates dropped.
     */
    val reasons = linkedSetOf<String>()
    checkpoint?.optJSONArray("lossReasons")?.let { array ->
      for (index in 0 until array.length()) reasons += array.getString(index)
    }
    if (gap) reasons += "stored_sequence_gap"
    if (!source.finalized) reasons += "not_finalized"
    if (header.isNull("initialization")) reasons += "initialization_missing"
    /**
     * With no checkpoint count, the retained count is used, so no mismatch is reported.
     */
    val observed = checkpoint?.optLong("observedObservationCount", count) ?: count
    if (observed != count) reasons += "observation_count_mismatch"
    /**
     * A checkpoint counts as terminal only if it has outcome, message and endedAtMs.
     */
    val terminal =
      checkpoint?.has("outcome") == true &&
        checkpoint.has("message") &&
        checkpoint.has("endedAtMs")
    val capture =
      JSONObject()
        .put("scope", if (header.optBoolean("researchCaptureEnabled")) "estimator-and-research-stream" else "estimator-ingest-stream")
        .put("complete", source.finalized && !header.isNull("initialization") && reasons.isEmpty() && terminal)
        .put("finalized", source.finalized)
        .put("observedObservationCount", observed)
        .put("retainedObservationCount", count)
        .put("omittedObservationCount", maxOf(0L, observed - count))
        .put("lossReasons", JSONArray(reasons.toList()))
    checkpoint?.optJSONObject("research")?.let { capture.put("research", it) }
    /**
     * Reopens the header object to add capture and original; original holds the checkpoint text
     * only when terminal.
     */
    val metadata =
      "${source.header.trimEnd().dropLast(1)},\"capture\":$capture,\"original\":${if (terminal) source.checkpoint else "null"}}"
    if (bytes(metadata).size > METADATA_BYTES)
      limit("Saved replay metadata exceeds 1 MiB. Measurements remain local.")
    val digest = MessageDigest.getInstance("SHA-256")
    /**
     * attemptId is required here only when exporting; getString throws if it is absent.
     */
    val artifact = if (export) File(directory, "calibration-${header.getString("attemptId")}.json") else null
    // Without an export file the artifact is only hashed and measured.
    val sink = artifact?.outputStream()?.buffered() ?: object : OutputStream() {
      override fun write(value: Int) = Unit
      override fun write(b: ByteArray, off: Int, len: Int) = Unit
    }
    /**
     * Every assembled byte passes through the digest, so sha and artifactBytes describe the same
     * stream whether or not a file is written.
     */
    val artifactBytes = DigestOutputStream(sink, digest).use {
      assemble(metadata, files, it, check)
    }
    val sha = digest.digest().joinToString("") { "%02x".format(it) }
    val legacyFile = if (legacy) {
      // This check uses the assembled size and retained count, after the earlier checkpoint-based
      // check.
      if (artifactBytes > 33 * 1024 * 1024 || count > 32_000L)
        limit("Legacy replay upload allows 33 MiB and 32,000 observations. Measurements remain local.")
      val file = File(directory, "legacy.json")
      // Rewrites the artifact as a string value inside {"artifactJson":"..."}, reading the part
      // files a second time.
      file.outputStream().buffered().use { output ->
        output.write(bytes("{\"artifactJson\":\""))
        // Writes the artifact as the body of a JSON string literal.
        val escaped = object : OutputStream() {
          override fun write(value: Int) {
            if (value == '"'.code || value == '\\'.code) {
              output.write('\\'.code)
              output.write(value)
            } else if (value in 0 until 0x20) output.write(bytes("\\u%04x".format(value)))
            else output.write(value)
          }
          // Bulk writes go byte by byte so each byte is escaped; the mask turns a signed byte into
          // 0 to 255.
          override fun write(raw: ByteArray, offset: Int, length: Int) {
            for (index in offset until offset + length) write(raw[index].toInt() and 0xff)
          }
        }
        assemble(metadata, files, escaped, check)
        output.write(bytes("\"}"))
      }
      file
    } else null
    val manifest = JSONObject().put("metadataJson", metadata).put("parts", parts).put("bytes", artifactBytes).put("sha256", sha).put("observationCount", count)
    val manifestFile = File(directory, "manifest.json")
    manifestFile.writeText(manifest.toString())
    /**
     * Same fields as the full manifest, except that parts is empty and only partCount is given.
     */
    val stream = JSONObject().put("metadataJson", metadata).put("parts", JSONArray()).put("partCount", parts.length()).put("bytes", artifactBytes).put("sha256", sha).put("observationCount", count)
    val streamFile = File(directory, "stream-manifest.json")
    streamFile.writeText(stream.toString())
    /**
     * Each entry is copied through its text before uri is added, so the parts array itself is left
     * unchanged; files shares its index order.
     */
    val partsWithUris = JSONArray()
    for (index in 0 until parts.length()) {
      partsWithUris.put(
        JSONObject(parts.getJSONObject(index).toString())
          .put("uri", files[index].toURI().toString()),
      )
    }
    return JSONObject()
      .put("streamManifestUri", streamFile.toURI().toString())
      .put("manifestUri", manifestFile.toURI().toString())
      .put("artifactUri", artifact?.toURI()?.toString() ?: JSONObject.NULL)
      .put("legacyUri", legacyFile?.toURI()?.toString() ?: JSONObject.NULL)
      .put("sha256", sha)
      .put("bytes", artifactBytes)
      .put("observationCount", count)
      .put("parts", partsWithUris)
  }
}
