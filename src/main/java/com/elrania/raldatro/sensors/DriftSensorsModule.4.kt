package com.elrania.raldatro.sensors

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module

// Calibration start and restart, observation buffering and batching, and capture shutdown.
class DriftSensorsModule : Module() {
  private var active = false
  internal var trackSessionEnabled = false
  internal var backgroundDeliveryPending = false
  internal var mountSession: MotionSourceSession? = null
  internal var gpsSession: DriftGpsSession? = null
  internal var foreground: Boolean? = null
  private var elapsedAtStartNanos = 0L
  private var epochAtStartMs = 0.0
  private var lastLocationNanos = 0L
  private var droppedLocationCount = 0L
  private var runDiagnosticsShed = false
  private var diagnosticsCapture = false
  private var captureStoppedAtMs: Double? = null
  private var drainingCapture = false
  private var backgroundBuffered = false
  private val handler = Handler(Looper.getMainLooper())
  internal val events = java.util.ArrayList<Map<String, Any?>>()
  private var motionPolicy = MotionCapturePolicy()
  private val calibrationEvents = java.util.ArrayList<SequencedObservation>()
  internal val recordingSequences = java.util.ArrayList<Long>()
  private var prebuffer = PreparationPrebuffer()
  internal val trackLease = TrackSessionLease()
  internal val measurementRouting = MeasurementRouting<EnclosureDevice>()

  // Delivers buffered mount batches while a mount session stays open.
  private val batchTick = object : Runnable {
    // Reposts every 100 ms only while a mount session exists, so the loop stops by itself.
    override fun run() {
      flushMountBatches()
      if (mountSession != null) handler.postDelayed(this, 100L)
    }
  }

  private fun restartCalibration(sessionId: String, promise: Promise) {
    try {
      if (active || events.isNotEmpty()) {
        throw IllegalStateException("Save the previous recording before preparing again.")
      }
      check(activityIsForeground() && gps().recordVisible) { "Open Record before preparing again." }
      val session = checkNotNull(mountSession?.takeIf { it.id == sessionId }) {
        "The mounting sensor session ended. Start a new alignment."
      }
      check(session.policy == motionPolicy) {
        "Sensor settings changed. Start a new calibration session."
      }
      // Stale motion is rejected with its own code rather than thrown, so the caller can wait and
      // retry.
      if (!MountMotionPolicy.freshMotion(session.hasMotion, SystemClock.elapsedRealtimeNanos(), session.lastMotionNanos)) {
        promise.reject("ERR_MOTION_NOT_READY", motionWaitMessage(session), null)
        return
      }
      if (trackSessionEnabled && !trackLease.valid(nowMs())) {
        throw IllegalStateException("The track session expired. Start a new alignment.")
      }
      val drained = prebuffer.snapshot(session.timestamp(SystemClock.elapsedRealtimeNanos()))
      updateTrackOwnership()
      calibrationEvents.clear()
      backgroundDeliveryPending = false
      promise.resolve(
        mapOf(
          "measurementSources" to sources(),
          "sessionId" to session.id,
          "startedAtMs" to (drained.firstOrNull()?.observation?.get("timestampMs")
            ?: session.timestamp(SystemClock.elapsedRealtimeNanos())),
          "sessionStartedAtMs" to session.epochMs,
          "prebuffer" to drained.map { it.observation },
          "nativeMetadata" to nativeMetadata(session, drained.map { it.sequence })
        )
      )
    } catch (error: Exception) {
      promise.reject("ERR_CALIBRATION_RESTART", error.message, error)
    }
  }

  private fun motionWaitMessage(session: MotionSourceSession) =
    if (session is EnclosureMotionSession) {
      enclosure().preparation()["message"] as? String ?: "Waiting for fresh enclosure motion readings"
    } else {
      "Waiting for fresh phone motion readings"
    }

