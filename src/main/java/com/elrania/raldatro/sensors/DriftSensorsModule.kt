/*
 * Captures motion and location observations for a drift recording and hands them to JavaScript
 * through an Expo module. Sensor data comes from either the phone's own sensors or a connected
 * Bluetooth enclosure. GPS warmup comes first. startCalibration then opens a MotionSourceSession,
 * and its observer routes each sample into calibrationEvents before recording or into events once
 * startCalibrated sets active. While a mount session exists, a main-looper Handler runs batchTick
 * every 100 ms to check the lease, foreground and watchdog rules and to flush both queues as
 * onCalibrationBatch and onBatch. invalidateMount and failCapture are the teardown paths; most
 * functions are pinned to the main queue, and lifecycle callbacks reach it through onMain.
 */
package com.elrania.raldatro.sensors

import android.app.NotificationManager
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Owns all capture state for one module instance; JavaScript drives it through the functions
 * registered in definition(), and changes flow back as sendEvent events.
 */
class DriftSensorsModule : Module() {
    companion object {
        // Events are delivered in batches; the cap bounds the queue under delivery stalls.
        private const val BATCH_INTERVAL_MS = 100L
        /**
         * This is the cap used in the foreground; queueLimit() swaps in
         * TrackSessionLease.MAX_BACKGROUND_EVENTS while a backgrounded track session may continue.
         */
        private const val MAX_QUEUED_EVENTS = 512
    }

    /**
     * True only from a successful startCalibrated until stopCapture; enqueue, queueLimit, the
     * observer routing and the tick's location check all key off it.
     */
    private var active = false
    /**
     * Set by stopCapture through timestamp() and returned by stopAsync; cleared to null when the
     * next recording starts.
     */
    private var captureStoppedAtMs: Double? = null
    /**
     * The user's raw-diagnostics choice; rawDiagnostics() reports false in spite of it once the
     * current run has been shed.
     */
    private var diagnosticsCapture = false
    /**
     * Re-entrancy guard: flushIncomplete in stopCapture can push samples into enqueue, and a full
     * queue there calls failCapture, which calls stopCapture again; the flag stops a nested flush.
     */
    private var drainingCapture = false
    /**
     * Elapsed-realtime instant the recording began; samples measured earlier take the prebuffer
     * path, and timestamp() measures from here.
     */
    private var elapsedAtStartNanos = 0L
    internal var enclosureConnection: EnclosureConnection? = null
    /**
     * Session timestamp of elapsedAtStartNanos, so timestamp() can map any elapsed reading onto
     * the session clock.
     */
    private var epochAtStartMs = 0.0
    internal var gpsSession: DriftGpsSession? = null
    /**
     * Receive time of the last accepted location, fed to the watchdog; reset to the session origin
     * on calibration start and to the start instant on recording start.
     */
    private var lastLocationNanos = 0L
    /**
     * Measurement time of the last accepted mount location; a fix at or before it is counted as
     * dropped, so repeated or out-of-order fixes never reach the queues.
     */
    private var lastMountLocationMeasurementNanos = 0L
    internal var mountSession: MotionSourceSession? = null
    /**
     * Set by shedRunDiagnosticsAsync for the rest of one run; stopCapture and startCalibrated
     * clear it.
     */
    private var runDiagnosticsShed = false

