package com.elrania.raldatro.sensors

import android.app.NotificationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Expo module behind the DriftSensors JS API. Entry points that change the fields below either run
 * on Queues.MAIN or hand off through onMain, so this state is read and written on the main thread.
 */
class DriftSensorsModule : Module() {

    private var active = false
    private var backgroundBuffered = false
    internal var backgroundDeliveryPending = false
    private var captureStoppedAtMs: Double? = null
    private var diagnosticsCapture = false
    internal var mountSession: MotionSourceSession? = null
    private var runDiagnosticsShed = false
    internal var trackSessionEnabled = false
    private val handler = Handler(Looper.getMainLooper())
    internal val events = ArrayList<Map<String, Any?>>()
    private var motionPolicy = MotionCapturePolicy()
    private val calibrationEvents = ArrayList<SequencedObservation>()
    internal val trackLease = TrackSessionLease()
    private val locationPreview = LiveLocationPreview()

    companion object

    override fun definition() = ModuleDefinition {
        Name("DriftSensors")
        Events("onBatch", "onError", "onGpsStatus", "onCalibrationBatch", "onCalibrationError", "onDeviceState")

        Function("supportsEnclosures") {
            supportsEnclosures()
        }
        Function("getMeasurementSources") {
            sources()
        }
        AsyncFunction("getDeviceStateAsync") {
            deviceState()
        }.runOnQueue(Queues.MAIN)
        AsyncFunction("setDeviceContextAsync") { sessionId: String ->
            if (active) {
                throw IllegalStateException("Finish the recording before changing cars.")
            }
            enclosure().bind(sessionId)
        }.runOnQueue(Queues.MAIN)
        AsyncFunction("scanDevicesAsync") { enclosure().scan() }.runOnQueue(Queues.MAIN)
        AsyncFunction("stopDeviceScanAsync") { enclosure().stopScan() }.runOnQueue(Queues.MAIN)
        AsyncFunction("connectDeviceAsync") { address: String ->
            if (active && effectiveDevice() != null && enclosure().snapshot()["address"] != address) {
                throw IllegalStateException("Finish the recording before connecting a different enclosure.")
            }
            enclosure().connect(address)
        }.runOnQueue(Queues.MAIN)
        AsyncFunction("disconnectDeviceAsync") { enclosure().disconnect() }.runOnQueue(Queues.MAIN)
        Function("supportsSessionMount") {
            supportsSessionMount()
        }
        AsyncFunction("getLiveLocationAsync") {
            // The second argument is true only when the activity is in the foreground and the
            // record screen is visible.
            locationPreview.snapshot(
                SystemClock.elapsedRealtimeNanos(),
                activityIsForeground() && gps().recordVisible
            )
        }.runOnQueue(Queues.MAIN)
        Function("supportsGyroTiming") {
            supportsGyroTiming()
        }
        Function("supportsRawImu") {
            supportsRawImu()
        }
        Function("supportsContinuousImuFallback") {
            supportsContinuousImuFallback()
        }
        Function("supportsNativeDiagnostics") {
            supportsNativeDiagnostics()
        }
        Function("supportsDiagnosticsCapture") {
            supportsDiagnosticsCapture()
        }
        AsyncFunction("setDiagnosticsCaptureAsync") { enabled: Boolean ->
            diagnosticsCapture = enabled
            mountSession?.setRawDiagnostics(rawDiagnostics())
        }.runOnQueue(Queues.MAIN)
        AsyncFunction("shedRunDiagnosticsAsync") {
            // Returns false when not recording or already shed. Otherwise it reports whether raw
            // diagnostics were on before shedding.
            if (!active || runDiagnosticsShed) {
                false
            } else {
                // Read before the flag is set, so the result reflects the state before shedding.
                val wasRaw = rawDiagnostics()
                runDiagnosticsShed = true
                mountSession?.setRawDiagnostics(false)
                wasRaw
            }
        }.runOnQueue(Queues.MAIN)
        AsyncFunction("configureMotionAsync") { options: Map<String, Any?> ->
            if (active || events.isNotEmpty()) {
                throw IllegalStateException("Sensor settings take effect at the next calibration.")
            }
            motionPolicy = MotionCapturePolicy.from(options)
        }.runOnQueue(Queues.MAIN)
        Function("supportsTrackSessionContinuity") {
            supportsTrackSessionContinuity()
        }
        Function("getLocationRequestIntervalMs") {
            locationRequestIntervalMs()
        }
        AsyncFunction("preparePhoneMotionAsync") { enabled: Boolean ->
            preparePhoneMotion(enabled)
        }.runOnQueue(Queues.MAIN)
        AsyncFunction("getReadiness") {
            readiness()
        }.runOnQueue(Queues.MAIN)
        AsyncFunction("getDeviceModelAsync") {
            deviceModel()
        }

        AsyncFunction("startWarmupAsync") { options: Map<String, Any?>, promise: Promise ->
            try {
                if (!activityIsForeground()) {
                    throw IllegalStateException("Open Raldatro before preparing GPS.")
                }
                gps().start(GpsPolicy.from(options), promise)
            } catch (error: Exception) {
                promise.reject("ERR_GPS_START", error.message ?: "GPS preparation could not start.", error)
            }
        }.runOnQueue(Queues.MAIN)
        AsyncFunction("setRecordVisibleAsync") { visible: Boolean ->
            gps().setVisible(visible)
        }.runOnQueue(Queues.MAIN)
        AsyncFunction("setBackgroundGpsEnabledAsync") { enabled: Boolean ->
            if (enabled && !activityIsForeground()) {
                throw IllegalStateException("Open Raldatro to enable GPS continuation.")
            }
            if (enabled) {
                val manager = context().getSystemService(NotificationManager::class.java)
                // A missing channel yields null, and `!= false` treats that as usable. Only an
                // existing channel set to IMPORTANCE_NONE, or notifications disabled, blocks this.
                // This local `active` shadows the recording flag.
                val active = manager.areNotificationsEnabled() &&
                    manager.getNotificationChannel("raldatro-gps")
                        ?.let { it.importance != NotificationManager.IMPORTANCE_NONE } != false
                if (!active) {
                    throw IllegalStateException("Allow notifications so GPS continuation has a visible Stop control.")
                }
            }
            gps().setBackgroundEnabled(enabled)
            // Turning continuation off while backgrounded ends the mount and the capture at once.
            // In the foreground both continue.
            if (!enabled && !activityIsForeground()) {
                invalidateMount("GPS continuation was turned off.")
                failCapture("GPS continuation was turned off.")
            }
            updateTrackOwnership()
        }.runOnQueue(Queues.MAIN)
        AsyncFunction("getGpsStatus") {
            gps().snapshot()
        }.runOnQueue(Queues.MAIN)
        AsyncFunction("stopWarmupAsync") {
            gps().stop()
        }.runOnQueue(Queues.MAIN)

        AsyncFunction("startCalibrationAsync") { promise: Promise ->
            startCalibration(promise)
        }.runOnQueue(Queues.MAIN)
        AsyncFunction("restartCalibrationAsync") { sessionId: String, promise: Promise ->
            restartCalibration(sessionId, promise)
        }.runOnQueue(Queues.MAIN)
        AsyncFunction("resumeCalibrationAsync") { sessionId: String ->
            if (!activityIsForeground()) {
                throw IllegalStateException("Open Raldatro before resuming a track session.")
            }
            // Only the current mount session can resume; a stale id is rejected.
            val current = mountSession?.takeIf { it.id == sessionId }
                ?: throw IllegalStateException("The mounting sensor session ended. Align the heading again.")
            // The lease is checked only when track session continuity is on.
            if (trackSessionEnabled && !trackLease.valid(nowMs())) {
                throw IllegalStateException("The track session expired. Align the heading again.")
            }
            // While recording, this returns the capture batch. Otherwise it drains the calibration
            // events: it copies them, then clears them.
            val batch = if (active) {
                captureBatch(current).toMutableMap()
            } else {
                calibrationBatch(current, calibrationEvents.toList()).toMutableMap().also {
                    calibrationEvents.clear()
                }
            }
            batch["sessionId"] = current.id
            batch["recording"] = active
            // The batch has now been delivered to the foreground, so the pending background flags
            // are reset.
            backgroundDeliveryPending = false
            backgroundBuffered = false
            batch
        }.runOnQueue(Queues.MAIN)
        AsyncFunction("setTrackSessionEnabledAsync") { enabled: Boolean ->
            if (enabled && !activityIsForeground()) {
                throw IllegalStateException("Open Raldatro to enable a track session.")
            }
            if (enabled) {
                // A usable notification channel is required to show the Stop control.
                val manager = context().getSystemService(NotificationManager::class.java)
                val canNotify = manager.areNotificationsEnabled() &&
                    manager.getNotificationChannel("raldatro-gps")
                        ?.let { it.importance != NotificationManager.IMPORTANCE_NONE } != false
                if (!canNotify) {
                    throw IllegalStateException(
                        "Allow Raldatro notifications to show the track session's Stop control."
                    )
                }
            }
            val wasEnabled = trackSessionEnabled
            // Re-enabling while already enabled does not re-arm the lease. An expired lease
            // therefore ends the mount instead of being extended.
            if (enabled && wasEnabled && mountSession != null && !trackLease.valid(nowMs())) {
                invalidateMount("The track session expired. Align the heading again.")
            }
            trackSessionEnabled = enabled
            // The lease is armed only on an off-to-on transition with a live mount session.
            if (enabled && !wasEnabled && mountSession != null) {
                // Start the lease now when a mounting session is already running.
                trackLease.arm(nowMs())
            }
            // Disabling always clears the lease. The mount itself ends only if the app is in the
            // background.
            if (!enabled) {
                trackLease.clear()
                if (!activityIsForeground()) {
                    invalidateMount("Track session continuity was turned off.")
                }
            }
            updateTrackOwnership()
        }.runOnQueue(Queues.MAIN)
        AsyncFunction("playCalibrationCueAsync") { cue: String ->
            playCue(cue)
        }.runOnQueue(Queues.MAIN)
        AsyncFunction("finishCalibrationAsync") { sessionId: String ->
            if (mountSession?.id == sessionId) {
                updateTrackOwnership()
            }
        }.runOnQueue(Queues.MAIN)
        AsyncFunction("stopCalibrationAsync") {
            invalidateMount("Mount calibration was stopped.", false)
        }.runOnQueue(Queues.MAIN)
        AsyncFunction("startCalibratedAsync") { sessionId: String, promise: Promise ->
            startCalibrated(sessionId, promise)
        }.runOnQueue(Queues.MAIN)
        AsyncFunction("stopAsync") {
            // The batch and captureStoppedAtMs are read only after stopCapture().
            stopCapture()
            val captured = captureBatch(mountSession) + mapOf("stoppedAtMs" to captureStoppedAtMs)
            // The handler is posted to the main looper, so cleanup runs after this task has built
            // and returned the batch.
            handler.post(StopCleanup(this@DriftSensorsModule))
            captured
        }.runOnQueue(Queues.MAIN)

        OnActivityEntersForeground {
            // Lifecycle callbacks are handed to the main thread through onMain.
            onMain(ForegroundEntered(this@DriftSensorsModule))
        }

        OnActivityEntersBackground {
            onMain(BackgroundEntered(this@DriftSensorsModule))
        }

        // Not bound to Queues.MAIN. The start itself is handed to the main thread through onMain,
        // together with the promise.
        AsyncFunction("startConfiguredAsync") { sessionId: String, policy: Map<String, Any?>, promise: Promise ->
            onMain(StartConfigured(this@DriftSensorsModule, sessionId, promise, policy))
        }

        OnActivityDestroys {
            onMain(ActivityDestroyed(this@DriftSensorsModule))
        }

        OnDestroy {
            onMain(ModuleDestroyed(this@DriftSensorsModule))
        }
    }
}
