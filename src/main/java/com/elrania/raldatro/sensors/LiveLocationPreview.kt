/*
 * Validates incoming location fixes, keeps the newest by elapsed time, and builds a map of it with
 * cleaned optional fields only while the preview is visible.
 */
package com.elrania.raldatro.sensors

/// Keeps only the newest validated location fix and reports its age at
/// snapshot time.
class LiveLocationPreview {
  data class Fix(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double?,
    val speed: Double?,
    val course: Double?,
    val elapsedNanos: Long,
    val recordingStartedAtMs: Double?,
  )

  private var latest: Fix? = null

  fun offer(fix: Fix) {
    if (!fix.latitude.isFinite() || fix.latitude !in -90.0..90.0 ||
      !fix.longitude.isFinite() || fix.longitude !in -180.0..180.0 ||
      fix.elapsedNanos < 0) return
    // A fix whose elapsed time equals or precedes the stored one is ignored.
    if (latest == null || fix.elapsedNanos > latest!!.elapsedNanos) latest = fix
  }

  fun clear() { latest = null }

  fun snapshot(nowNanos: Long, visible: Boolean): Map<String, Any?>? {
    val fix = latest ?: return null
    if (!visible) return null
    // Non-finite or negative accuracy and speed become null.
    fun nonnegative(value: Double?) = value?.takeIf { it.isFinite() && it >= 0.0 }
    val course = fix.course?.takeIf { it.isFinite() }
      ?.let { ((it % 360.0) + 360.0) % 360.0 }
    return mapOf(
      "latitude" to fix.latitude,
      "longitude" to fix.longitude,
      "accuracyMeters" to nonnegative(fix.accuracy),
      "speedMps" to nonnegative(fix.speed),
      "courseDeg" to course,
      "fixTimestampMs" to fix.elapsedNanos / 1_000_000.0,
      "ageMs" to (nowNanos - fix.elapsedNanos).coerceAtLeast(0) / 1_000_000.0,
      "recordingStartedAtMs" to fix.recordingStartedAtMs,
    )
  }
}
