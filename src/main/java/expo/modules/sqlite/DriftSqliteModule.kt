/*
 * Exposes DriftSQLite to JavaScript. Batches go to one connection and DriftSqlBatchWriter per
 * database, created on first use and held in writers, with every access synchronized on that map.
 * Exports and replays run on their workers' scopes, and each launch settles its own promise. Share
 * calls run on the main queue and follow activity results and foreground changes. OnDestroy closes
 * sharing and both workers, then every open database.
 */
package expo.modules.sqlite

import android.content.Context
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class DriftSqliteModule : Module() {
  private val exportWorker = DriftExportWorker()
  private val replayWorker = DriftReplayWorker()
  /**
   * The lambda reads the current activity at each use, so sharing follows activity changes.
   */
  private val sharing = DriftExportSharing { appContext.currentActivity }

  // One connection and batch writer per database, opened by its first batch and kept until destroy.
  private val writers = mutableMapOf<String, Pair<NativeDatabaseBinding, DriftSqlBatchWriter>>()

  /**
   * Throws IllegalStateException when the React context is gone.
   */
  private val context: Context get() = checkNotNull(appContext.reactContext)

  override fun definition() = ModuleDefinition {
    Name("DriftSQLite")

    // Batches of every database run one at a time under the lock.
    AsyncFunction("executeBatchAsync") { databaseName: String, statements: List<Map<String, Any?>> ->
      synchronized(writers) { writer(databaseName).write(statements) }
    }

    AsyncFunction("registerExportAsync") { id: String ->
      exportWorker.register(id)
    }

    // Launch bodies settle their own promise: one uncaught throw would end the worker's scope for good.
    AsyncFunction("prepareExportAsync") { id: String, kind: String, sourceId: String, promise: Promise ->
      exportWorker.scope.launch {
        try {
          promise.resolve(exportWorker.prepare(context, id, kind, sourceId))
        } catch (error: Throwable) {
          // A cancelled export rejects with EXPORT_CANCELLED and any other failure with
          // EXPORT_FAILED, so JavaScript can tell them apart.
          promise.reject(if (error is CancellationException) "EXPORT_CANCELLED" else "EXPORT_FAILED", error.message, error)
        }
      }
    }

    AsyncFunction("getExportProgressAsync") { id: String ->
      exportWorker.progress(id)
    }

    AsyncFunction("cancelExportAsync") { id: String ->
      exportWorker.cancel(id)
    }

    // Runs on the main queue because sharing works with the current activity.
    AsyncFunction("shareExportAsync") { job: String, uri: String, mime: String, title: String, promise: Promise ->
      sharing.share(context, job, uri, mime, title, promise)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("finishShareAsync") { job: String, dismiss: Boolean ->
      sharing.finish(job, dismiss)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("prepareReplayAsync") { id: String, account: String?, environment: String?, job: String, export: Boolean, legacy: Boolean, promise: Promise ->
      replayWorker.scope.launch {
        try {
          promise.resolve(replayWorker.prepare(context, id, account, environment, job, export, legacy))
        } catch (error: Throwable) {
          promise.reject("REPLAY_FAILED", error.message, error)
        }
      }
    }

    AsyncFunction("cancelReplayAsync") { job: String ->
      replayWorker.cancel(job)
    }

    // Only the request code is forwarded; sharing matches it to its own pending share.
    OnActivityResult { _, payload ->
      sharing.result(payload.requestCode)
    }

    OnActivityEntersBackground {
      sharing.leave()
    }

    OnActivityEntersForeground {
      sharing.resume()
    }

    // Workers close before the databases, and the databases close under the same lock that batches
    // take.
    OnDestroy {
      sharing.close()
      exportWorker.close()
      replayWorker.close()
      synchronized(writers) {
        // Each writer is cleared before its connection closes.
        writers.values.forEach { (database, writer) ->
          writer.clear()
          database.sqlite3_close()
          database.close()
        }
        writers.clear()
      }
    }
  }

  /** The writer of databaseName under <filesDir>/SQLite, opening the database on first use. */
  private fun writer(databaseName: String): DriftSqlBatchWriter =
    writers.getOrPut(databaseName) {
      // For example, the name "runs.db" opens <filesDir>/SQLite/runs.db, with the folder created
      // if needed.
      val file = File(context.filesDir, "SQLite/$databaseName")
      file.parentFile?.mkdirs()
      val database = NativeDatabaseBinding()
      val opened = database.sqlite3_open(file.path)
      // A failed open closes the handle and throws inside getOrPut, so nothing is stored and the
      // next batch tries to open again.
      if (opened != 0) {
        database.sqlite3_close()
        database.close()
        error("The database could not be opened ($opened).")
      }
      database to DriftSqlBatchWriter(database)
    }.second
}
