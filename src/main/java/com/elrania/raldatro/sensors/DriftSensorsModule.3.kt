package com.elrania.raldatro.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module

// This file is one section of the DriftSensorsModule class. It covers the readiness
// report, the GPS session setup, the calibration cue tones and the start of mount
// calibration. The members below are declared in the other sections and are used here:
//
// private fun enclosure(): EnclosureConnection
// private fun effectiveDevice(): EnclosureDevice?
// private fun source(device: EnclosureDevice?): Map<String, String>
// private fun sources(): Map<String, Any?>
// private fun withGnssDiagnostics(observation: Map<String, Any?>, mounting: MotionSourceSession, minimumNanos: Long): Map<String, Any?>
// private fun enqueueCalibration(observation: Map<String, Any?>)
// internal fun invalidateMount(message: String, notify: Boolean)
// private fun timestamp(receivedNanos: Long): Double
// private fun enqueue(event: Map<String, Any?>)
// private fun nativeMetadata(mounting: MotionSourceSession, sequences: List<Long>): Map<String, Any?>
// private fun calibrationBatch(mounting: MotionSourceSession, pending: List<SequencedObservation>): Map<String, Any?>
// private fun failCapture(message: String, preserveMount: Boolean)
class DriftSensorsModule : Module() {
  private val handler = Handler(Looper.getMainLooper())
  private val events = mutableListOf<Map<String, Any?>>()
  private var active = false
  private var diagnosticsCapture = false
  private var mountSession: MotionSourceSession? = null
  private var gpsSession: DriftGpsSession? = null
  private var enclosureConnection: EnclosureConnection? = null
  private var foreground: Boolean? = null
  private var toneGenerator: ToneGenerator? = null
  private var trackSessionEnabled = false
  private var motionPolicy = MotionCapturePolicy()
  private val trackLease = TrackSessionLease()
  private var lastCueNanos = Long.MIN_VALUE
  private val locationPreview = LiveLocationPreview()
  private var prebuffer = PreparationPrebuffer()
  private var backgroundBuffered = false
  private var backgroundDeliveryPending = false
  private var droppedLocationCount = 0L
  private var elapsedAtStartNanos = 0L
  private var epochAtStartMs = 0.0
  private var lastLocationNanos = 0L
  private var lastMountLocationMeasurementNanos = 0L
  private val batchTick = BatchTick(this)

  private fun onMain(action: () -> Unit) {
    // Runs the action inline when already on the main thread and posts it otherwise, so callers
    // may invoke this from sensor or location threads.
    if (Looper.myLooper() == Looper.getMainLooper()) action() else handler.post(action)
  }

  private fun context(): Context =
    appContext.reactContext ?: throw IllegalStateException("The application context is unavailable.")

