package com.elrania.raldatro.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.LifecycleOwner
import expo.modules.kotlin.modules.Module

class DriftSensorsModule : Module() {
    companion object {
        // Events are delivered in batches; the cap bounds the queue under delivery stalls.
        private const val BATCH_INTERVAL_MS = 100L
        private const val MAX_QUEUED_EVENTS = 512
    }

    private var active = false
    private var captureStoppedAtMs: Double? = null
    private var diagnosticsCapture = false
    private var drainingCapture = false
    private var elapsedAtStartNanos = 0L
    internal var enclosureConnection: EnclosureConnection? = null
    private var epochAtStartMs = 0.0
    internal var gpsSession: DriftGpsSession? = null
    private var lastLocationNanos = 0L
    private var lastMountLocationMeasurementNanos = 0L
    internal var mountSession: MotionSourceSession? = null
    private var runDiagnosticsShed = false

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Readings are ignored; this listener only keeps the accelerometer and gyroscope registered
     * during preparation.
     */
    private val setupMotionListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) = Unit
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
    }
    private var setupMotionManager: SensorManager? = null
    internal val events = mutableListOf<Map<String, Any>>()
    private var droppedLocationCount = 0L
    private var motionPolicy = MotionCapturePolicy()
    private val calibrationEvents = mutableListOf<SequencedObservation>()
    internal val recordingSequences = mutableListOf<Long>()
    private var prebuffer = PreparationPrebuffer()
    internal val trackLease = TrackSessionLease()
    internal var trackSessionEnabled = false
    private var lastCueNanos = Long.MIN_VALUE
    private val locationPreview = LiveLocationPreview()
    internal val enclosureActivity = EnclosureActivityLifecycle { visible ->
        enclosureConnection?.setForeground(visible, canContinueInBackground())
    }
    internal val measurementRouting = MeasurementRouting<EnclosureDevice>()
    private var backgroundBuffered = false
    internal var backgroundDeliveryPending = false
    internal var foreground: Boolean? = null
    internal var toneGenerator: ToneGenerator? = null

    private val batchTick = object : Runnable {
        override fun run() {
            // With neither a run nor a mount session, the tick ends and is not posted again.
            if (!active && mountSession == null) return
            try {
                if (
                    active &&
                    (!gps().permitted() || !gps().locationEnabled())
                ) {
                    // The tick returns without rescheduling, so polling stops once location is
                    // lost during a run.
                    gps().fail("Recording stopped because precise location became unavailable.")
                    return
                }
                val at = SystemClock.elapsedRealtimeNanos()
                mountSession?.let { session ->
                    if (trackSessionEnabled && !trackLease.valid(nowMs())) {
                        invalidateMount("The track session expired. Align the heading again.")
                        return
                    }
                    if (!activityIsForeground() && !canContinueInBackground()) {
                        invalidateMount("Mount calibration ended because the app left the foreground.")
                        return
                    }
                    // Location freshness is checked only while recording with a device that lacks
                    // GNSS; a failure either discards the mount or fails only the capture.
                    MountMotionPolicy.watchdog(
                        active && effectiveDevice()?.gnss != true,
                        at,
                        lastLocationNanos,
                    )?.let { failure ->
                        if (failure.invalidatesMount) invalidateMount(failure.message)
                        else failCapture(failure.message, true)
                        return
                    }
                    session.pollIncomplete(at)
                    // pollIncomplete can replace or clear the session, so the tick ends here
                    // without flushing or rescheduling for a stale one.
                    if (mountSession !== session) return
                    updateTrackOwnership()
                    flushMountBatches()
                    // Rescheduling happens only on this path, after every check has passed for the
                    // same session.
                    handler.postDelayed(this, BATCH_INTERVAL_MS)
                    return
                }
            } catch (error: Exception) {
                // Any delivery error discards the mount and fails the capture, and the tick is not
                // posted again.
                invalidateMount(error.message ?: "Observation delivery failed.")
                failCapture(error.message ?: "Observation delivery failed.")
            }
        }
    }

    internal fun preparePhoneMotion(enabled: Boolean) {
        // Phone sensors are released when disabled, in the background, or when an enclosure device
        // is the motion source.
        if (!enabled || !activityIsForeground() || effectiveDevice() != null) {
            setupMotionManager?.unregisterListener(setupMotionListener)
            setupMotionManager = null
            return
        }
        // Capture or mount sessions own the sensors then, and an existing registration is never
        // doubled.
        if (setupMotionManager != null || active || mountSession != null) return
        val manager = context().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        listOf(
            Sensor.TYPE_ACCELEROMETER,
            Sensor.TYPE_GYROSCOPE,
        ).forEach { type ->
            manager.getDefaultSensor(type)?.let {
                manager.registerListener(setupMotionListener, it, SensorManager.SENSOR_DELAY_GAME, handler)
            }
        }
        setupMotionManager = manager
    }

    /**
     * Outside a run, enabled diagnostics always apply; during a run, only until they have been
     * shed.
     */
    private fun rawDiagnostics(): Boolean = diagnosticsCapture && (!active || !runDiagnosticsShed)

    private fun enclosure(): EnclosureConnection {
        var connection = enclosureConnection
        if (connection == null) {
            connection = EnclosureConnection(context(), handler) {
                val device = enclosureConnection?.device
                measurementRouting.connected(device)
                if (!measurementRouting.recording) {
                    // The location source is left alone during a recording, so a connection change
                    // cannot switch it mid-run.
                    gpsSession?.useExternal(device?.gnss == true)
                }
                // Outside recording, a different device is a new sensor source whose mount must be prepared again.
                val activeDevice = mountSession as? EnclosureMotionSession
                // Comparing device ids also fires when a device appears with no mount session or
                // disappears from an enclosure session.
                if (
                    !measurementRouting.recording &&
                    activeDevice?.device?.deviceId != device?.deviceId
                ) {
                    invalidateMount("Measurement device changed. Prepare its mounting position.")
                } else if (
                    !measurementRouting.recording &&
                    mountSession != null &&
                    (mountSession is EnclosureMotionSession) != (device != null)
                ) {
                    invalidateMount("Measurement device changed. Prepare its mounting position.")
                }
                sendEvent("onDeviceState", deviceState())
            }
            enclosureConnection = connection
            enclosureActivity.observe(appContext.currentActivity as? LifecycleOwner)
            // Without an observable lifecycle, visibility is pushed once, and an unknown state
            // counts as visible.
            if (!enclosureActivity.observing) connection.setForeground(foreground != false, canContinueInBackground())
            connection.fixListeners.add { fix, transportAt, receivedAt ->
                if (effectiveDevice()?.gnss == true && connection.device?.deviceId == effectiveDevice()?.deviceId) {
                    gps().offerExternal(fix, transportAt, receivedAt)
                }
            }
        }
        return connection
    }

    private fun effectiveDevice(): EnclosureDevice? = measurementRouting.source

    private fun source(device: EnclosureDevice?) = mapOf(
        "kind" to if (device == null) "phone" else "bluetooth",
        "sourceId" to (device?.deviceId ?: "phone"),
        "frameVersion" to (device?.frameVersion ?: "right-top-out-v1"),
    )

    private fun sources(): Map<String, Any?> {
        val device = effectiveDevice()
        // Location falls back to the phone unless the routed device has GNSS.
        val locationDevice = device?.takeIf(EnclosureDevice::gnss)
        return listOf(
            "motion" to source(device),
            "location" to source(locationDevice),
            "device" to device?.map(),
        ).filter { it.second != null }.toMap()
    }

    internal fun deviceState(): Map<String, Any?> =
        (
            enclosureConnection?.snapshot()
                ?: mapOf(
                    "state" to "disconnected",
                    "device" to null,
                    "devices" to emptyList<Map<String, Any?>>(),
                    "scanning" to false,
                    "autoReconnect" to true,
                    "error" to null,
                )
            ) + mapOf("measurementSources" to sources())

}
