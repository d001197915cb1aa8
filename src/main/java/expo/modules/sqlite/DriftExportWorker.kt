/*
 * Builds export files under the app cache on one low-priority background thread, tracking each
 * export by a registered id. A caller registers an id, then runs prepare. It writes one of three
 * things into a ".partial" file: a copy of a raw sensor file, a SQLite backup of the phone log
 * database, or recording JSON built from database rows. It then renames the file and marks the
 * directory with ".complete". Cancel and close set a job's cancelled flag, and prepare calls
 * job.check between steps. Both the log backup and the JSON read the saved database through
 * source.
 */
package expo.modules.sqlite

import android.content.Context
import android.os.Process
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

internal class DriftExportWorker {
  private val executor =
    Executors.newSingleThreadExecutor { work ->
      Thread(
        {
          // The priority call affects the calling thread, so it runs inside the worker thread's
          // own body rather than in the factory.
          Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
          work.run()
        },
        "DriftExport"
      )
    }
  /**
   * All coroutines launched on this scope share the single executor thread, so exports run one
   * after another.
   */
  val scope = CoroutineScope(executor.asCoroutineDispatcher())
  private val jobs = ConcurrentHashMap<String, DriftExportJob>()

  fun register(id: String) {
    // The id becomes a directory name, so only letters, digits and hyphens are accepted: "../x"
    // fails with IllegalArgumentException.
    require(id.matches(Regex("[a-zA-Z0-9-]{1,128}")))
    // putIfAbsent returns the existing job for a duplicate id, so a second register throws and
    // leaves the first job untouched.
    check(jobs.putIfAbsent(id, DriftExportJob()) == null) { "Export already exists." }
  }

  fun cancel(id: String) {
    // A running prepare keeps its own job reference and still sees the flag, while a later prepare
    // for this id fails as unregistered.
    jobs.remove(id)?.cancelled?.set(true)
  }

  /**
   * Returns null for unknown ids and once prepare has finished, because prepare removes the job.
   */
  fun progress(id: String): Map<String, Long>? =
    jobs[id]?.let { mapOf("completed" to it.completed, "total" to it.total) }

  fun prepare(
    context: Context,
    id: String,
    kind: String,
    sourceId: String,
  ): String {
    val job = jobs[id] ?: error("Export was not registered.")
    val root = File(context.cacheDir, "raldatro-exports")
    val directory = File(root, id)
    return try {
      job.check()
      // mkdirs also returns false when the directory already exists, so each export needs a fresh
      // directory.
      check(directory.mkdirs()) { "Could not create an export. Check available storage." }
      // Completed exports beyond the five newest are pruned once they are a day old.
      root.listFiles().orEmpty()
        .filter { it.isDirectory && it != directory && File(it, ".complete").exists() }
        .sortedByDescending { it.lastModified() }
        .drop(5)
        .filter { System.currentTimeMillis() - it.lastModified() > 86_400_000 }
        .forEach {
          // Only completed directories other than this one are considered. With eight of them, the
          // three oldest are candidates and are deleted only if modified more than 86,400,000 ms
          // ago.
          job.check()
          it.deleteRecursively()
        }
      // Picks the output file name. For example, raw "sensor-raw/a-1.jsonl" becomes "a-1.jsonl",
      // and each pattern keeps path separators out of the name.
      val safe =
        when (kind) {
          "raw" -> {
            require(sourceId.matches(Regex("sensor-raw/[a-zA-Z0-9-]{1,128}\\.jsonl")))
            sourceId.substringAfter('/')
          }
          "logs" -> "raldatro-logs-$id.sqlite"
          "evidence" -> {
            require(sourceId.matches(Regex("[a-zA-Z0-9-]{1,128}")))
            "recording-$sourceId.json"
          }
          else -> error("Unknown export type.")
        }
      val partial = File(directory, "$safe.partial")
      when (kind) {
        "raw" -> {
          val source = File(context.filesDir, sourceId)
          check(source.isFile) { "This raw sensor file is no longer on this phone." }
          val size = source.length()
          FileInputStream(source).use { input ->
            FileOutputStream(partial).buffered().use { output ->
              DriftExportFiles.copy(input, output, size, job)
            }
          }
        }
        "logs" -> context.snapshot(partial, job)
        else -> context.evidence(sourceId, partial, job)
      }
      job.check()
      val final = File(directory, safe)
      // The final name and the ".complete" marker appear only after all data is written, and
      // pruning only touches marked directories.
      check(partial.renameTo(final)) { "The export could not be finalized." }
      File(directory, ".complete").writeText("")
      job.check()
      final.toURI().toString()
    } catch (error: Throwable) {
      // Any failure, including one raised by job.check, removes the whole export directory before
      // rethrowing.
      directory.deleteRecursively()
      throw error
    } finally {
      // The two-argument remove drops only this job, so a newer registration under the same id
      // survives.
      jobs.remove(id, job)
    }
  }