    /**
     * Every timer and deferred action posts to the main looper, the same thread the main-queue
     * functions run on.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Ignores every reading; registering it in preparePhoneMotion only holds the phone's
     * accelerometer and gyroscope on before a real session exists.
     */
    private val setupMotionListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) = Unit
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
    }
    private var setupMotionManager: SensorManager? = null
    /**
     * Recording queue drained by captureBatch; enqueue and drain keep it index-aligned with
     * recordingSequences.
     */
    internal val events = mutableListOf<Map<String, Any?>>()
    /**
     * Locations refused while a mount session exists; added to the session's own dropped count in
     * nativeMetadata and reset at each startCalibration.
     */
    private var droppedLocationCount = 0L
    /**
     * Replaced only by configureMotionAsync while idle; restartCalibration rejects a session whose
     * policy no longer equals it.
     */
    private var motionPolicy = MotionCapturePolicy()
    /**
     * Pre-recording observations waiting to go out as onCalibrationBatch, each tagged with its
     * prebuffer sequence.
     */
    private val calibrationEvents = mutableListOf<SequencedObservation>()
    internal val recordingSequences = mutableListOf<Long>()
    /**
     * Numbers every observation; a fresh instance is made at each startCalibration, so its
     * sequences, evictions and snapshot belong to one mount session.
     */
    private var prebuffer = PreparationPrebuffer()
    internal val trackLease = TrackSessionLease()
    internal var trackSessionEnabled = false
    /**
     * MIN_VALUE means no cue has played yet, which skips playCue's one-second throttle.
     */
    private var lastCueNanos = Long.MIN_VALUE
    private val locationPreview = LiveLocationPreview()
    /**
     * Forwards activity visibility to the enclosure connection together with whether background
     * continuation is allowed right now.
     */
    internal val enclosureActivity = EnclosureActivityLifecycle { visible ->
        enclosureConnection?.setForeground(visible, canContinueInBackground())
    }
    /**
     * Its source is the device that effectiveDevice() returns; start() receives the session's
     * device when recording begins, and its recording flag gates device-change handling.
     */
    internal val measurementRouting = MeasurementRouting<EnclosureDevice>()
    /**
     * Reported in metadata; set when something is queued while foreground is false, cleared when a
     * foreground flush or resume delivers the queues.
     */
    private var backgroundBuffered = false
    /**
     * While true, flushMountBatches holds delivery and startCalibrated refuses to start; resume,
     * restart and invalidateMount clear it.
     */
    internal var backgroundDeliveryPending = false
    /**
     * Null before any lifecycle signal; false forces activityIsForeground() to false, and true is
     * used only when the activity exposes no Lifecycle.
     */
    internal var foreground: Boolean? = null
    internal var toneGenerator: ToneGenerator? = null

    /**
     * Reposts itself only at the end of a successful pass through a live mount session; every
     * early return or caught exception ends the loop until another call posts it.
     */
    private val batchTick = object : Runnable {
        override fun run() {
            // Nothing to poll or flush, so returning without reposting stops the loop.
            if (!active && mountSession == null) return
            try {
                // During recording, revoked permission or disabled location services end the run
                // through gps().fail, and no further tick is scheduled.
                if (
                    active &&
                    (!gps().permitted() || !gps().locationEnabled())
                ) {
                    gps().fail("Recording stopped because precise location became unavailable.")
                    return
                }
                // One clock reading is shared by the watchdog and pollIncomplete so both judge the
                // same instant.
                val at = SystemClock.elapsedRealtimeNanos()
                mountSession?.let { session ->
                    if (trackSessionEnabled && !trackLease.valid(nowMs())) {
                        invalidateMount("The track session expired. Align the heading again.")
                        return
                    }
                    // Without the foreground and without every continuation condition in
                    // canContinueInBackground(), a mount session may not keep running.
                    if (!activityIsForeground() && !canContinueInBackground()) {
                        invalidateMount("Mount calibration ended because the app left the foreground.")
                        return
                    }
                    // The first argument is true only while recording without enclosure GNSS; a
                    // returned failure either drops the mount or, with preserveMount, stops only
                    // the capture.
                    MountMotionPolicy.watchdog(
                        active && effectiveDevice()?.gnss != true,
                        at,
                        lastLocationNanos,
                    )?.let { failure ->
                        if (failure.invalidatesMount) invalidateMount(failure.message)
                        else failCapture(failure.message, true)
                        return
                    }
                    // Polling can emit samples through the observer, and a full queue there can
                    // invalidate this very session.
                    session.pollIncomplete(at)
                    // If polling replaced or cleared the session, invalidateMount already removed
                    // the callbacks, and reposting would revive a loop for a dead session.
                    if (mountSession !== session) return
                    updateTrackOwnership()
                    flushMountBatches()
                    handler.postDelayed(this, BATCH_INTERVAL_MS)
                    return
                }
            } catch (error: Exception) {
                // invalidateMount ends the recording too when a session exists, leaving
                // failCapture a no-op; with no session, failCapture does the work itself.
                invalidateMount(error.message ?: "Observation delivery failed.")
                failCapture(error.message ?: "Observation delivery failed.")
            }
        }
    }

    /**
     * Functions without runOnQueue(Queues.MAIN) either return constants or read state on whatever
     * thread Expo calls them from.
     */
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
        // Changing car context is refused mid-recording; otherwise the id goes to the enclosure
        // connection, created on first use.
        AsyncFunction("setDeviceContextAsync") { sessionId: String ->
            if (active) {
                throw IllegalStateException("Finish the recording before changing cars.")
            }
            enclosure().bind(sessionId)
        }.runOnQueue(Queues.MAIN)
        AsyncFunction("scanDevicesAsync") { enclosure().scan() }.runOnQueue(Queues.MAIN)
        AsyncFunction("stopDeviceScanAsync") { enclosure().stopScan() }.runOnQueue(Queues.MAIN)
        // Reconnecting the same address mid-recording is allowed; only a different address is
        // refused, and only when an enclosure is the recording's source.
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
        // The second argument tells snapshot whether the activity is resumed and the Record screen
        // visible.
        AsyncFunction("getLiveLocationAsync") {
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
        // Applies to a running session at once through rawDiagnostics(), which still yields false
        // if this run was shed.
        AsyncFunction("setDiagnosticsCaptureAsync") { enabled: Boolean ->
            diagnosticsCapture = enabled
            mountSession?.setRawDiagnostics(rawDiagnostics())
        }.runOnQueue(Queues.MAIN)
        // Returns true only for the first shed of an active run that was capturing raw
        // diagnostics; repeats, or calls while idle, return false.
        AsyncFunction("shedRunDiagnosticsAsync") {
            if (!active || runDiagnosticsShed) {
                false
            } else {
                val wasRaw = rawDiagnostics()
                runDiagnosticsShed = true
                mountSession?.setRawDiagnostics(false)
                wasRaw
            }
        }.runOnQueue(Queues.MAIN)
        // Refused while recording or while undrained recording events remain, so a pending run
        // keeps the policy it was captured with.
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

        // Errors thrown before gps().start reject the same promise that gps().start is otherwise
        // handed to settle.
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
                val manager = context().getSystemService(NotificationManager::class.java)!!
                // A missing channel yields null, and `!= false` treats that as usable. Only an
                // existing channel set to IMPORTANCE_NONE, or notifications disabled, blocks this.
                val canNotify = manager.areNotificationsEnabled() &&
                    manager.getNotificationChannel(DriftGpsService.CHANNEL_ID)
                        ?.let { it.importance != NotificationManager.IMPORTANCE_NONE } != false
                if (!canNotify) {
                    throw IllegalStateException("Allow notifications so GPS continuation has a visible Stop control.")
                }
            }
            gps().setBackgroundEnabled(enabled)
            // With continuation off and the app backgrounded, nothing may keep running, so both
            // the mount and the capture end at once.
            if (!enabled && !activityIsForeground()) {
                invalidateMount("GPS continuation was turned off.")
                failCapture("GPS continuation was turned off.")
            }
            // Pushes the new background setting to the enclosure and GPS session.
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
        // Returns what was buffered while away, either the recording queue or the calibration
        // queue, and clears both background flags so the tick resumes normal delivery.
        AsyncFunction("resumeCalibrationAsync") { sessionId: String ->
            if (!activityIsForeground()) {
                throw IllegalStateException("Open Raldatro before resuming a track session.")
            }
            val current = mountSession?.takeIf { it.id == sessionId }
                ?: throw IllegalStateException("The mounting sensor session ended. Align the heading again.")
            if (trackSessionEnabled && !trackLease.valid(nowMs())) {
                throw IllegalStateException("The track session expired. Align the heading again.")
            }
            // An active run drains events and recordingSequences; otherwise the calibration queue
            // is copied and cleared.
            val batch = if (active) {
                captureBatch(current).toMutableMap()
            } else {
                calibrationBatch(current, calibrationEvents.toList()).toMutableMap().also {
                    calibrationEvents.clear()
                }
            }
            batch["sessionId"] = current.id
            batch["recording"] = active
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
                val manager = context().getSystemService(NotificationManager::class.java)!!
                // Same test as in setBackgroundGpsEnabledAsync: a channel that does not exist yet
                // passes.
                val canNotify = manager.areNotificationsEnabled() &&
                    manager.getNotificationChannel(DriftGpsService.CHANNEL_ID)
                        ?.let { it.importance != NotificationManager.IMPORTANCE_NONE } != false
                if (!canNotify) {
                    throw IllegalStateException(
                        "Allow Raldatro notifications to show the track session's Stop control."
                    )
                }
            }
            val wasEnabled = trackSessionEnabled
            // Re-enabling an already enabled but expired lease drops the mount first, so an
            // expired session is not carried forward.
            if (enabled && wasEnabled && mountSession != null && !trackLease.valid(nowMs())) {
                invalidateMount("The track session expired. Align the heading again.")
            }
            trackSessionEnabled = enabled
            if (enabled && !wasEnabled && mountSession != null) {
                // Start the lease now when a mounting session is already running.
                trackLease.arm(nowMs())
            }
            // Disabling clears the lease; in the background it also ends the mount, since
            // continuation is no longer possible.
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
        // Stale session ids are ignored; for the current session this only refreshes continuation
        // ownership.
        AsyncFunction("finishCalibrationAsync") { sessionId: String ->
            if (mountSession?.id == sessionId) {
                updateTrackOwnership()
            }
        }.runOnQueue(Queues.MAIN)
        // notify false: a requested stop sends no onCalibrationError.
        AsyncFunction("stopCalibrationAsync") {
            invalidateMount("Mount calibration was stopped.", false)
        }.runOnQueue(Queues.MAIN)
        AsyncFunction("startCalibratedAsync") { sessionId: String, promise: Promise ->
            startCalibrated(sessionId, promise)
        }.runOnQueue(Queues.MAIN)
        // stopCapture flushes incomplete samples first, so the returned batch includes them;
        // StopCleanup runs on a later main-loop turn, after this result exists.
        AsyncFunction("stopAsync") {
            stopCapture()
            // With no mount session, captureBatch adds no nativeMetadata, and stoppedAtMs may be
            // null if no recording was active.
            val captured = captureBatch(mountSession) + mapOf("stoppedAtMs" to captureStoppedAtMs)
            handler.post(StopCleanup(this@DriftSensorsModule))
            captured
        }.runOnQueue(Queues.MAIN)

        // Lifecycle callbacks may arrive off the main thread; onMain moves the work onto it.
        OnActivityEntersForeground {
            onMain(ForegroundEntered(this@DriftSensorsModule))
        }

        OnActivityEntersBackground {
            onMain(BackgroundEntered(this@DriftSensorsModule))
        }

        // Not pinned to the main queue, so onMain hops there before StartConfigured runs.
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

    /**
     * Registers the no-op listener only when enabled, in the foreground and with phone sensors as
     * source; any failing condition in the first test unregisters it.
     */
    internal fun preparePhoneMotion(enabled: Boolean) {
        if (!enabled || !activityIsForeground() || effectiveDevice() != null) {
            setupMotionManager?.unregisterListener(setupMotionListener)
            setupMotionManager = null
            return
        }
        // Either the listener is already registered or a real session owns the sensors, so nothing
        // changes.
        if (setupMotionManager != null || active || mountSession != null) return
        val manager = context().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        listOf(
            Sensor.TYPE_ACCELEROMETER,
            Sensor.TYPE_GYROSCOPE,
        ).forEach { type ->
            manager.getDefaultSensor(type)?.let {
                // Callbacks are delivered on the main handler at the SENSOR_DELAY_GAME rate; a
                // missing sensor type is skipped.
                manager.registerListener(setupMotionListener, it, SensorManager.SENSOR_DELAY_GAME, handler)
            }
        }
        setupMotionManager = manager
    }

    /**
     * Example: capture on, active and shed gives false; after stopCapture clears active, the
     * result is true again.
     */
    private fun rawDiagnostics(): Boolean = diagnosticsCapture && (!active || !runDiagnosticsShed)

    /**
     * Creates the connection lazily and wires it once: its state callback updates routing and may
     * drop the mount, and a fix listener feeds enclosure GNSS to GPS.
     */
    private fun enclosure(): EnclosureConnection {
        var connection = enclosureConnection
        if (connection == null) {
            connection = EnclosureConnection(context(), handler) {
                val device = enclosureConnection?.device
                measurementRouting.connected(device)
                // During recording the GPS source stays as it was at start.
                if (!measurementRouting.recording) {
                    gpsSession?.useExternal(device?.gnss == true)
                }
                // Outside recording, a different device is a new sensor source whose mount must be prepared again.
                val enclosureSession = mountSession as? EnclosureMotionSession
                // With no mount session this branch still calls invalidateMount, which then only
                // clears the GPS session's mount id.
                if (
                    !measurementRouting.recording &&
                    enclosureSession?.device?.deviceId != device?.deviceId
                ) {
                    invalidateMount("Measurement device changed. Prepare its mounting position.")
                } else if (
                    !measurementRouting.recording &&
                    mountSession != null &&
                    (mountSession is EnclosureMotionSession) != (device != null)
                ) {
                    // Compares session kind with device presence, catching a phone/enclosure
                    // switch that the id comparison alone lets through.
                    invalidateMount("Measurement device changed. Prepare its mounting position.")
                }
                // Every connection change is sent to JavaScript with the measurement sources
                // recomputed.
                sendEvent("onDeviceState", deviceState())
            }
            enclosureConnection = connection
            enclosureActivity.observe(appContext.currentActivity as? LifecycleOwner)
            // With no lifecycle to observe, foreground state is pushed once here, and an unknown
            // foreground (null) counts as in front.
            if (!enclosureActivity.observing) connection.setForeground(foreground != false, canContinueInBackground())
            // Enclosure fixes reach GPS only when the connected device is the routed source and
            // reports GNSS.
            connection.fixListeners.add { fix, transportAt, receivedAt ->
                if (effectiveDevice()?.gnss == true && connection.device?.deviceId == effectiveDevice()?.deviceId) {
                    gps().offerExternal(fix, transportAt, receivedAt)
                }
            }
        }
        return connection
    }

    private fun effectiveDevice(): EnclosureDevice? = measurementRouting.source

    /**
     * Example: no device gives kind phone, sourceId phone and frame right-top-out-v1; an enclosure
     * with no frameVersion gets that same frame.
     */
    private fun source(device: EnclosureDevice?) = mapOf(
        "kind" to if (device == null) "phone" else "bluetooth",
        "sourceId" to (device?.deviceId ?: "phone"),
        "frameVersion" to (device?.frameVersion ?: "right-top-out-v1"),
    )

    /**
     * motion and location are never null, since source() returns a map; only device can be
     * dropped. location falls back to phone when the enclosure lacks GNSS.
     */
    private fun sources(): Map<String, Any?> {
        val device = effectiveDevice()
        val locationDevice = device?.takeIf(EnclosureDevice::gnss)
        return listOf(
            "motion" to source(device),
            "location" to source(locationDevice),
            "device" to device?.map(),
        ).filter { it.second != null }.toMap()
    }

    /**
     * Before any connection exists, a disconnected snapshot with auto-reconnect on stands in for
     * the connection's own.
     */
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

    /**
     * Runs inline on the main thread, otherwise posts to the main handler and returns at once.
     */
    private fun onMain(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) action() else handler.post(action)
    }

    private fun context(): Context =
        appContext.reactContext ?: throw IllegalStateException("The application context is unavailable.")

    /**
     * An explicit foreground false wins; otherwise Lifecycle RESUMED decides, and foreground ==
     * true counts only when the activity is not a LifecycleOwner.
     */
    private fun activityIsForeground(): Boolean {
        val activity = appContext.currentActivity ?: return false
        if (activity.isFinishing || activity.isDestroyed || foreground == false) return false
        return (activity as? LifecycleOwner)?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED)
            ?: (foreground == true)
    }

    /**
     * Milliseconds since boot, e.g. 5,500,000,000 ns gives 5500.0; track-lease checks and
     * backgroundRemainingMs use this clock.
     */
    internal fun nowMs(): Double = SystemClock.elapsedRealtimeNanos() / 1_000_000.0

    /**
     * All five must hold: background GPS on, a track session, a live mount, an unexpired lease and
     * a running foreground service.
     */
    private fun canContinueInBackground(): Boolean =
        gpsSession?.backgroundEnabled == true && trackSessionEnabled && mountSession != null &&
            trackLease.valid(nowMs()) && gpsSession?.hasForegroundService == true

    /**
     * Pushes continuation, mount id and track state to the enclosure and GPS session; callers
     * invoke it after changing the mount, the lease or either toggle.
     */
    private fun updateTrackOwnership() {
        enclosureConnection?.setContinuation(canContinueInBackground())
        gpsSession?.setMountSession(mountSession?.id)
        gpsSession?.setTrackSession(
            trackSessionEnabled && mountSession != null && trackLease.valid(nowMs()),
            trackLease.backgroundRemainingMs(nowMs()),
        )
    }

    /**
     * An unknown cue throws before any throttling or sound.
     */
    private fun playCue(cue: String) {
        val tone = when (cue) {
            "ready" -> ToneGenerator.TONE_PROP_ACK
            "move" -> ToneGenerator.TONE_PROP_PROMPT
            "attention" -> ToneGenerator.TONE_PROP_NACK
            "recording" -> ToneGenerator.TONE_PROP_BEEP2
            else -> throw IllegalArgumentException("Unknown calibration cue.")
        }
        val now = SystemClock.elapsedRealtimeNanos()
        // Non-recording cues within one second of the last are skipped, e.g. 0.4 s later; the
        // recording cue bypasses the throttle but still needs the foreground.
        if (!activityIsForeground() || (cue != "recording" &&
                lastCueNanos != Long.MIN_VALUE && now - lastCueNanos < 1_000_000_000L)) return
        lastCueNanos = now
        // Created once at volume 65 on the notification stream and reused for later cues.
        val generator = toneGenerator ?: ToneGenerator(AudioManager.STREAM_NOTIFICATION, 65).also { toneGenerator = it }
        // Cuts off any tone still sounding so the recording beep starts at once.
        if (cue == "recording") generator.stopTone()
        generator.startTone(tone, 150)
    }

    /**
     * Built lazily; its callbacks tie GPS status, failures, notification stops and fixes back into
     * this module's state.
     */
    private fun gps(): DriftGpsSession = gpsSession ?: DriftGpsSession(context().applicationContext).also {
        gpsSession = it
        it.useExternal(effectiveDevice()?.gnss == true)
        it.setUsesEnclosure { effectiveDevice() != null }
        it.setForeground(activityIsForeground())
        // The enclosure's location link is marked active only for external GNSS outside the off
        // and error states, which also clear the preview.
        it.setOnStatus { status ->
            enclosureConnection?.setLocationActive(it.external && status["state"] !in listOf("off", "error"))
            if (status["state"] == "off" || status["state"] == "error") locationPreview.clear()
            sendEvent("onGpsStatus", status)
        }
        // With a track session and mount, a GPS failure drops the mount; otherwise only the
        // capture stops and the mount is kept.
        it.setOnFailure { message ->
            if (trackSessionEnabled && mountSession != null) invalidateMount(message)
            else failCapture(message, true)
        }
        // The notification's Stop turns the track session off and ends both the mount and any
        // recording.
        it.setOnTrackStop {
            trackSessionEnabled = false
            invalidateMount("The track session was stopped from its notification.")
            failCapture("The track session was stopped from its notification.")
        }
        it.setOnLocation { location, receivedNanos ->
            if ((location.provider == DriftGpsSession.EXTERNAL_PROVIDER) != (effectiveDevice()?.gnss == true)) return@setOnLocation
            // Every accepted-provider fix reaches the enclosure's rest detection and the preview,
            // even when no mount session exists.
            enclosureConnection?.offerRestFix(
                location.elapsedRealtimeNanos / 1_000_000.0,
                receivedNanos / 1_000_000.0,
                if (location.hasSpeed()) location.speed.toDouble() else null,
                if (location.hasSpeedAccuracy()) location.speedAccuracyMetersPerSecond.toDouble() else null,
                if (location.hasAccuracy()) location.accuracy.toDouble() else null,
                location.latitude,
                location.longitude,
            )
            // recordingStartedAtMs is set only for fixes measured at or after an active
            // recording's start.
            locationPreview.offer(
                LiveLocationPreview.Fix(
                    latitude = location.latitude,
                    longitude = location.longitude,
                    accuracy = if (location.hasAccuracy()) location.accuracy.toDouble() else null,
                    speed = if (location.hasSpeed()) location.speed.toDouble() else null,
                    course = if (location.hasBearing()) location.bearing.toDouble() else null,
                    elapsedNanos = location.elapsedRealtimeNanos,
                    recordingStartedAtMs = if (active && location.elapsedRealtimeNanos >= elapsedAtStartNanos) epochAtStartMs else null,
                ),
            )
            val mounting = mountSession
            // Before recording the mount's origin is the cutoff; once active, the recording start
            // is.
            val eligibleStart = if (active) elapsedAtStartNanos else mounting?.originNanos
            // Refuses fixes with no session, before the cutoff, or not newer than the last
            // accepted one; refusals count only when a session exists.
            if (mounting == null || eligibleStart == null || location.elapsedRealtimeNanos < eligibleStart ||
                location.elapsedRealtimeNanos <= lastMountLocationMeasurementNanos) {
                if (mounting != null) droppedLocationCount += 1
                return@setOnLocation
            }
            lastMountLocationMeasurementNanos = location.elapsedRealtimeNanos
            lastLocationNanos = receivedNanos
            // timestampMs uses receive time and measurementTimestampMs uses the fix's own time,
            // both on the session clock; negative or non-finite speed and accuracy become null.
            val observation = mutableMapOf<String, Any?>(
                "type" to "location",
                "timestampMs" to mounting.timestamp(receivedNanos),
                "latitude" to location.latitude,
                "longitude" to location.longitude,
                "speedMps" to if (location.hasSpeed() && location.speed.isFinite() && location.speed >= 0f) location.speed.toDouble() else null,
                "accuracyMeters" to if (location.hasAccuracy() && location.accuracy.isFinite() && location.accuracy >= 0f) location.accuracy.toDouble() else null,
            )
            observation["source"] = source(effectiveDevice()?.takeIf { it.gnss })
            observation["measurementTimestampMs"] = mounting.timestamp(location.elapsedRealtimeNanos)
            observation["courseDeg"] = if (location.hasBearing() && location.bearing.isFinite()) location.bearing.toDouble() else null
            observation["courseAccuracyDeg"] = if (location.hasBearingAccuracy() && location.bearingAccuracyDegrees.isFinite() && location.bearingAccuracyDegrees >= 0f) location.bearingAccuracyDegrees.toDouble() else null
            observation["speedAccuracyMps"] = if (location.hasSpeedAccuracy() && location.speedAccuracyMetersPerSecond.isFinite() && location.speedAccuracyMetersPerSecond >= 0f) location.speedAccuracyMetersPerSecond.toDouble() else null
            it.locationDiagnostics(location)?.let { observation["locationDiagnostics"] = it }
            // The same observation goes to the recording queue or the calibration queue depending
            // on active.
            if (active) enqueue(observation) else enqueueCalibration(observation)
        }
    }

    /**
     * calibratedMount and rawImuMount are true whenever an enclosure is routed, without checking
     * phone sensors.
     */
    private fun readiness(): Map<String, Boolean> {
        val manager = context().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        return mapOf(
            "accelerometer" to (manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null),
            "gyroscope" to hasPhoneGyroscope(manager),
            "calibratedMount" to (effectiveDevice() != null || MountMotionSession.supported(manager, motionPolicy)),
            "rawImuMount" to (effectiveDevice() != null || MountMotionSession.supported(manager, MotionCapturePolicy(estimator = "raldatro"))),
            "sessionMount" to true,
            "trackSessionContinuity" to true,
            "locationEnabled" to gps().locationEnabled(),
            "permissionGranted" to gps().permitted(),
        )
    }

    /**
     * Rejects while a run is pending, then checks foreground, Record visibility, sensors, location
     * and GPS state before replacing any old session.
     */
    private fun startCalibration(promise: Promise) {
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
            // Tears down any previous session silently before the new one is built.
            invalidateMount("Mount calibration restarted.", false)
            val manager = context().getSystemService(Context.SENSOR_SERVICE) as SensorManager
            // lateinit lets the observer compare against the session it belongs to, which is
            // assigned only after the observer exists.
            lateinit var mounting: MotionSourceSession
            val observer: (Map<String, Any?>, Long) -> Unit = { sample, measuredAtNanos ->
                if (mountSession === mounting) {
                    if (active) {
                        // During recording, samples measured before the start instant go straight
                        // out as a one-event calibration batch instead of the recording queue.
                        if (measuredAtNanos >= elapsedAtStartNanos) enqueue(withGnssDiagnostics(sample, mounting, elapsedAtStartNanos))
                        else sendEvent("onCalibrationBatch", calibrationBatch(mounting, listOf(prebuffer.append(sample))))
                    } else if (!active) enqueueCalibration(withGnssDiagnostics(sample, mounting, mounting.originNanos))
                }
            }
            // An enclosure source gets an EnclosureMotionSession; otherwise the phone sensors back
            // a MountMotionSession.
            mounting = effectiveDevice()
                ?.let { EnclosureMotionSession(context(), enclosure(), it, motionPolicy, observer) }
                ?: MountMotionSession(context(), manager, handler, motionPolicy, diagnosticsCapture, observer)
            mountSession = mounting
            prebuffer = PreparationPrebuffer()
            droppedLocationCount = 0
            backgroundBuffered = false
            backgroundDeliveryPending = false
            // The lease starts with the session when track mode is already on.
            if (trackSessionEnabled) trackLease.arm(nowMs())
            lastLocationNanos = mounting.originNanos
            lastMountLocationMeasurementNanos = 0L
            mounting.start()
            updateTrackOwnership()
            // removeCallbacks first so only one batchTick is ever queued.
            handler.removeCallbacks(batchTick)
            handler.postDelayed(batchTick, BATCH_INTERVAL_MS)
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
            // Drops any half-built session without an onCalibrationError; the promise carries the
            // error.
            invalidateMount("Mount calibration could not start.", false)
            promise.reject("ERR_CALIBRATION_START", error.message, error)
        }
    }

    /**
     * Reuses the live session instead of building a new one, handing JavaScript the prebuffered
     * observations as a fresh starting point.
     */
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
            // Stale motion rejects with ERR_MOTION_NOT_READY but leaves the session running.
            if (!MountMotionPolicy.freshMotion(session.hasMotion, SystemClock.elapsedRealtimeNanos(), session.lastMotionNanos)) {
                promise.reject("ERR_MOTION_NOT_READY", motionWaitMessage(session), null)
                return
            }
            if (trackSessionEnabled && !trackLease.valid(nowMs())) {
                throw IllegalStateException("The track session expired. Start a new alignment.")
            }
            // The snapshot reaches up to the session time of now.
            val drained = prebuffer.snapshot(session.timestamp(SystemClock.elapsedRealtimeNanos()))
            updateTrackOwnership()
            calibrationEvents.clear()
            backgroundDeliveryPending = false
            // startedAtMs is the first prebuffered observation's timestamp, or now when the
            // prebuffer is empty.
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

    /**
     * For an enclosure, its own preparation message is preferred when one is present.
     */
    private fun motionWaitMessage(session: MotionSourceSession) =
        if (session is EnclosureMotionSession) {
            enclosure().preparation()["message"] as? String ?: "Waiting for fresh enclosure motion readings"
        } else {
            "Waiting for fresh phone motion readings"
        }

    /**
     * Turns a prepared mount into a recording once motion is fresh and GPS preparation succeeds;
     * policy reaches gps().preparation.
     */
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
            // Buffered background checks must be delivered through resume before a run may start.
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
            // Flushed while active is still false, so these samples land in the calibration queue
            // rather than the recording.
            session.flushIncomplete(now)
            elapsedAtStartNanos = now
            epochAtStartMs = session.timestamp(now)
            lastLocationNanos = now
            session.resetDiagnosticCapture(now)
            gps().resetDiagnosticCapture(now)
            // Leftover calibration observations go out before active flips, so none reach the
            // recording batches.
            if (calibrationEvents.isNotEmpty()) {
                val buffered = calibrationEvents.toList()
                calibrationEvents.clear()
                sendEvent("onCalibrationBatch", calibrationBatch(session, buffered))
            }
            runDiagnosticsShed = false
            measurementRouting.start((session as? EnclosureMotionSession)?.device)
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

    /**
     * Folds drained GNSS diagnostics into nativeDiagnostics, keeping the event's existing string
     * keys and overwriting version and gnss; with none drained, the event is returned unchanged.
     */
    private fun withGnssDiagnostics(
        event: Map<String, Any?>,
        session: MotionSourceSession,
        minimumNanos: Long
    ): Map<String, Any?> {
        val gnss = gps().drainDiagnostics({ session.timestamp(it) }, minimumNanos) ?: return event
        val nativeDiagnostics = buildMap {
            put("version", "android-capture-v1")
            (event["nativeDiagnostics"] as? Map<*, *>)?.forEach { (key, value) ->
                (key as? String)?.let { put(it, value) }
            }
            put("gnss", gnss)
        }
        return event + ("nativeDiagnostics" to nativeDiagnostics)
    }

    /**
     * A full calibration queue ends the mount rather than dropping samples.
     */
    private fun enqueueCalibration(event: Map<String, Any?>) {
        if (mountSession == null || active) return
        if (calibrationEvents.size >= queueLimit()) {
            invalidateMount("Mount calibration ended because its observation buffer filled.")
            return
        }
        calibrationEvents.add(prebuffer.append(event))
        if (foreground == false) backgroundBuffered = true
    }

    /**
     * Single teardown path for a mount session; it also ends any active recording, and notify
     * controls only the onCalibrationError event.
     */
    internal fun invalidateMount(message: String, notify: Boolean = true) {
        gpsSession?.mountSession = null
        val session = mountSession ?: return
        // Metadata is read before stop() so sensor health reflects the live session.
        val metadata = nativeMetadata(session, emptyList())
        mountSession = null
        session.stop()
        trackLease.clear()
        updateTrackOwnership()
        calibrationEvents.clear()
        backgroundDeliveryPending = false
        handler.removeCallbacks(batchTick)
        // failCapture then finds no mount session, so it stops the capture and sends onError; with
        // notify on, both events fire.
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
     * Example: 250,000,000 ns after the start instant gives epochAtStartMs + 250.0.
     */
    private fun timestamp(receivedNanos: Long) =
        epochAtStartMs + (receivedNanos - elapsedAtStartNanos) / 1_000_000.0

    /**
     * Overflow stops the run through failCapture instead of dropping the newest event.
     */
    private fun enqueue(event: Map<String, Any?>) {
        if (!active) return
        if (events.size >= queueLimit()) {
            failCapture("Recording stopped because its observation buffer filled.")
            return
        }
        events.add(event)
        recordingSequences.add(prebuffer.append(event).sequence)
        if (foreground == false) backgroundBuffered = true
    }

    /**
     * Returns a copy and clears both lists together, keeping them aligned.
     */
    private fun drain(): List<Map<String, Any?>> = events.toList().also {
        events.clear()
        recordingSequences.clear()
    }

    /**
     * Example: backgrounded with continuation allowed gives the background cap; in the foreground,
     * or without continuation, it is 512.
     */
    private fun queueLimit() =
        if ((foreground == false || backgroundDeliveryPending) && canContinueInBackground()) {
            TrackSessionLease.MAX_BACKGROUND_EVENTS
        } else {
            MAX_QUEUED_EVENTS
        }

    /**
     * Dropped input adds the session's count to the location drops kept here; lastEventSequence
     * and evictions come from the current prebuffer.
     */
    private fun nativeMetadata(
        session: MotionSourceSession,
        sequences: List<Long>
    ): Map<String, Any?> = mapOf(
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

    /**
     * Sequences stay paired with observations so JavaScript can match each event to its metadata
     * entry.
     */
    private fun calibrationBatch(
        session: MotionSourceSession,
        events: List<SequencedObservation>
    ): Map<String, Any?> = mapOf(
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

    /**
     * Holds everything back while backgrounded or awaiting resume; otherwise sends calibration
     * events, then recording events if any.
     */
    internal fun flushMountBatches() {
        val session = mountSession ?: return
        if (foreground == false || backgroundDeliveryPending) return
        if (calibrationEvents.isNotEmpty()) {
            val events = calibrationEvents.toList()
            calibrationEvents.clear()
            sendEvent("onCalibrationBatch", calibrationBatch(session, events))
        }
        if (active && events.isNotEmpty()) sendEvent("onBatch", captureBatch(session))
        backgroundBuffered = false
    }

    /**
     * Without preserveMount and with a live mount, invalidateMount does the teardown and calls
     * back here once the mount is gone.
     */
    private fun failCapture(message: String, preserveMount: Boolean = false) {
        if (!active) return
        if (!preserveMount && mountSession != null) invalidateMount(message)
        else {
            stopCapture()
            handler.post(StopCleanup(this))
            sendEvent("onError", mapOf("message" to message))
        }
    }

    /**
     * Safe to call when idle: the flush and stop time apply only to an active run, and the rest
     * just resets recording state.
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
        mountSession?.setRawDiagnostics(diagnosticsCapture)
        handler.removeCallbacks(batchTick)
        gpsSession?.recording = false
        // A surviving mount session keeps the tick running, now delivering calibration batches.
        if (mountSession != null) handler.postDelayed(batchTick, BATCH_INTERVAL_MS)
    }

    // What this build offers; whether this phone's sensors allow a mode is in readiness().
    private fun supportsEnclosures() = true

    private fun supportsSessionMount() = true

    private fun supportsGyroTiming() = true

    private fun supportsRawImu() = true

    private fun supportsContinuousImuFallback() = true

    private fun supportsNativeDiagnostics() = true

    private fun supportsDiagnosticsCapture() = true

    private fun supportsTrackSessionContinuity() = true

    /**
     * Expose the same constant that DriftGpsSession defines, so both sides use one request
     * interval.
     */
    private fun locationRequestIntervalMs() = DriftGpsSession.LOCATION_REQUEST_INTERVAL_MS

    private fun deviceModel(): String = Build.MODEL
}

/**
 * True only when the phone reports a default gyroscope; readiness() uses it for the gyroscope
 * flag.
 */
internal fun hasPhoneGyroscope(manager: SensorManager): Boolean =
    manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null