  internal fun startCalibrated(sessionId: String, promise: Promise, policy: GpsPolicy? = null) {
    try {
      if (active || events.isNotEmpty()) {
        throw IllegalStateException("Save the previous recording before starting another.")
      }
      val session = checkNotNull(mountSession?.takeIf { it.id == sessionId }) {
        "The mounting sensor session ended. Align the heading again."
      }
      check(activityIsForeground() && gps().recordVisible && gps().foreground) {
        "Open Record before starting."
      }
      check(!backgroundDeliveryPending) {
        "Wait for the track session's buffered heading checks before starting."
      }
      val now = SystemClock.elapsedRealtimeNanos()
      if (!MountMotionPolicy.freshMotion(session.hasMotion, now, session.lastMotionNanos)) {
        promise.reject("ERR_MOTION_NOT_READY", motionWaitMessage(session), null)
        return
      }
      val gpsPreparation = gps().preparation(policy) ?: run {
        promise.reject("ERR_GPS_NOT_READY", "Wait for fresh, accurate GPS before starting the run.", null)
        return
      }
      // Incomplete motion is flushed before the start time is taken, so it belongs to calibration
      // rather than to the run.
      session.flushIncomplete(now)
      elapsedAtStartNanos = now
      epochAtStartMs = session.timestamp(now)
      lastLocationNanos = now
      session.resetDiagnosticCapture(now)
      gps().resetDiagnosticCapture(now)
      if (calibrationEvents.isNotEmpty()) {
        val buffered = calibrationEvents.toList()
        calibrationEvents.clear()
        sendEvent("onCalibrationBatch", calibrationBatch(session, buffered))
      }
      runDiagnosticsShed = false
      measurementRouting.start((session as? EnclosureMotionSession)?.device)
      // active is set only after the queued calibration events are sent, because
      // enqueueCalibration ignores events once active and enqueue ignores them before.
      active = true
      captureStoppedAtMs = null
      gps().recording = true
      promise.resolve(
        mapOf(
          "measurementSources" to sources(),
          "sessionId" to session.id,
          "startedAtMs" to epochAtStartMs,
          "gpsPreparation" to gpsPreparation
        )
      )
    } catch (error: Exception) {
      promise.reject("ERR_CALIBRATED_CAPTURE_START", error.message, error)
    }
  }

  private fun withGnssDiagnostics(
    event: Map<String, Any?>,
    session: MotionSourceSession,
    minimumNanos: Long
  ): Map<String, Any?> {
    val gnss = gps().drainDiagnostics({ session.timestamp(it) }, minimumNanos) ?: return event
    // Version is written first so a version already in the event's diagnostics wins. Non-string
    // keys are dropped, and gnss always comes from the drain.
    val nativeDiagnostics = buildMap {
      put("version", "android-capture-v1")
      (event["nativeDiagnostics"] as? Map<*, *>)?.forEach { (key, value) ->
        (key as? String)?.let { put(it, value) }
      }
      put("gnss", gnss)
    }
    return event + ("nativeDiagnostics" to nativeDiagnostics)
  }

  private fun enqueueCalibration(event: Map<String, Any?>) {
    if (mountSession == null || active) return
    if (calibrationEvents.size >= queueLimit()) {
      invalidateMount("Mount calibration ended because its observation buffer filled.")
      return
    }
    calibrationEvents.add(prebuffer.append(event))
    if (foreground == false) backgroundBuffered = true
  }

  internal fun invalidateMount(message: String, notify: Boolean = true) {
    // Runs even when no mount session exists, so the GPS side never keeps a stale link.
    gpsSession?.mountSession = null
    val session = mountSession ?: return
    val metadata = nativeMetadata(session, emptyList())
    // mountSession is cleared before failCapture so that failCapture takes its stopCapture branch
    // and does not call back into here. The metadata above is read before the session stops.
    mountSession = null
    session.stop()
    trackLease.clear()
    updateTrackOwnership()
    calibrationEvents.clear()
    backgroundDeliveryPending = false
    handler.removeCallbacks(batchTick)
    if (active) failCapture(message)
    if (notify) {
      sendEvent(
        "onCalibrationError",
        mapOf(
          "sessionId" to session.id,
          "message" to message,
          "nativeMetadata" to metadata
        )
      )
    }
  }

  /**
   * Converts a monotonic receive time to epoch milliseconds from the start anchors. Example:
   * epochAtStartMs 5000.0 and a reading 2_500_000 ns after start give 5002.5.
   */
  private fun timestamp(receivedNanos: Long) =
    epochAtStartMs + (receivedNanos - elapsedAtStartNanos) / 1_000_000.0