  private fun activityIsForeground(): Boolean {
    val activity = appContext.currentActivity ?: return false
    // An explicit foreground == false wins over the lifecycle state. The foreground flag is
    // consulted only when the activity is not a LifecycleOwner, and a null flag then counts as
    // background.
    if (activity.isFinishing || activity.isDestroyed || foreground == false) return false
    return (activity as? LifecycleOwner)?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED)
      ?: (foreground == true)
  }

  /**
   * Uses elapsed realtime, not wall-clock time, so lease checks are unaffected by clock changes.
   * For example, 5_000_000_000 ns gives 5000.0 ms.
   */
  private fun nowMs(): Double = SystemClock.elapsedRealtimeNanos() / 1_000_000.0

  /**
   * Background continuation needs all five conditions. Losing any one of them, such as an expired
   * lease, stops the enclosure from continuing.
   */
  private fun canContinueInBackground(): Boolean =
    gpsSession?.backgroundEnabled == true && trackSessionEnabled && mountSession != null &&
      trackLease.valid(nowMs()) && gpsSession?.hasForegroundService == true

  private fun updateTrackOwnership() {
    enclosureConnection?.setContinuation(canContinueInBackground())
    gpsSession?.setMountSession(mountSession?.id)
    gpsSession?.setTrackSession(
      trackSessionEnabled && mountSession != null && trackLease.valid(nowMs()),
      trackLease.backgroundRemainingMs(nowMs()),
    )
  }

  private fun playCue(cue: String) {
    val tone = when (cue) {
      "ready" -> ToneGenerator.TONE_PROP_ACK
      "move" -> ToneGenerator.TONE_PROP_PROMPT
      "attention" -> ToneGenerator.TONE_PROP_NACK
      "recording" -> ToneGenerator.TONE_PROP_BEEP2
      else -> throw IllegalArgumentException("Unknown calibration cue.")
    }
    val now = SystemClock.elapsedRealtimeNanos()
    // Cues play only in the foreground. Apart from "recording", a cue within 1 s of the last
    // played cue is dropped and does not reset the 1 s window.
    if (!activityIsForeground() || (cue != "recording" &&
        lastCueNanos != Long.MIN_VALUE && now - lastCueNanos < 1_000_000_000L)) return
    lastCueNanos = now
    // The generator is created once at volume 65 on the notification stream and then reused.
    val generator = toneGenerator ?: ToneGenerator(AudioManager.STREAM_NOTIFICATION, 65).also { toneGenerator = it }
    // "recording" cuts off any tone still sounding so it is never masked by an earlier cue.
    if (cue == "recording") generator.stopTone()
    generator.startTone(tone, 150)
  }

  /**
   * The session and its callbacks are wired only on first use. The external-GNSS choice is read at
   * creation time.
   */
  private fun gps(): DriftGpsSession = gpsSession ?: DriftGpsSession(context().applicationContext).also {
    gpsSession = it
    it.useExternal(effectiveDevice()?.gnss == true)
    it.setUsesEnclosure { effectiveDevice() != null }
    it.setForeground(activityIsForeground())
    it.setOnStatus { status ->
      enclosureConnection?.setLocationActive(it.external && status["state"] !in listOf("off", "error"))
      if (status["state"] == "off" || status["state"] == "error") locationPreview.clear()
      sendEvent("onGpsStatus", status)
    }
    it.setOnFailure { message ->
      if (trackSessionEnabled && mountSession != null) invalidateMount(message)
      else failCapture(message, true)
    }
    it.setOnTrackStop {
      trackSessionEnabled = false
      invalidateMount("The track session was stopped from its notification.")
      failCapture("The track session was stopped from its notification.")
    }
    it.setOnLocation { location, receivedNanos ->
      if ((location.provider == "raldatro-enclosure") != (effectiveDevice()?.gnss == true)) return@setOnLocation
      enclosureConnection?.offerRestFix(
        location.elapsedRealtimeNanos / 1_000_000.0,
        receivedNanos / 1_000_000.0,
        if (location.hasSpeed()) location.speed.toDouble() else null,
        if (location.hasSpeedAccuracy()) location.speedAccuracyMetersPerSecond.toDouble() else null,
        if (location.hasAccuracy()) location.accuracy.toDouble() else null,
        location.latitude,
        location.longitude,
      )
      locationPreview.offer(
        LiveLocationPreview.Fix(
          latitude = location.latitude,
          longitude = location.longitude,
          accuracyMeters = if (location.hasAccuracy()) location.accuracy.toDouble() else null,
          speedMps = if (location.hasSpeed()) location.speed.toDouble() else null,
          bearingDeg = if (location.hasBearing()) location.bearing.toDouble() else null,
          elapsedNanos = location.elapsedRealtimeNanos,
          epochMs = if (active && location.elapsedRealtimeNanos >= elapsedAtStartNanos) epochAtStartMs else null,
        ),
      )
      val mounting = mountSession
      // During capture, fixes are eligible from the capture start. Before capture they are
      // eligible from the mount origin.
      val eligibleStart = if (active) elapsedAtStartNanos else mounting?.originNanos
      // Fixes with a measurement time that is not strictly later than the last accepted one are
      // dropped, which discards duplicates and out-of-order fixes.
      if (mounting == null || eligibleStart == null || location.elapsedRealtimeNanos < eligibleStart ||
        location.elapsedRealtimeNanos <= lastMountLocationMeasurementNanos) {
        // Drops are counted only while a mount session exists.
        if (mounting != null) droppedLocationCount += 1
        return@setOnLocation
      }
      lastMountLocationMeasurementNanos = location.elapsedRealtimeNanos
      lastLocationNanos = receivedNanos
      val observation = mutableMapOf<String, Any?>(
        "type" to "location",
        "timestampMs" to mounting.timestamp(receivedNanos),
        "latitude" to location.latitude,
        "longitude" to location.longitude,
        "speedMps" to if (location.hasSpeed() && location.speed.isFinite() && location.speed >= 0f) location.speed.toDouble() else null,
        "accuracyMeters" to if (location.hasAccuracy() && location.accuracy.isFinite() && location.accuracy >= 0f) location.accuracy.toDouble() else null,
      )
      observation["source"] = source(effectiveDevice()?.takeIf { it.gnss })
      // timestampMs reflects when the fix was received, and this field reflects when it was
      // measured.
      observation["measurementTimestampMs"] = mounting.timestamp(location.elapsedRealtimeNanos)
      observation["courseDeg"] = if (location.hasBearing() && location.bearing.isFinite()) location.bearing.toDouble() else null
      observation["courseAccuracyDeg"] = if (location.hasBearingAccuracy() && location.bearingAccuracyDegrees.isFinite() && location.bearingAccuracyDegrees >= 0f) location.bearingAccuracyDegrees.toDouble() else null
      observation["speedAccuracyMps"] = if (location.hasSpeedAccuracy() && location.speedAccuracyMetersPerSecond.isFinite() && location.speedAccuracyMetersPerSecond >= 0f) location.speedAccuracyMetersPerSecond.toDouble() else null
      it.locationDiagnostics(location)?.let { observation["locationDiagnostics"] = it }
      if (active) enqueue(observation) else enqueueCalibration(observation)
    }
  }

  private fun readiness(): Map<String, Boolean> {
    val manager = context().getSystemService(Context.SENSOR_SERVICE) as SensorManager
    return mapOf(
      "accelerometer" to (manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null),
      "gyroscope" to hasPhoneGyroscope(manager),
      "calibratedMount" to (effectiveDevice() != null || MountMotionSession.supported(manager, motionPolicy)),
      "rawImuMount" to (effectiveDevice() != null || MountMotionSession.supported(manager, MotionCapturePolicy(dashboardUid = "raldatro"))),
      "sessionMount" to true,
      "trackSessionContinuity" to true,
      "locationEnabled" to gps().locationEnabled(),
      "permissionGranted" to gps().permitted(),
    )
  }

  private fun startCalibration(promise: Promise) {
    // Also refuses while captured events are still waiting to be delivered.
    if (active || events.isNotEmpty()) {
      promise.reject("ERR_CAPTURE_ACTIVE", "Save the previous recording before calibrating.", null)
      return
    }
    try {
      check(activityIsForeground() && gps().recordVisible) {
        "Open Record before calibrating the mount."
      }
      check(readiness()["calibratedMount"] == true && gps().permitted() &&
        gps().locationEnabled()) {
        "Mount calibration requires the configured motion sensors and precise location."
      }
      check(gps().snapshot()["state"] !in listOf("off", "error")) {
        "Prepare GPS before calibrating."
      }
      // The previous mount is dropped silently before the new one is built.
      invalidateMount("Mount calibration restarted.", false)
      val manager = context().getSystemService(Context.SENSOR_SERVICE) as SensorManager
      // The observer is built before the session it checks, so the session variable is declared
      // lateinit.
      lateinit var mounting: MotionSourceSession
      val observer: (Map<String, Any?>, Long) -> Unit = { sample, measuredAtNanos ->
        if (mountSession === mounting) {
          if (active) {
            // Samples measured before capture start go to the prebuffer and are sent as a
            // calibration batch.
            if (measuredAtNanos >= elapsedAtStartNanos) enqueue(withGnssDiagnostics(sample, mounting, elapsedAtStartNanos))
            else sendEvent("onCalibrationBatch", calibrationBatch(mounting, listOf(prebuffer.append(sample))))
          } else if (!active) enqueueCalibration(withGnssDiagnostics(sample, mounting, mounting.originNanos))
        }
      }
      mounting = effectiveDevice()
        ?.let { EnclosureMotionSession(context(), enclosure(), it, motionPolicy, observer) }
        ?: MountMotionSession(context(), manager, handler, motionPolicy, diagnosticsCapture, observer)
      mountSession = mounting
      prebuffer = PreparationPrebuffer()
      droppedLocationCount = 0
      backgroundBuffered = false
      backgroundDeliveryPending = false
      // The lease is armed only when a track session is enabled.
      if (trackSessionEnabled) trackLease.arm(nowMs())
      lastLocationNanos = mounting.originNanos
      // Reset so the first fix of the new session passes the ordering check.
      lastMountLocationMeasurementNanos = 0L
      mounting.start()
      updateTrackOwnership()
      // Removing the callback first keeps at most one tick pending. The first tick fires after 100
      // ms.
      handler.removeCallbacks(batchTick)
      handler.postDelayed(batchTick, 100L)
      promise.resolve(
        mapOf(
          "measurementSources" to sources(),
          "sessionId" to mounting.id,
          "startedAtMs" to mounting.epochMs,
          "sessionStartedAtMs" to mounting.epochMs,
          "nativeMetadata" to nativeMetadata(mounting, emptyList()),
        ),
      )
    } catch (error: Exception) {
      // Any failure, including a failed check, tears down whatever mount was partly started.
      invalidateMount("Mount calibration could not start.", false)
      promise.reject("ERR_CALIBRATION_START", error.message, error)
    }
  }

}
