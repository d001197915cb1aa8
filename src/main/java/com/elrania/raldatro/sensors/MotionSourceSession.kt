/*
 * Declares the lifecycle, diagnostics and health interface of an active motion sensor source, with
 * a shared conversion from sensor nanoseconds to epoch milliseconds.
 */
package com.elrania.raldatro.sensors

/** Contract for an active timestamped sensor stream. */
internal interface MotionSourceSession {
  val id: String
  val policy: MotionCapturePolicy
  val hasMotion: Boolean
  val originNanos: Long
  val epochMs: Double
  val lastMotionNanos: Long
  val droppedInputCount: Long
  val synchronizerDroppedCount: Long

  fun start()
  fun pollIncomplete(now: Long)
  fun resetDiagnosticCapture(minimumNanos: Long)
  fun setRawDiagnostics(enabled: Boolean)
  fun stop()
  fun health(now: Long): Map<String, Any?>
  fun flushIncomplete(now: Long)

  /**
   * With epochMs 1000.0 and originNanos 5_000_000, nanos 7_500_000 maps to 1002.5.
   */
  fun timestamp(nanos: Long): Double = epochMs + (nanos - originNanos).toDouble() / 1_000_000.0
}