  private fun enqueue(event: Map<String, Any?>) {
    if (!active) return
    if (events.size >= queueLimit()) {
      failCapture("Recording stopped because its observation buffer filled.")
      return
    }
    events.add(event)
    // recordingSequences stays index-aligned with events, and drain clears both together.
    recordingSequences.add(prebuffer.append(event).sequence)
    if (foreground == false) backgroundBuffered = true
  }

  /**
   * Copies before clearing, so the returned list is unaffected.
   */
  private fun drain(): List<Map<String, Any?>> = events.toList().also {
    events.clear()
    recordingSequences.clear()
  }

  /**
   * The higher limit applies only while delivery is held back and background capture is allowed.
   * Hitting either limit ends the capture or calibration instead of dropping events.
   */
  private fun queueLimit() =
    if ((foreground == false || backgroundDeliveryPending) && canContinueInBackground()) 16_384 else 512

  private fun nativeMetadata(
    session: MotionSourceSession,
    sequences: List<Long>
  ) = mapOf(
    "schemaVersion" to 1,
    "buildId" to "drift-sensors-v29",
    "sessionStartedAtMs" to session.epochMs,
    "eventSequences" to sequences,
    "lastEventSequence" to prebuffer.lastSequence,
    "droppedInputCount" to session.droppedInputCount + droppedLocationCount,
    "synchronizerDroppedCount" to session.synchronizerDroppedCount,
    "prebufferEvictedCount" to prebuffer.evictedCount,
    "backgroundBuffered" to backgroundBuffered,
    "sensorHealth" to session.health(SystemClock.elapsedRealtimeNanos()),
    "gnssTracking" to gps().gnssTrackingSnapshot()
  )

  private fun calibrationBatch(
    session: MotionSourceSession,
    events: List<SequencedObservation>
  ) = mapOf(
    "sessionId" to session.id,
    "events" to events.map { it.observation },
    "nativeMetadata" to nativeMetadata(session, events.map { it.sequence })
  )

  private fun captureBatch(session: MotionSourceSession?): Map<String, Any?> {
    // Metadata is built before drain() clears the recorded sequences.
    val metadata = session?.let { nativeMetadata(it, recordingSequences.toList()) }
    val result = mutableMapOf<String, Any?>("events" to drain())
    if (metadata != null) result["nativeMetadata"] = metadata
    return result
  }

  internal fun flushMountBatches() {
    val session = mountSession ?: return
    // Batches are held while in the background or while a background delivery is pending. A null
    // foreground counts as foreground.
    if (foreground == false || backgroundDeliveryPending) return
    if (calibrationEvents.isNotEmpty()) {
      val events = calibrationEvents.toList()
      calibrationEvents.clear()
      sendEvent("onCalibrationBatch", calibrationBatch(session, events))
    }
    if (active && events.isNotEmpty()) sendEvent("onBatch", captureBatch(session))
    // Cleared only after a foreground delivery, so the flag reports whether any event waited in
    // the background.
    backgroundBuffered = false
  }

  private fun failCapture(message: String, preserveMount: Boolean = false) {
    if (!active) return
    // invalidateMount ends the capture itself, so both onError and onCalibrationError are sent.
    if (!preserveMount && mountSession != null) invalidateMount(message)
    else {
      stopCapture()
      sendEvent("onError", mapOf("message" to message))
    }
  }

  /**
   * The flag keeps a stopCapture reached again during the flush (for example through a full queue
   * and failCapture) from flushing a second time. captureStoppedAtMs is set only by the outer
   * call.
   */
  internal fun stopCapture() {
    if (active && !drainingCapture) {
      val now = SystemClock.elapsedRealtimeNanos()
      drainingCapture = true
      try {
        mountSession?.flushIncomplete(now)
      } finally {
        drainingCapture = false
      }
      captureStoppedAtMs = timestamp(now)
    }
    active = false
    runDiagnosticsShed = false
    mountSession?.rawDiagnostics = diagnosticsCapture
    handler.removeCallbacks(batchTick)
    gpsSession?.recording = false
    // Removing first, then reposting, keeps a single tick pending, so calibration batches keep
    // flowing after recording stops while the mount session stays open.
    if (mountSession != null) handler.postDelayed(batchTick, 100)
  }

  companion object {
  }
}