  private fun Context.snapshot(file: File, job: DriftExportJob) {
    source { source ->
      val destination = NativeDatabaseBinding()
      // open is set once sqlite3_open has been called, so the handle is closed even when the open
      // code is nonzero.
      var open = false
      try {
        val code = destination.sqlite3_open(file.canonicalPath)
        open = true
        check(code == 0) { "The export database could not be opened ($code)." }
        destination.sqlite3_exec("PRAGMA journal_mode=DELETE; PRAGMA busy_timeout=50;")
        check(destination.drift_backup_init(source) == 0) { "Phone log backup could not start." }
        DriftExportFiles.backup(
          object : DriftExportFiles.Backup {
            override fun step(pages: Int) = destination.drift_backup_step(pages)

            override fun remaining() = destination.drift_backup_remaining()

            override fun pageCount() = destination.drift_backup_pagecount()

            override fun finish() = destination.drift_backup_finish()
          },
          job
        )
      } catch (error: Throwable) {
        if (open) destination.sqlite3_close()
        destination.close()
        throw error
      }
      destination.sqlite3_close()
      destination.close()
    }
  }

  /**
   * Binds id to the first parameter, steps once and returns only the first row as a name-to-value
   * map. The statement is always finalized.
   */
  private fun row(db: NativeDatabaseBinding, sql: String, id: String): Map<String, Any?>? {
    val statement = NativeStatementBinding()
    return try {
      check(db.sqlite3_prepare_v2(sql, statement) == 0) { "Check failed." }
      check(statement.bindStatementParam(1, id) == 0) { "Check failed." }
      val status = statement.sqlite3_step()
      when (status) {
        // SQLITE_ROW
        100 ->
          statement.columnNames.zip(statement.columnValues).toMap()
        // SQLITE_DONE
        101 -> null
        else -> error("Saved diagnostics could not be read ($status).")
      }
    } finally {
      statement.sqlite3_finalize()
      statement.close()
    }
  }

  private fun <T> Context.source(work: (NativeDatabaseBinding) -> T): T {
    val databaseFile = File(filesDir, "SQLite/raldatro-v1.db")
    check(databaseFile.isFile) { "The saved database is unavailable." }
    val db = NativeDatabaseBinding()
    var reading = false
    val result = try {
      val opened = db.sqlite3_open(databaseFile.canonicalPath)
      reading = true
      check(opened == 0) { "The saved database could not be opened ($opened)." }
      // A deferred BEGIN in SQLite takes no read lock until the first read, so the SELECT pins one
      // consistent snapshot for every read inside work.
      db.sqlite3_exec(
        "PRAGMA query_only=ON; PRAGMA busy_timeout=50; BEGIN; " +
          "SELECT rootpage FROM sqlite_master LIMIT 1;"
      )
      work(db)
    } catch (error: Throwable) {
      if (reading) {
        // A failing ROLLBACK is swallowed so it cannot hide the original error.
        runCatching { db.sqlite3_exec("ROLLBACK") }
        db.sqlite3_close()
      }
      db.close()
      throw error
    }
    runCatching { db.sqlite3_exec("ROLLBACK") }
    db.sqlite3_close()
    db.close()
    return result
  }

  private fun Context.evidence(
    id: String,
    destination: File,
    job: DriftExportJob,
  ) {
    source { db ->
      var evidenceBytes = 0L
      listOf(
        "runs" to DriftExportEvidence.runJson.keys,
        "run_capture_evidence" to DriftExportEvidence.evidenceJson.keys,
        "run_shadow_evidence" to setOf("evidence"),
        "run_active_engine_evidence" to setOf("evidence")
      ).forEach { (table, expressions) ->
        job.check()
        // Casting to BLOB makes length count bytes, and coalesce counts NULL as 0. A missing row
        // also adds 0. The 9,437,184 limit equals 9 × 1024 × 1024 and is checked after each table,
        // so oversized recordings stop early.
        val expression =
          expressions.joinToString("+") { "coalesce(length(CAST($it AS BLOB)),0)" }
        val key = if (table == "runs") "id" else "run_id"
        evidenceBytes +=
          ((row(db, "SELECT $expression AS size FROM $table WHERE $key=?", id)?.get("size")
              as? Number)
            ?.toLong()) ?: 0L
        check(evidenceBytes <= 9_437_184L) {
          "This recording file exceeds the 9 MiB export limit."
        }
      }
      val run = row(db, "SELECT * FROM runs WHERE id=?", id)
        ?: error("The saved recording is missing.")
      check(run["status"] != "recording") {
        "Finish recording before exporting diagnostics."
      }
      val evidence = row(db, "SELECT * FROM run_capture_evidence WHERE run_id=?", id)
        ?: error("This older recording has no lifecycle diagnostics.")
      // Shadow and active evidence are optional: a missing row or a non-string value gives null.
      val shadow = row(db, "SELECT evidence FROM run_shadow_evidence WHERE run_id=?", id)
        ?.get("evidence") as? String
      val active = row(db, "SELECT evidence FROM run_active_engine_evidence WHERE run_id=?", id)
        ?.get("evidence") as? String
      val pieces = DriftExportEvidence.pieces(id, run, evidence, shadow, active)
      destination.outputStream().buffered().use { DriftExportFiles.json(pieces, it, job) }
    }
  }

  fun close() {
    // Jobs stay in the map. Under executor.shutdown, tasks already submitted still run, and only
    // new submissions are rejected.
    jobs.values.forEach { it.cancelled.set(true) }
    executor.shutdown()
  }
}
