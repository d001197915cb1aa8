/*
 * Reads a sealed calibration replay and its chunks from the app's saved SQLite database and writes
 * prepared replay files into a cache directory named after the attempt and job. prepare first
 * checks sizes with length queries and only then loads text, builds a fingerprint from the replay
 * row and the request options, and returns an earlier directory's receipt when that fingerprint
 * and all expected files match. Otherwise it prunes old cache directories and streams chunks to
 * DriftReplayFiles.prepare through a Source callback. Cancellation goes through a per-job
 * AtomicBoolean map: cancel and close set the flags, and prepare polls its flag through ensure
 * between steps.
 */
package expo.modules.sqlite

import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import org.json.JSONArray
import org.json.JSONObject

/// Prepares saved calibration replays on a single low-priority background thread.
class DriftReplayWorker {
  /**
   * The thread factory wraps each task so background priority is set on the worker thread itself
   * before the task runs.
   */
  private val executor = Executors.newSingleThreadExecutor { work ->
    Thread({
      android.os.Process.setThreadPriority(
        android.os.Process.THREAD_PRIORITY_BACKGROUND
      )
      work.run()
    }, "DriftReplay")
  }
  val scope = CoroutineScope(executor.asCoroutineDispatcher())
  private val canceled = ConcurrentHashMap<String, AtomicBoolean>()
  fun cancel(job: String) {
    // computeIfAbsent lets a cancel that arrives before prepare starts still take effect, because
    // prepare picks up the same flag.
    canceled.computeIfAbsent(job) { AtomicBoolean() }.set(true)
  }
  fun close() {
    canceled.values.forEach { it.set(true) }
    executor.shutdown()
  }
  /**
   * Steps the statement once and returns only the first row's columns, or null when the query
   * yields no rows; parameters bind from index 1, and the statement is finalized on every path.
   */
  private fun row(db: NativeDatabaseBinding, sql: String, vararg args: Any?): List<Any?>? {
    val statement = NativeStatementBinding()
    try {
      if (db.sqlite3_prepare_v2(sql, statement) != 0) {
        throw IllegalStateException(db.convertSqlLiteErrorToString())
      }
      args.forEachIndexed { index, value ->
        check(statement.bindStatementParam(index + 1, value) == 0)
      }
      // 100 = SQLITE_ROW, 101 = SQLITE_DONE
      return when (val result = statement.sqlite3_step()) {
        100 -> statement.columnValues
        101 -> null
        else -> throw IllegalStateException(
          "SQLite replay read failed ($result): ${db.convertSqlLiteErrorToString()}"
        )
      }
    } finally {
      statement.sqlite3_finalize()
      statement.close()
    }
  }

