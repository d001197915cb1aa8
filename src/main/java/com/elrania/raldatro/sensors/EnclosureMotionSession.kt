/*
 * Turns IMU packets from one Bluetooth enclosure connection into timestamped motion payloads for a
 * capture session. start registers the packet and state listeners on the connection and turns
 * streaming on, and stop reverses this. Each accepted packet may be written to a raw recording, is
 * optionally low-pass filtered, and is fed to RawImuSynchronizer. Every frame the synchronizer
 * drains is emitted as an "imu" map. Faulty packets, lost devices and idle periods instead emit
 * "sensor" maps that list missing sensors, and pipeline diagnostics are attached at most once
 * every five seconds.
 */
package com.elrania.raldatro.sensors

import android.content.Context
import android.hardware.Sensor
import android.os.SystemClock
import java.io.File
import java.util.UUID

/**
 * Handles one enclosure device. emit receives each payload together with an elapsed-realtime
 * nanosecond time: the measured time for faults, the frame time for IMU output and the current
 * time for heartbeats.
 */
internal class EnclosureMotionSession(
    context: Context,
    private val connection: EnclosureConnection,
    val device: EnclosureDevice,
    override val policy: MotionCapturePolicy,
    private val emit: (Map<String, Any?>, Long) -> Unit,
) : MotionSourceSession {
    override val id = UUID.randomUUID().toString()
    /**
     * The wall-clock epoch and originNanos are read together, so both describe the session start.
     */
    override val epochMs = System.currentTimeMillis().toDouble()
    override val originNanos = SystemClock.elapsedRealtimeNanos()
    /**
     * Starting at originNanos makes the idle check in pollIncomplete count from session creation
     * until the first frame arrives.
     */
    override var lastMotionNanos = originNanos
        private set
    private val synchronizer = RawImuSynchronizer()
    private val accelerationFilter = MotionLowPass()
    private val gyroFilter = MotionLowPass()
    /**
     * The recording is created only when the policy asks for raw capture, under
     * filesDir/sensor-raw, and is tagged with this device and its frame version.
     */
    private val rawRecording = if (policy.recordRaw) {
        RawMotionRecording(
            File(context.filesDir, "sensor-raw"),
            id,
            epochMs,
            originNanos,
            mapOf(
                "kind" to "bluetooth",
                "sourceId" to device.deviceId,
                "frameVersion" to device.frameVersion,
            ),
        )
    } else null
    /**
     * Zero means no sample has been accepted yet. firstInput, lastInput and inputs give the
     * delivered rate in diagnostics.
     */
    private var firstInput = 0L
    private var lastInput = 0L
    private var inputs = 0L
    /**
     * Zero forces the first diagnostics call to include the motion pipeline block.
     */
    private var lastPipeline = 0L
    private var sequence = 0L
    private var calibrationEpoch: Any? = null
    private var acquisition = ""
    private var running = false
    private var motionDetected = false
    private var lastHeartbeat = 0L
    /**
     * Heartbeats timed before this value are not emitted.
     */
    private var minimumNanos = originNanos
    override val hasMotion: Boolean
        get() = motionDetected
    override val droppedInputCount: Long
        get() = connection.droppedPackets + connection.firmwareDroppedSamples
    override val synchronizerDroppedCount: Long
        get() = synchronizer.droppedCount

    /**
     * Drops packets while stopped, packets from any other connected device, and packets measured
     * before the session origin.
     */
    private val listener: (EnclosureProtocol.Imu, Long, Long, String) -> Unit = imu@ { sample, measured, observed, generation ->
        if (!running ||
            connection.device?.deviceId != device.deviceId ||
            measured < originNanos
        ) return@imu
        // A new acquisition generation restarts sequence numbering, so "id:acquisition" together
        // with sequence stays unique.
        if (acquisition != generation) {
            acquisition = generation
            sequence = 0L
            synchronizer.clear()
            accelerationFilter.clear()
            gyroFilter.clear()
            motionDetected = false
        }
        val epoch = sample.calibration?.get("epoch")
        // A calibration epoch change clears the filters and synchronizer but keeps the sequence
        // and motion state.
        if (calibrationEpoch != epoch) {
            calibrationEpoch = epoch
            synchronizer.clear()
            accelerationFilter.clear()
            gyroFilter.clear()
        }
        // Raw samples are appended before the fault check, so faulty packets are still recorded.
        rawRecording?.append(Sensor.TYPE_ACCELEROMETER, measured, observed, 0, sample.acceleration)
        rawRecording?.append(Sensor.TYPE_GYROSCOPE, measured, observed, 0, sample.gyro)
        // Clipped or discontinuous samples reset the pipeline and are reported as a sensor fault.
        if (sample.flags and 3 != 0) {
            motionDetected = false
            synchronizer.clear(); accelerationFilter.clear(); gyroFilter.clear()
            val diagnostics = connection.diagnostics() + mapOf(
                "sampleFault" to if (sample.flags and 1 != 0) "clipped" else "discontinuity",
                "sensorCalibration" to sample.calibration,
            )
            emit(
                mapOf(
                    "type" to "sensor", "timestampMs" to timestamp(observed),
                    "measurementTimestampMs" to timestamp(measured),
                    "rawImuSource" to mapOf("sourceKind" to "bluetooth", "sourceId" to device.deviceId, "sessionId" to "$id:$acquisition"),
                    "sensorSamples" to listOf("accelerometer" to sample.acceleration, "gyroscope" to sample.gyro).map { (name, values) -> mapOf("sensor" to name, "timestampMs" to timestamp(observed), "measurementTimestampMs" to timestamp(measured), "values" to values) },
                    "missingSensors" to emptyList<String>(),
                    "nativeDiagnostics" to mapOf("version" to "android-capture-v1", "bluetooth" to diagnostics),
                ), measured,
            )
            return@imu
        }
        // Raw gyro followed by the per-axis offset between raw and calibrated rates.
        if (sample.calibration != null) {
            // Example: rawGyro [1.0, 2.0, 3.0] and gyro [0.9, 2.0, 3.5] are written as [1.0, 2.0,
            // 3.0, 0.1, 0.0, -0.5].
            rawRecording?.append(Sensor.TYPE_GYROSCOPE_UNCALIBRATED, measured, observed, 0, sample.rawGyro + sample.rawGyro.mapIndexed { index, value -> value - sample.gyro[index] })
        }
        if (firstInput == 0L) firstInput = measured
        lastInput = measured
        inputs += 1
        // A filter can return null, and then nothing is fed to the synchronizer for that stream.
        // Unfiltered mode passes the sample through unchanged.
        val acceleration = if (policy.filtered) accelerationFilter.add(measured, sample.acceleration) else TimedVector(measured, sample.acceleration)
        val rotation = if (policy.filtered) gyroFilter.add(measured, sample.gyro) else TimedVector(measured, sample.gyro)
        acceleration?.let { synchronizer.add(ImuVector.ACCELERATION, it.nanos, observed, it.values) }
        rotation?.let { synchronizer.add(ImuVector.ROTATION_RATE, it.nanos, observed, it.values) }
        // Each drained frame marks motion as present and increments sequence. The loop stops if
        // the session stops while frames are being emitted.
        for (frame in synchronizer.drain(observed)) {
            if (!running) break
            motionDetected = true
            lastMotionNanos = observed
            emit(
                mapOf(
                    "type" to "imu", "sourceKind" to "bluetooth", "sourceId" to device.deviceId,
                    "sessionId" to "$id:$acquisition", "sequence" to sequence++,
                    "timestampMs" to timestamp(observed), "measurementTimestampMs" to timestamp(frame.timestampNanos),
                    "acceleration" to frame.acceleration, "rotationRate" to frame.rotationRate,
                    "rotationRateTimestampBeforeMs" to timestamp(frame.rotationRateTimestampBeforeNanos),
                    "rotationRateTimestampAfterMs" to timestamp(frame.rotationRateTimestampAfterNanos),
                    "nativeDiagnostics" to diagnostics(observed),
                ),
                frame.timestampNanos,
            )
        }
    }

    /**
     * When the device changes or the clock loses its uncertainty estimate, the pipeline resets and
     * a heartbeat is sent at once, bypassing the 200 ms throttle while still resetting it.
     */
    private val stateListener: () -> Unit = {
        val now = SystemClock.elapsedRealtimeNanos()
        if (running && (connection.device?.deviceId != device.deviceId || connection.clock.uncertaintyMs(now) == null)) {
            motionDetected = false; synchronizer.clear(); accelerationFilter.clear(); gyroFilter.clear(); lastHeartbeat = now
            heartbeat(now)
        }
    }

    /**
     * Bluetooth diagnostics are always present. The motion pipeline block is added only on the
     * first call or once five seconds have passed since it was last added.
     */
    private fun diagnostics(now: Long): Map<String, Any?> {
        val values = mutableMapOf<String, Any?>("version" to "android-capture-v1", "bluetooth" to connection.diagnostics())
        if (lastPipeline == 0L || now - lastPipeline >= 5_000_000_000L) {
            lastPipeline = now
            // Example: 101 inputs across a span of 1,000,000,000 ns gives 100.0 Hz. Fewer than two
            // inputs, or a zero span, gives null.
            val rate = if (inputs >= 2 && lastInput > firstInput) (inputs - 1.0) * 1_000_000_000.0 / (lastInput - firstInput) else null
            val rates = listOf("acceleration", "rotation_rate").map {
                // For example, a 100 Hz device reports a requested period of 10000 µs.
                mapOf("sensor" to it, "requestedPeriodUs" to (1_000_000.0 / device.sampleRateHz).toInt(), "deliveredHz" to rate)
            }
            values["motionPipeline"] = mapOf(
                "version" to "motion-pipeline-v1", "timestampMs" to timestamp(now),
                "mode" to if (policy.filtered) "filtered" else "legacy",
                "cutoffHz" to if (policy.filtered) 15 else null,
                "filterDelayMs" to if (policy.filtered) 30 else 0,
                "outputRateHz" to 50, "rates" to rates,
                "accelerationVibrationRmsMps2" to null, "gyroVibrationRmsDps" to null,
                "engineState" to "unknown", "engineLineHz" to null, "engineLineRmsDps" to null,
                "estimatedRpm" to null, "rpmCylinders" to policy.engineCylinders, "holderHint" to false,
                "rawRecording" to rawRecording?.snapshot(),
            )
        }
        return values
    }

    /**
     * Listeners are registered before streaming is enabled, so the first packets are not lost.
     */
    override fun start() {
        running = true
        connection.imuListeners.add(listener)
        connection.stateListeners.add(stateListener)
        connection.setStreaming(true)
    }

    /**
     * The filters are not cleared here. They are reset by the next generation change, calibration
     * change or fault.
     */
    override fun stop() {
        running = false
        connection.imuListeners.remove(listener)
        connection.stateListeners.remove(stateListener)
        connection.setStreaming(false)
        synchronizer.clear()
        rawRecording?.close()
    }

    /**
     * Raw diagnostics cannot be switched on for this source.
     */
    override fun setRawDiagnostics(enabled: Boolean) = Unit
    /**
     * Affects only heartbeats, which are not emitted before the given time.
     */
    override fun resetDiagnosticCapture(minimumNanos: Long) { this.minimumNanos = minimumNanos }
    override fun health(now: Long) = mapOf(
        "schemaVersion" to 1, "observedAtMs" to timestamp(now),
        "lastSynchronizedAtMs" to if (hasMotion) timestamp(lastMotionNanos) else null,
        "streams" to emptyList<Any>(), "pendingAttitudes" to 0,
        "missingLowerBrackets" to synchronizer.missingLowerBrackets,
        "oversizedBrackets" to synchronizer.oversizedBrackets,
        "expiredAttitudes" to synchronizer.expiredFrames,
        "waitingFor" to when {
            // With no device connected, both streams are reported as awaited regardless of the
            // synchronizer's state.
            connection.device == null -> listOf("acceleration", "rotation_rate")
            else -> synchronizer.waitingFor
        },
    )

    /**
     * Treats the session as idle when no device is connected or no frame has arrived for more than
     * 100 ms. Heartbeats are then sent at most every 200 ms. Example: with the last frame at 1.00
     * s and now at 1.15 s, the session is idle, and a heartbeat is sent if the previous one was at
     * or before 0.95 s.
     */
    override fun pollIncomplete(now: Long) {
        if (!running) return
        if (connection.device == null || now - lastMotionNanos > MOTION_IDLE_NANOS) {
            motionDetected = false
            if (now - lastHeartbeat >= HEARTBEAT_NANOS) { lastHeartbeat = now; heartbeat(now) }
        }
    }

    /**
     * Emits an empty "sensor" sample listing both sensors as missing, carrying the current
     * diagnostics.
     */
    private fun heartbeat(now: Long) {
        if (now < minimumNanos) return
        emit(
            mapOf(
                "type" to "sensor", "timestampMs" to timestamp(now), "measurementTimestampMs" to timestamp(now),
                "rawImuSource" to mapOf("sourceKind" to "bluetooth", "sourceId" to device.deviceId, "sessionId" to "$id:$acquisition"),
                "sensorSamples" to emptyList<Any>(), "missingSensors" to listOf("accelerometer", "gyroscope"),
                "nativeDiagnostics" to diagnostics(now),
            ), now,
        )
    }

    /**
     * Flushing behaves exactly like polling. No partial frames are forced out.
     */
    override fun flushIncomplete(now: Long) = pollIncomplete(now)

    /**
     * Both intervals are in elapsed-realtime nanoseconds: 200 ms and 100 ms.
     */
    private companion object { const val HEARTBEAT_NANOS = 200_000_000L; const val MOTION_IDLE_NANOS = 100_000_000L }
}
