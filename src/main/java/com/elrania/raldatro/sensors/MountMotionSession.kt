/*
 * Runs one phone motion-capture session: it registers the policy's sensors on the given handler,
 * checks each SensorEvent, and turns accepted samples into observations sent through
 * onObservation. Each sample goes both to an independent per-sensor capture and to one
 * synchronizer, chosen by policy.usesRawImu: MountMotionSynchronizer builds "motion" frames with
 * attitude, and RawImuSynchronizer builds "imu" frames. Every emitted map first passes through
 * emitWithDiagnostics, which merges in gyro, phone and vibration sections. The running flag gates
 * all work, so start must run before events are processed, and stop clears every buffer and closes
 * the recordings.
 */
package com.elrania.raldatro.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.SystemClock
import java.io.File
import java.util.UUID
import kotlin.math.abs

internal class MountMotionSession(
    context: Context,
    private val manager: SensorManager,
    private val handler: Handler,
    override val policy: MotionCapturePolicy,
    private var rawDiagnostics: Boolean,
    private val onObservation: (Map<String, Any?>, Long) -> Unit,
) : SensorEventListener, MotionSourceSession {
    /**
     * The id, wall-clock epoch and elapsed-realtime origin are captured together at construction,
     * so timestamp can map sensor nanos onto wall-clock milliseconds for the whole session.
     */
    override val id: String = UUID.randomUUID().toString()
    override val epochMs: Double = System.currentTimeMillis().toDouble()
    override val originNanos: Long = SystemClock.elapsedRealtimeNanos()
    /**
     * Begins at originNanos and is later set to the receipt time of the last emitted frame, not to
     * its measurement time.
     */
    override var lastMotionNanos: Long = originNanos
        private set
    override var hasMotion: Boolean = false
        private set
    /**
     * Counts events rejected as late, short or non-finite, plus rotation vectors whose quaternion
     * length falls outside 0.9 to 1.1.
     */
    override var droppedInputCount: Long = 0
        private set
    override val synchronizerDroppedCount: Long
        get() = if (policy.usesRawImu) rawSynchronizer.droppedCount else synchronizer.droppedCount
    private var running: Boolean = false
    private var rawSequence = 0L
    private val synchronizer = MountMotionSynchronizer(policy.filtered)
    private val rawSynchronizer = RawImuSynchronizer(policy.usesImuFallback)
    /**
     * In raw IMU mode only the accelerometer and gyroscope are captured independently; otherwise
     * every CaptureSensor is.
     */
    private val independentCapture = IndependentSensorCapture(
        originNanos,
        if (policy.usesRawImu) setOf(CaptureSensor.ACCELEROMETER, CaptureSensor.GYROSCOPE) else CaptureSensor.entries.toSet(),
    )
    private val accelerationFilter = MotionLowPass()
    private val rotationFilter = MotionLowPass()
    private val vibration = MotionVibrationDiagnostics(policy, spectrumEnabled = rawDiagnostics)
    /**
     * Stays null unless policy.recordRaw is set, so every later use goes through a safe call.
     */
    private val rawRecording = if (policy.recordRaw) {
        RawMotionRecording(File(context.filesDir, "sensor-raw"), id, epochMs, originNanos)
    } else {
        null
    }
    private val sensorHealth = MountSensorHealth()
    private val gyroDiagnostics = GyroDiagnostics(
        epochMs = epochMs,
        originNanos = originNanos,
        rawSamples = rawDiagnostics,
    )
    private val phoneDiagnostics = PhoneDiagnostics(
        context = context,
        handler = handler,
        timestamp = ::timestamp,
    )

    /**
     * Example: with epochMs 1000.0 and nanos equal to originNanos + 2_500_000, the result is
     * 1000.0 + 2.5 = 1002.5 ms.
     */
    override fun timestamp(nanos: Long): Double = epochMs + (nanos - originNanos).toDouble() / 1_000_000.0

    /**
     * Counters come from whichever synchronizer the policy selects, and raw mode reports zero
     * pending attitudes; lastSynchronizedAtMs stays null until the first frame has been emitted.
     */
    override fun health(now: Long): Map<String, Any?> =
        mapOf(
            "schemaVersion" to 1,
            "observedAtMs" to timestamp(now),
            "lastSynchronizedAtMs" to if (hasMotion) timestamp(lastMotionNanos) else null,
            "streams" to sensorHealth.snapshot(::timestamp),
            "pendingAttitudes" to if (policy.usesRawImu) 0 else synchronizer.pendingAttitudes,
            "missingLowerBrackets" to if (policy.usesRawImu) rawSynchronizer.missingLowerBrackets else synchronizer.missingLowerBrackets,
            "oversizedBrackets" to if (policy.usesRawImu) rawSynchronizer.oversizedBrackets else synchronizer.oversizedBrackets,
            "expiredAttitudes" to if (policy.usesRawImu) rawSynchronizer.expiredFrames else synchronizer.expiredAttitudes,
            "waitingFor" to if (policy.usesRawImu) rawSynchronizer.waitingFor else synchronizer.waitingFor,
        )

    override fun resetDiagnosticCapture(minimumNanos: Long) {
        independentCapture.resetCapture(minimumNanos)
        gyroDiagnostics.resetCapture(minimumNanos)
        phoneDiagnostics.resetCapture(minimumNanos)
        vibration.resetReport()
    }

    /**
     * onObservation runs inline during emitSynchronized, so running is checked again in case stop
     * was called during that emission.
     */
    override fun pollIncomplete(now: Long) {
        if (!running) return
        emitSynchronized(now)
        if (!running) return
        independentCapture.poll(now, ::timestamp)?.let { emitWithDiagnostics(it, now, now) }
    }

    override fun flushIncomplete(now: Long) {
        if (!running) return
        // Unlike pollIncomplete, flushing does not drain the synchronizers; it only forces out
        // what the independent capture holds.
        independentCapture.flush(now, ::timestamp)?.let { emitWithDiagnostics(it, now, now) }
    }

    override fun setRawDiagnostics(enabled: Boolean) {
        // Returns early when nothing changes, which avoids registering or unregistering the
        // uncalibrated gyroscope again for no reason.
        if (rawDiagnostics == enabled) return
        rawDiagnostics = enabled
        gyroDiagnostics.setRawSamples(enabled)
        vibration.setSpectrumEnabled(enabled)
        if (running) configureUncalibrated()
    }

    override fun start() {
        // Set before registration so events delivered while registration is still in progress are
        // not ignored.
        running = true
        phoneDiagnostics.start()
        try {
            // The callback returns false when the device has no default sensor of that type. The
            // period is SENSOR_DELAY_FASTEST when filtered and otherwise 20_000 µs, which is 20 ms
            // or 50 Hz.
            MountSensorRegistration.register(policy) { type ->
                val sensor = manager.getDefaultSensor(type) ?: return@register false
                if (type == Sensor.TYPE_GYROSCOPE) gyroDiagnostics.describeCalibrated(sensor.diagnosticDescription())
                manager.registerListener(
                    this,
                    sensor,
                    if (policy.filtered) SensorManager.SENSOR_DELAY_FASTEST else 20_000,
                    handler,
                )
            }
        } catch (error: Exception) {
            // stop unregisters any sensors already registered and releases the diagnostics before
            // the original error is rethrown to the caller.
            stop()
            throw error
        }
        configureUncalibrated()
    }

    /**
     * Unregisters the uncalibrated gyroscope when raw diagnostics are off and passes
     * gyroDiagnostics a lambda that registers it at the same rate as start. Any exception marks
     * that stream unavailable instead of failing the session.
     */
    private fun configureUncalibrated() {
        try {
            val sensor = manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED)
            if (!rawDiagnostics) {
                sensor?.let { manager.unregisterListener(this, it) }
            }
            gyroDiagnostics.configureUncalibrated(
                supported = sensor != null,
                sensor = sensor?.diagnosticDescription(),
                enabled = rawDiagnostics,
            ) {
                sensor != null &&
                    manager.registerListener(
                        this,
                        sensor,
                        if (policy.filtered) SensorManager.SENSOR_DELAY_FASTEST else 20_000,
                        handler,
                    )
            }
        } catch (_: Exception) {
            gyroDiagnostics.markUncalibratedUnavailable()
        }
    }

    override fun stop() {
        // Clearing running first makes events and emissions still in flight return early while the
        // listeners and buffers are being torn down.
        running = false
        manager.unregisterListener(this)
        synchronizer.clear()
        rawSynchronizer.clear()
        independentCapture.clear()
        gyroDiagnostics.clear()
        phoneDiagnostics.stop()
        rawRecording?.close()
        vibration.close()
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Receipt time is read before anything else, so lateness is measured against the moment
        // the callback began.
        val received = SystemClock.elapsedRealtimeNanos()
        if (!running) return
        // Uncalibrated events can still arrive after the listener is removed, so they are dropped
        // here whenever raw diagnostics are off.
        if (event.sensor.type == Sensor.TYPE_GYROSCOPE_UNCALIBRATED && !rawDiagnostics) return
        val sensorName = when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> "acceleration"
            Sensor.TYPE_GYROSCOPE -> "rotation_rate"
            Sensor.TYPE_GYROSCOPE_UNCALIBRATED -> "uncalibrated_rotation_rate"
            Sensor.TYPE_GRAVITY -> "gravity"
            // The game rotation vector is treated as the attitude stream. Its values are converted
            // as a rotation vector further down.
            Sensor.TYPE_GAME_ROTATION_VECTOR -> "attitude"
            else -> return
        }
        // An event is late if it predates the session, lies after its receipt time, or is more
        // than 500 ms old; for example, a gap of 600_000_000 ns counts as late.
        val isLate = event.timestamp < originNanos || event.timestamp > received || received - event.timestamp > 500_000_000
        // Sensor health sees every event, late ones included, so stream statistics reflect all
        // deliveries.
        sensorHealth.observe(sensorName, event.timestamp, received, isLate)
        // Raw recording and vibration analysis receive only on-time, finite samples of at least
        // three values.
        if (!isLate && event.values.size >= 3 && event.values.all { it.isFinite() }) {
            val values = event.values.map { it.toDouble() }
            rawRecording?.append(event.sensor.type, event.timestamp, received, event.accuracy, values)
            vibration.observe(sensorName, event.timestamp, values)
        }
        // Uncalibrated gyroscope data feeds only the diagnostics. Values 3 to 5 are the drift
        // estimates Android reports for this sensor type, and the early return keeps such events
        // out of droppedInputCount.
        if (event.sensor.type == Sensor.TYPE_GYROSCOPE_UNCALIBRATED) {
            gyroDiagnostics.recordUncalibrated(
                event.timestamp,
                received,
                event.values.take(3).map(Float::toDouble),
                event.values.drop(3).take(3).map(Float::toDouble),
                event.accuracy,
            )
            return
        }
        if (event.sensor.type == Sensor.TYPE_GYROSCOPE && rawDiagnostics) {
            gyroDiagnostics.recordCalibrated(
                event.timestamp,
                received,
                event.values.take(3).map(Float::toDouble),
                event.accuracy,
            )
        }
        // Repeats the lateness test so that rejected events are counted in droppedInputCount.
        if (event.timestamp < originNanos || event.timestamp > received || received - event.timestamp > 500_000_000) {
            droppedInputCount += 1
            return
        }
        if (event.values.size < 3 || !event.values.all(Float::isFinite)) {
            droppedInputCount += 1
            return
        }
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GRAVITY, Sensor.TYPE_GYROSCOPE -> {
                val kind = when (event.sensor.type) {
                    Sensor.TYPE_ACCELEROMETER -> MountVector.ACCELERATION
                    Sensor.TYPE_GRAVITY -> MountVector.GRAVITY
                    Sensor.TYPE_GYROSCOPE -> MountVector.ROTATION_RATE
                    else -> return
                }
                val values = event.values.take(3).map(Float::toDouble)
                val captureSensor = when (kind) {
                    MountVector.ACCELERATION -> CaptureSensor.ACCELEROMETER
                    MountVector.GRAVITY -> CaptureSensor.GRAVITY
                    MountVector.ROTATION_RATE -> CaptureSensor.GYROSCOPE
                }
                // The independent capture receives unfiltered values, even when the synchronizer
                // gets filtered ones.
                independentCapture.offer(captureSensor, event.timestamp, received, values)
                // Gravity is never low-passed. A filter may return null, and then the sample is
                // held back rather than synchronized.
                val vector = if (!policy.filtered || kind == MountVector.GRAVITY) {
                    TimedVector(event.timestamp, values)
                } else {
                    val filter = if (kind == MountVector.ACCELERATION) accelerationFilter else rotationFilter
                    filter.add(event.timestamp, values)
                }
                vector?.let {
                    // In raw mode, gravity is not an IMU vector: it reaches the raw synchronizer
                    // only as a reference, when fallback is enabled, and is otherwise discarded.
                    if (policy.usesRawImu) {
                        val rawKind = when (kind) {
                            MountVector.ACCELERATION -> ImuVector.ACCELERATION
                            MountVector.ROTATION_RATE -> ImuVector.ROTATION_RATE
                            MountVector.GRAVITY -> null
                        }
                        if (rawKind != null) rawSynchronizer.add(rawKind, it.nanos, received, it.values)
                        else if (policy.usesImuFallback) rawSynchronizer.addReference(true, it.nanos, received, it.values)
                    } else synchronizer.addVector(kind, it.nanos, it.values)
                }
            }
            Sensor.TYPE_GAME_ROTATION_VECTOR -> {
                // Reorders Android's (w, x, y, z) quaternion into (x, y, z, w).
                val androidRotation = FloatArray(4)
                SensorManager.getQuaternionFromVector(androidRotation, event.values)
                val values = listOf(
                    androidRotation[1].toDouble(),
                    androidRotation[2].toDouble(),
                    androidRotation[3].toDouble(),
                    androidRotation[0].toDouble(),
                )
                val length = kotlin.math.sqrt(values.sumOf { it * it })
                // Rejects quaternions far from unit length and rescales the rest. For example, a
                // length of 1.02 divides each component by 1.02.
                if (!length.isFinite() || length < 0.9 || length > 1.1) {
                    droppedInputCount += 1
                    return
                }
                val normalized = values.map { it / length }
                independentCapture.offer(CaptureSensor.ATTITUDE, event.timestamp, received, normalized)
                // In raw mode, attitude reaches the synchronizer only as a fallback reference.
                if (!policy.usesRawImu) synchronizer.addAttitude(event.timestamp, received, normalized)
                else if (policy.usesImuFallback) rawSynchronizer.addReference(false, event.timestamp, received, normalized)
            }
        }
        // Runs after each accepted event; every rejection path above returns before reaching this
        // point.
        emitSynchronized(received)
    }

    /**
     * For each drained frame, any independent capture completed at the frame's measurement time is
     * emitted before the frame itself, so callers see the per-sensor record first.
     */
    private fun emitSynchronized(received: Long) {
        if (policy.usesRawImu) {
            rawSynchronizer.drain(received).forEach { frame ->
                if (!running) return
                independentCapture.complete(frame.timestampNanos, received, ::timestamp)
                    ?.let { emitWithDiagnostics(it, received, frame.timestampNanos) }
                if (!running) return
                lastMotionNanos = received
                hasMotion = true
                emitWithDiagnostics(
                    mapOf(
                        "type" to "imu",
                        "timestampMs" to timestamp(received),
                        "measurementTimestampMs" to timestamp(frame.timestampNanos),
                        "sourceKind" to "phone",
                        "sourceId" to "phone:$id",
                        "sessionId" to id,
                        "sequence" to rawSequence++,
                        "acceleration" to frame.acceleration,
                        "rotationRate" to frame.rotationRate,
                        "rotationRateTimestampBeforeMs" to timestamp(frame.rotationRateTimestampBeforeNanos),
                        "rotationRateTimestampAfterMs" to timestamp(frame.rotationRateTimestampAfterNanos),
                    ) + if (frame.referenceGravity != null && frame.referenceQuaternion != null)
                        mapOf(
                            "referenceGravity" to frame.referenceGravity,
                            "referenceQuaternion" to frame.referenceQuaternion,
                        )
                    else emptyMap(),
                    received,
                    frame.timestampNanos,
                )
            }
            return
        }
        synchronizer.drain(received).forEach { frame ->
            if (!running) return
            independentCapture.complete(frame.timestampNanos, received, ::timestamp)
                ?.let { emitWithDiagnostics(it, received, frame.timestampNanos) }
            if (!running) return
            lastMotionNanos = received
            hasMotion = true
            emitWithDiagnostics(
                mapOf(
                    "type" to "motion",
                    "timestampMs" to timestamp(received),
                    "measurementTimestampMs" to timestamp(frame.timestampNanos),
                    "quaternion" to frame.quaternion,
                    "acceleration" to frame.acceleration,
                    "gravity" to frame.gravity,
                    "rotationRate" to frame.rotationRate,
                    "rotationRateTimestampBeforeMs" to timestamp(frame.rotationRateTimestampBeforeNanos),
                    "rotationRateTimestampAfterMs" to timestamp(frame.rotationRateTimestampAfterNanos),
                ),
                received,
                frame.timestampNanos,
            )
        }
    }

    /**
     * Adds a rawImuSource block only to "sensor" maps in raw mode. Diagnostics are merged in
     * order: the existing or default nativeDiagnostics map, then phone, then motionPipeline, so
     * later keys override earlier ones.
     */
    private fun emitWithDiagnostics(input: Map<String, Any?>, received: Long, measured: Long) {
        val baseObservation =
            if (policy.usesRawImu && input["type"] == "sensor") {
                input + mapOf(
                    "rawImuSource" to mapOf(
                        "sourceKind" to "phone",
                        "sourceId" to "phone:$id",
                        "sessionId" to id,
                    ),
                )
            } else {
                input
            }
        val observation = gyroDiagnostics.attachTo(baseObservation, measured)
        // Each drain is called once per observation and its section is attached only when it is
        // non-null.
        val phoneSection = phoneDiagnostics.drain(received, measured)
        val existing = observation["nativeDiagnostics"] as? Map<String, Any?>
            ?: mapOf("version" to "android-capture-v1")
        val motionSection = vibration.drain(received, ::timestamp, rawRecording?.snapshot())
        val diagnostics = existing +
            (if (phoneSection == null) emptyMap() else mapOf("phone" to phoneSection)) +
            (if (motionSection == null) emptyMap() else mapOf("motionPipeline" to motionSection))
        onObservation(observation + mapOf("nativeDiagnostics" to diagnostics), measured)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Accuracy changes are passed on only for the calibrated and uncalibrated gyroscopes, and
        // only while running.
        if (!running) return
        when (sensor?.type) {
            Sensor.TYPE_GYROSCOPE -> gyroDiagnostics.accuracyChanged(isUncalibrated = false, accuracy = accuracy)
            Sensor.TYPE_GYROSCOPE_UNCALIBRATED ->
                gyroDiagnostics.accuracyChanged(isUncalibrated = true, accuracy = accuracy)
        }
    }

    /**
     * Returns null when resolution or range is not finite, or when reading any property throws.
     */
    private fun Sensor.diagnosticDescription(): GyroSensorDescription? = try {
        if (!abs(resolution).isFinite() || !abs(maximumRange).isFinite()) {
            null
        } else {
            GyroSensorDescription(name, vendor, version, type, resolution.toDouble(), maximumRange.toDouble(), minDelay)
        }
    } catch (_: Exception) {
        null
    }

    companion object {
        /**
         * True only when the device has a default sensor for every type the policy requires.
         */
        fun supported(manager: SensorManager, policy: MotionCapturePolicy = MotionCapturePolicy()) =
            MountSensorRegistration.required(policy).all { manager.getDefaultSensor(it) != null }
    }
}