  fun prepare(
    context: Context,
    id: String,
    account: String?,
    environment: String?,
    job: String,
    export: Boolean,
    legacy: Boolean
  ): Map<String, Any?> {
    // Both values become part of the cache directory name, so they are limited to letters, digits
    // and dashes.
    require(id.matches(Regex("[a-zA-Z0-9-]{1,128}")) && job.matches(Regex("[a-zA-Z0-9-]{1,128}")))
    val token = canceled.computeIfAbsent(job) { AtomicBoolean() }
    // Throws when the job is canceled or the thread is interrupted; it is called between steps and
    // also passed on to DriftReplayFiles.prepare.
    val ensure = { if (token.get() || Thread.currentThread().isInterrupted) throw IllegalStateException("REPLAY_PAUSED: Preparation paused.") }
    val root = File(context.cacheDir, "calibration-replay-v2").also { it.mkdirs() }
    val dir = File(root, "$id-$job")
    val db = NativeDatabaseBinding()
    var opened = false
    try {
      ensure()
      val file = File(context.filesDir, "SQLite/raldatro-v1.db")
      check(file.isFile) { "REPLAY_INVALID: Saved database unavailable." }
      check(db.sqlite3_open(file.canonicalPath) == 0) { db.convertSqlLiteErrorToString() }
      opened = true
      check(db.sqlite3_exec("PRAGMA query_only=ON; PRAGMA busy_timeout=50;") == 0)
      // A replay with a null account_id matches any account and environment.
      val summary = row(
        db, "SELECT length(CAST(header AS BLOB)),coalesce(length(CAST(checkpoint AS BLOB)),0),sealed FROM calibration_replays WHERE attempt_id=? AND ((account_id=? AND environment=?) OR account_id IS NULL)", id, account, environment
      ) ?: throw IllegalStateException("REPLAY_INVALID: No saved replay for this account.")
      check((summary[2] as Number).toInt() == 1) { "REPLAY_PAUSED: Capture is still being saved." }
      check((summary[0] as Number).toInt() + (summary[1] as Number).toInt() <= DriftReplayFiles.METADATA_BYTES) {
        "REPLAY_LIMIT: Replay metadata exceeds 1 MiB."
      }
      val base = row(db, "SELECT header,checkpoint,finalized FROM calibration_replays WHERE attempt_id=?", id)!!
      val header = base[0] as String
      val checkpoint = base.getOrNull(1) as? String
      // A null checkpoint becomes the text "null" here, so the fingerprint input is v4, then the
      // header, then "null", then the finalized value, and so on.
      val input = "v4$header$checkpoint${base[2]}$account$environment$export$legacy".toByteArray()
      val fingerprint = DriftReplayFiles.hash(input)
      // Any job's directory for this attempt can be reused, but only when it has a receipt, a
      // manifest, one part file for each entry in parts, and the optional files this request asks
      // for.
      for (entry in root.listFiles().orEmpty().filter { it.isDirectory && it.name.startsWith("$id-") }) {
        val proof = File(entry, "receipt.json")
        // Receipts larger than 512 KiB and receipts that fail to parse are skipped instead of
        // failing the whole preparation.
        if (!proof.isFile || proof.length() > 512 * 1024) continue
        val cached = try { JSONObject(proof.readText()) } catch (_: Throwable) { continue }
        if (cached.optString("fingerprint") != fingerprint || !File(entry, "manifest.json").isFile) continue
        val parts = cached.getJSONArray("parts")
        if ((0 until parts.length()).all { File(entry, "part-$it.json.gz").isFile } &&
          (!legacy || File(entry, "legacy.json").isFile) &&
          (!export || File(entry, "calibration-$id.json").isFile)) return cached.map()
      }
      // Keep only the four most recently modified cache directories.
      root.listFiles().orEmpty().filter { it.isDirectory }.sortedByDescending { it.lastModified() }.drop(4).forEach {
        // Checking here lets a paused job stop partway through pruning.
        ensure()
        it.deleteRecursively()
      }
      // The callback receives the last sequence it returned and gives back the next higher chunk,
      // or null once no chunks remain.
      val source = DriftReplayFiles.Source(
        header, checkpoint, (base[2] as Number).toInt() == 1
      ) { after ->
        ensure()
        val next = row(db, "SELECT sequence,length(CAST(observations AS BLOB)) FROM calibration_replay_chunks WHERE attempt_id=? AND sequence>? ORDER BY sequence LIMIT 1", id, after)
          ?: return@Source null
        val seq = (next[0] as Number).toInt()
        check((next[1] as Number).toInt() <= DriftReplayFiles.ROW_BYTES) {
          "REPLAY_LIMIT: A saved chunk exceeds the 2 MiB preparation limit."
        }
        val chunk = checkNotNull(row(db, "SELECT observations FROM calibration_replay_chunks WHERE attempt_id=? AND sequence=?", id, seq)) {
          "REPLAY_INVALID: A saved chunk disappeared."
        }
        // Each gyro payload id found in the chunk is resolved by checking its byte length first
        // and then loading its text.
        Pair(
          seq,
          DriftGyroPayloads.hydrate(
            chunk[0] as String,
            DriftReplayFiles.ROW_BYTES
          ) { payloadId ->
            val size = checkNotNull(row(db, "SELECT length(CAST(payload AS BLOB)) FROM sensor_gyro_payloads WHERE id=?", payloadId)) {
              "REPLAY_INVALID: Shared gyro evidence is missing."
            }
            check((size[0] as Number).toInt() <=
              DriftReplayFiles.ROW_BYTES) {
              "REPLAY_LIMIT: Shared gyro evidence exceeds the preparation limit."
            }
            row(
              db,
              "SELECT payload FROM sensor_gyro_payloads WHERE id=?",
              payloadId
            )?.get(0) as? String
          }
        )
      }
      val output = DriftReplayFiles.prepare(source, dir, export, legacy, ensure).put("fingerprint", fingerprint)
      // The receipt is written only after this last check, so a paused run leaves no receipt and
      // its directory cannot be picked up by the reuse scan.
      ensure()
      File(dir, "receipt.json").writeText(output.toString())
      return output.map()
    } catch (error: Throwable) {
      // Any failure, including a pause, removes the partial output directory.
      dir.deleteRecursively()
      throw error
    } finally {
      if (opened) db.sqlite3_close()
      db.close()
      // Removing the flag means a later run with the same job name starts uncanceled.
      canceled.remove(job)
    }
  }

  /**
   * Array elements are read with getJSONObject, so every array in the receipt must hold objects.
   */
  private fun JSONObject.map(): Map<String, Any?> = keys().asSequence().associateWith { k ->
    when (val v = get(k)) {
      JSONObject.NULL -> null
      is JSONObject -> v.map()
      is JSONArray -> (0 until v.length()).map { v.getJSONObject(it).map() }
      else -> v
    }
  }
}
