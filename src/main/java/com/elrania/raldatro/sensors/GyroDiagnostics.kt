/*
 * Buffers calibrated and uncalibrated gyroscope readings and packages them, with drop counts,
 * sensor metadata and uncalibrated availability, into a diagnostics map. Callers describe the
 * sensors and configure the uncalibrated path, then feed readings through the record methods and
 * accuracy updates through accuracyChanged. attachTo or drain hands off the buffered data and
 * resets the buffers. resetCapture starts a capture window that ignores readings measured before a
 * given time, while clear wipes buffered state and lifts that window.
 */
package com.elrania.raldatro.sensors

import kotlin.math.abs

/**
 * epochMs and originNanos pair one wall-clock time with one monotonic nanosecond reading; every
 * sample timestamp is converted relative to them, and readings measured before originNanos are
 * rejected.
 */
internal class GyroDiagnostics(
    private val epochMs: Double,
    private val originNanos: Long,
    private var rawSamples: Boolean = true
) {
    private data class Sample(
        val timestampMs: Double,
        val measurementTimestampMs: Double,
        val values: List<Double>,
        val accuracy: Int,
        val bias: List<Double>? = null
    ) {
        /**
         * The bias key is added only when bias is present, so calibrated snapshots never carry it.
         */
        fun snapshot(): Map<String, Any> = buildMap {
            put("timestampMs", timestampMs)
            put("measurementTimestampMs", measurementTimestampMs)
            put("values", this@Sample.values.toList())
            put("accuracy", accuracy)
            bias?.let { put("bias", it.toList()) }
        }
    }

    /**
     * Each buffer holds at most this many samples between drains.
     */
    companion object { const val MAX_SAMPLES = 128 }

    private var calibratedSensor: GyroSensorDescription? = null
    private var uncalibratedSensor: GyroSensorDescription? = null
    private var uncalibratedStatus = "unsupported"
    /**
     * True when sensor descriptions should go into the next drain; any sensor change or capture
     * reset sets it, and each drain clears it.
     */
    private var metadataPending = true
    private val calibrated = ArrayDeque<Sample>()
    private val uncalibrated = ArrayDeque<Sample>()
    private var droppedCalibrated = 0
    private var droppedUncalibrated = 0
    /**
     * Set by accuracyChanged and used once, in place of the reading's own accuracy, for the next
     * stored sample of that kind.
     */
    private var calibratedAccuracy: Int? = null
    private var uncalibratedAccuracy: Int? = null
    private var captureMinimumNanos: Long? = null
    /**
     * The uncalibratedStatus last attached, which attachTo compares against to notice a status
     * change.
     */
    private var emittedStatus: String? = null

    /**
     * Switching mode discards buffered samples and pending accuracies but keeps drop counts and
     * metadata; setting the current mode again does nothing.
     */
    fun setRawSamples(enabled: Boolean) {
        if (rawSamples == enabled) return
        rawSamples = enabled
        calibrated.clear()
        uncalibrated.clear()
        calibratedAccuracy = null
        uncalibratedAccuracy = null
    }

    fun describeCalibrated(sensor: GyroSensorDescription?) {
        calibratedSensor = sensor?.sanitized()
        metadataPending = true
    }

    fun configureUncalibrated(supported: Boolean, sensor: GyroSensorDescription?, enabled: Boolean = true, register: () -> Boolean) {
        uncalibratedSensor = sensor?.sanitized()
        metadataPending = true
        // register runs only when the path is supported and enabled; a false result or an
        // exception gives unavailable, and a disabled path is unavailable without registering.
        uncalibratedStatus = if (!supported) "unsupported" else if (enabled) try { if (register()) "available" else "unavailable" } catch (e: Exception) { "unavailable" } else "unavailable"
    }

    fun markUncalibratedUnavailable() { uncalibratedStatus = "unavailable" }

    fun accuracyChanged(isUncalibrated: Boolean, accuracy: Int) {
        val normalized = validAccuracy(accuracy)
        if (isUncalibrated) uncalibratedAccuracy = normalized else calibratedAccuracy = normalized
    }

    fun recordCalibrated(measuredNanos: Long, receivedNanos: Long, values: List<Double>, accuracy: Int) {
        // Readings measured before the capture window are ignored without counting as dropped.
        captureMinimumNanos?.let { if (measuredNanos < it) return }
        if (!valid(measuredNanos, receivedNanos, values)) { droppedCalibrated++; return }
        // With raw samples off, valid readings are not stored but still consume the pending
        // accuracy.
        if (!rawSamples) { calibratedAccuracy = null; return }
        // A full buffer evicts its oldest sample and counts it as dropped, so the 129th reading
        // replaces the first.
        if (calibrated.size == MAX_SAMPLES) { calibrated.removeFirst(); droppedCalibrated++ }
        calibrated.addLast(Sample(timestamp(receivedNanos), timestamp(measuredNanos), values.toList(), calibratedAccuracy ?: validAccuracy(accuracy)))
        calibratedAccuracy = null
    }

    fun recordUncalibrated(measuredNanos: Long, receivedNanos: Long, values: List<Double>, bias: List<Double>, accuracy: Int) {
        captureMinimumNanos?.let { if (measuredNanos < it) return }
        // Any invalid reading or bias vector marks the uncalibrated path unavailable, and the next
        // valid one marks it available again.
        if (!valid(measuredNanos, receivedNanos, values) || !vector(bias)) { droppedUncalibrated++; markUncalibratedUnavailable(); return }
        uncalibratedStatus = "available"
        if (!rawSamples) { uncalibratedAccuracy = null; return }
        if (uncalibrated.size == MAX_SAMPLES) { uncalibrated.removeFirst(); droppedUncalibrated++ }
        uncalibrated.addLast(Sample(timestamp(receivedNanos), timestamp(measuredNanos), values.toList(), uncalibratedAccuracy ?: validAccuracy(accuracy), bias.toList()))
        uncalibratedAccuracy = null
    }

    /**
     * Returns everything buffered, then resets buffers, drop counts and the metadata flag, so each
     * sample is reported once.
     */
    fun drain(): Map<String, Any> {
        val result = buildMap<String, Any> {
            put("uncalibratedStatus", uncalibratedStatus)
            put("calibratedSamples", calibrated.map { it.snapshot() })
            put("uncalibratedSamples", uncalibrated.map { it.snapshot() })
            put("droppedCalibratedSamples", droppedCalibrated)
            put("droppedUncalibratedSamples", droppedUncalibrated)
            if (metadataPending) {
                calibratedSensor?.let { put("calibratedSensor", it.snapshot()) }
                uncalibratedSensor?.let { put("uncalibratedSensor", it.snapshot()) }
            }
        }
        calibrated.clear(); uncalibrated.clear(); droppedCalibrated = 0; droppedUncalibrated = 0; metadataPending = false
        return result
    }

    fun attachTo(observation: Map<String, Any?>, measuredNanos: Long): Map<String, Any?> {
        captureMinimumNanos?.let { if (measuredNanos < it) return observation }
        // With raw samples on, every observation in the window gets diagnostics; otherwise it gets
        // them only when metadata, drops or a status change are pending.
        if (!rawSamples && !metadataPending && droppedCalibrated == 0 && droppedUncalibrated == 0 &&
            uncalibratedStatus == emittedStatus) return observation
        emittedStatus = uncalibratedStatus
        return observation + ("nativeDiagnostics" to mapOf(
            "version" to "android-capture-v1",
            "gyro" to drain()
        ))
    }

    /**
     * Unlike resetCapture, this leaves metadataPending, the sensors and the status untouched and
     * removes the capture lower bound.
     */
    fun clear() {
        calibrated.clear(); uncalibrated.clear(); calibratedAccuracy = null; uncalibratedAccuracy = null
        droppedCalibrated = 0; droppedUncalibrated = 0; captureMinimumNanos = null; emittedStatus = null
    }

    fun resetCapture(minimumNanos: Long) {
        calibrated.clear(); uncalibrated.clear(); droppedCalibrated = 0; droppedUncalibrated = 0
        metadataPending = true; emittedStatus = null
        // The window never starts before originNanos.
        captureMinimumNanos = maxOf(originNanos, minimumNanos)
    }

    /**
     * Example: with epochMs 1000.0 and originNanos 1_000_000_000, a reading at 1_002_500_000 ns
     * becomes 1002.5 ms.
     */
    private fun timestamp(nanos: Long): Double = epochMs + (nanos - originNanos) / 1_000_000.0
    /**
     * Values outside -1..3, such as 5, become -1.
     */
    private fun validAccuracy(value: Int): Int = if (value in -1..3) value else -1
    /**
     * The magnitude check fails for NaN and infinities, so only three finite components pass.
     */
    private fun vector(values: List<Double>): Boolean = values.size == 3 && values.all { abs(it) <= Double.MAX_VALUE }
    /**
     * Requires the order originNanos <= measured <= received.
     */
    private fun valid(measuredNanos: Long, receivedNanos: Long, values: List<Double>): Boolean =
        measuredNanos >= originNanos && receivedNanos >= measuredNanos && vector(values)
}
