package expo.modules.sqlite

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One registered export: its cancel flag and its progress, read from other threads.
 */
internal class DriftExportJob {
  val cancelled = AtomicBoolean()

  @Volatile
  var completed = 0L

  @Volatile
  var total = 0L

  fun check() {
    if (cancelled.get()) throw CancellationException("Export cancelled.")
  }
}
