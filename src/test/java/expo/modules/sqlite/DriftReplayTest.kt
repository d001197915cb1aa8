/*
 * Prepares calibration replays from rows written straight into the saved database. saved() inserts
 * a sealed, finalized header for account acc in prod plus one chunk per JSON array of
 * observations, numbered from 0, and gyro() stores a gyro payload under the hex SHA-256 of its
 * text. prepare() calls prepareReplayAsync with a job id and the export and legacy flags. The
 * tests check the artifact JSON, in which a {"$gyro": hash} reference becomes the stored payload,
 * the reuse of prepared files, pausing by job, the gyro checks and how observations are split into
 * parts.
 */
package expo.modules.sqlite

import com.elrania.raldatro.testing.JsApp
import java.io.File
import java.net.URI
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DriftReplayTest {
  private val app = JsApp().apply { savedDatabase() }

  private fun saved(id: String, vararg chunks: String) {
    app.insert(
      "INSERT INTO calibration_replays (attempt_id, account_id, environment, header, sealed, finalized) VALUES (?, 'acc', 'prod', ?, 1, 1)",
      id, "{\"attemptId\":\"$id\",\"initialization\":{}}",
    )
    chunks.forEachIndexed { sequence, observations ->
      app.insert("INSERT INTO calibration_replay_chunks (attempt_id, sequence, observations) VALUES (?, ?, ?)", id, sequence, observations)
    }
  }

  /**
   * Two lowercase hex digits per byte give a 64-character id, which is also the row's key.
   */
  private fun gyro(payload: String) = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray())
    .joinToString("") { "%02x".format(it) }
    .also { app.insert("INSERT INTO sensor_gyro_payloads (id, payload) VALUES (?, ?)", it, payload) }

  private fun prepare(id: String, job: String, export: Boolean = false, legacy: Boolean = false) =
    app.call(SQLITE, "prepareReplayAsync", id, "acc", "prod", job, export, legacy)

  @Suppress("UNCHECKED_CAST")
  private fun parts(result: Any?) = ((result as Map<*, *>)["parts"] as List<Map<String, Any?>>).map { it["observationCount"] }

  @Test
  fun replayIsPreparedFromSavedChunksThenReusedAndCancelled() {
    val reference = gyro("[0.5,-0.25]")
    saved("a1", "[{\"t\":1,\"g\":{\"\$gyro\":\"$reference\"}}]", "[{\"t\":2}]")
    // Two chunks of one observation each give 2 observations in a single part.
    val first = prepare("a1", "job-1", export = true, legacy = true).value as Map<*, *>
    assertEquals(2L, first["observationCount"])
    assertEquals(listOf(2), parts(first))
    val artifact = File(URI(first["artifactUri"] as String)).readText()
    // The header's fields come first, then capture counts (2 observed, 2 retained, 0 omitted),
    // original as null, and the observations with the gyro reference replaced by [0.5,-0.25].
    assertEquals(
      "{\"attemptId\":\"a1\",\"initialization\":{},\"capture\":{\"scope\":\"estimator-ingest-stream\",\"complete\":false," +
        "\"finalized\":true,\"observedObservationCount\":2,\"retainedObservationCount\":2,\"omittedObservationCount\":0," +
        "\"lossReasons\":[]},\"original\":null,\"observations\":[{\"t\":1,\"g\":[0.5,-0.25]},{\"t\":2}]}",
      artifact,
    )
    // The legacy file holds the same artifact text as a string under artifactJson, and the
    // manifest repeats the result's sha256.
    assertEquals(artifact, JSONObject(File(URI(first["legacyUri"] as String)).readText()).getString("artifactJson"))
    assertEquals(first["sha256"], JSONObject(File(URI(first["manifestUri"] as String)).readText()).getString("sha256"))

    // Another job with the same options reuses the prepared files.
    assertEquals(first["manifestUri"], (prepare("a1", "job-2", export = true, legacy = true).value as Map<*, *>)["manifestUri"])

    // The test expects the cancelled job's next prepare to reject as paused and the one after it
    // to resolve, so one prepare uses up the pause.
    app.call(SQLITE, "cancelReplayAsync", "job-3")
    assertEquals("REPLAY_PAUSED: Preparation paused.", prepare("a1", "job-3").message)
    assertNotNull(prepare("a1", "job-3").value)
  }

  @Test
  fun gyroReferencesMustMatchTheirStoredHash() {
    val reference = gyro("[1]")
    // After this update the stored text no longer hashes to the id it is kept under.
    app.insert("UPDATE sensor_gyro_payloads SET payload = ? WHERE id = ?", "[2]", reference)
    saved("a1", "[{\"g\":{\"\$gyro\":\"$reference\"}}]")
    assertEquals("REPLAY_INVALID: Shared gyro evidence does not match its hash.", prepare("a1", "job").message)
    // Sixty-four zeros form a well-shaped reference that names no stored payload.
    saved("a2", "[{\"g\":{\"\$gyro\":\"${"0".repeat(64)}\"}}]")
    assertEquals("REPLAY_INVALID: Shared gyro evidence is missing.", prepare("a2", "job").message)
    // This differs from a1 only by a space after the colon, and the test expects it to be refused
    // as malformed.
    saved("a3", "[{\"g\":{\"\$gyro\": \"$reference\"}}]")
    assertEquals("REPLAY_INVALID: Malformed shared gyro reference.", prepare("a3", "job").message)
  }

  @Test
  fun observationsAreSplitAt1024OrHalfAMebibytePerPart() {
    // 0..1024 is 1025 observations in one chunk: 1024 fill the first part and 1 is left over.
    saved("a1", (0..1024).joinToString(",", "[", "]") { "{\"i\":$it}" })
    assertEquals(listOf(1024, 1), parts(prepare("a1", "job").value))
    // Each observation is 204,808 characters, so two (409,616) fit in 524,288 but three would not;
    // the three observations spread over two chunks give parts of 2 and 1.
    val large = "{\"v\":\"${"x".repeat(200 * 1024)}\"}"
    saved("a2", "[$large,$large]", "[$large]")
    assertEquals(listOf(2, 1), parts(prepare("a2", "job").value))
  }
}
