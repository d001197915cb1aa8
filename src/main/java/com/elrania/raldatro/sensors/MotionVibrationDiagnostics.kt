/*
 * Turns motion sensor samples into a diagnostic report: delivered rate per sensor, smoothed
 * vibration levels, and an optional spectral line in rotation rate that serves as engine evidence
 * and an RPM estimate. Callers feed samples through observe and pull reports through drain, which
 * yields at most one map per second. When spectrum analysis is on, drain hands a copy of the gyro
 * buffer to the worker at most every 4 s, and the worker publishes its result tagged with the
 * generation it started under. setSpectrumEnabled bumps that generation, so the worker and drain
 * both ignore stale results.
 */
package com.elrania.raldatro.sensors

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Vibration and engine-line diagnostics for motion sensors. Unavailable
 * values remain null or `unknown`. Spectrum analysis runs on its own worker
 * and a result from an older generation is ignored.
 */
internal class MotionVibrationDiagnostics(
    private val policy: MotionCapturePolicy,
    private val worker: ExecutorService =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(
                runnable,
                "drift-vibration",
            ).apply { isDaemon = true }
        },
    private var spectrumEnabled: Boolean = false,
) {
    // Outcome of one spectrum pass; engine is "unknown", "not_detected" or "detected", and
    // frequency and lineRms stay null unless a peak survives the checks.
    private data class Spectrum(
        val engine: String = "unknown",
        val frequency: Double? = null,
        val lineRms: Double? = null,
    )

    // The generation tag lets readers reject a spectrum computed before the last enable/disable
    // change.
    private data class SpectrumResult(
        val generation: Long,
        val spectrum: Spectrum,
    )

    // Arrival timestamps per sensor name, kept to about 2 s and at most 2048 entries, used only
    // for deliveredHz.
    private val times = linkedMapOf<String, ArrayDeque<Long>>()
    // Rotation-rate samples for spectrum analysis, trimmed to about 4.2 s and 4096 entries.
    private val gyro = ArrayDeque<TimedVector>()
    private var lastReport = Long.MIN_VALUE
    private var lastSpectrum = Long.MIN_VALUE

    @Volatile
    private var spectrumGeneration = 0L

    @Volatile
    private var evidence = SpectrumResult(0L, Spectrum())

    // Held so a toggle can cancel it and so drain never queues a second pass while one is running.
    private var pendingSpectrum: Future<*>? = null
    private val vibration = linkedMapOf<String, Double>()
    private val means = linkedMapOf<String, List<Double>>()

    // A repeat call with the same value returns early and keeps the current generation and
    // buffers.
    fun setSpectrumEnabled(enabled: Boolean) {
        if (spectrumEnabled == enabled) return
        spectrumEnabled = enabled
        spectrumGeneration += 1
        // Cancelling interrupts the worker, and spectrum polls the interrupt flag; the generation
        // bump also makes any result that still arrives get ignored.
        pendingSpectrum?.cancel(true)
        pendingSpectrum = null
        gyro.clear()
        evidence = SpectrumResult(spectrumGeneration, Spectrum())
        lastSpectrum = Long.MIN_VALUE
        // Report the changed state on the next drain.
        lastReport = Long.MIN_VALUE
    }

    // Out-of-order or duplicate timestamps for a sensor are dropped before they touch any state.
    fun observe(
        name: String,
        nanos: Long,
        values: List<Double>,
    ) {
        val history = times.getOrPut(name) { ArrayDeque() }
        val last = history.lastOrNull()
        if (last != null && nanos <= last) return
        // dt is 0 for a sensor's first sample, which makes both smoothing factors below 1 so the
        // state starts at that sample.
        val dt = history.lastOrNull()?.let { (nanos - it) / 1_000_000_000.0 } ?: 0.0
        history.addLast(nanos)
        // At least two timestamps are always kept, so a rate can still be computed after a long
        // gap.
        while (history.size > 2 &&
            (nanos - history.first() > 2_000_000_000L || history.size > 2048)
        ) {
            history.removeFirst()
        }
        if (spectrumEnabled && name == "rotation_rate") {
            // A gap over 100 ms breaks the uniform sample window; drop the
            // earlier samples rather than interpolating them.
            if (dt > 0.1) gyro.clear()
            gyro.addLast(TimedVector(nanos, values.take(3)))
            while (gyro.size > 2 &&
                (nanos - gyro.first().nanos > 4_200_000_000L || gyro.size > 4096)
            ) {
                gyro.removeFirst()
            }
        }

        if (name == "acceleration" || name == "rotation_rate") {
            // Track the slowly varying mean (gravity/bias) and smooth the
            // squared residual around it as the vibration power.
            val prior = means[name] ?: values.take(3)
            // With a 0.1 s time constant and dt = 0.01 s, alpha = 1 − e^(−0.1) ≈ 0.095; gaps over
            // 100 ms reset the mean to the current reading.
            val alpha = if (dt <= 0.0 || dt > 0.1) 1.0 else 1.0 - exp(-dt / 0.1)
            val next = List(3) { i -> prior[i] + (values[i] - prior[i]) * alpha }
            means[name] = next
            val residual = (0..2).sumOf { (values[it] - next[it]).pow(2) }
            // The power smoother is ten times slower: for dt = 0.01 s, beta = 1 − e^(−0.01) ≈
            // 0.00995.
            val beta = if (dt <= 0.0 || dt > 0.1) 1.0 else 1.0 - exp(-dt)
            vibration[name] = (vibration[name] ?: residual) +
                beta * (residual - (vibration[name] ?: residual))
        }
    }

    // Returns null when called within 1 s of the last report; otherwise it builds the full report,
    // and raw is passed through unchanged.
    fun drain(
        now: Long,
        timestamp: (Long) -> Double,
        raw: Map<String, Any?>?,
    ): Map<String, Any?>? {
        if (lastReport != Long.MIN_VALUE && now - lastReport < 1_000_000_000L) {
            return null
        }
        lastReport = now
        // A new pass needs the previous Future finished or absent and at least 4 s since the last
        // launch.
        if (spectrumEnabled &&
            (
                pendingSpectrum == null || pendingSpectrum!!.isDone
            ) &&
            (
                lastSpectrum == Long.MIN_VALUE || now - lastSpectrum >= 4_000_000_000L
            )
        ) {
            val samples = gyro.toList()
            lastSpectrum = now
            val generation = spectrumGeneration
            // The prior peak from the same generation is passed along so spectrum can require two
            // consecutive passes to agree before reporting "detected".
            val previousPeak =
                evidence
                    .takeIf { it.generation == generation }
                    ?.spectrum
                    ?.frequency
            pendingSpectrum =
                worker.submit {
                    spectrum(samples, previousPeak, generation)?.let { result ->
                        evidence = SpectrumResult(generation, result)
                    }
                }
        }
        val current = evidence
        val spectrum =
            if (spectrumEnabled &&
                current.generation == spectrumGeneration &&
                (gyro.lastOrNull()?.let { now - it.nanos <= 500_000_000L } == true)
            ) {
                current.spectrum
            } else {
                Spectrum()
            }
        val rates =
            times.map { (name, history) ->
                mapOf(
                    "sensor" to name,
                    "requestedPeriodUs" to if (policy.filtered) 0 else 20000,
                    "deliveredHz" to
                        if (history.size >= 2 && now - history.last() <= 500_000_000L) {
                            (history.size - 1) * 1_000_000_000.0 / (history.last() - history.first())
                        } else {
                            null
                        },
                )
            }
        val estimatedRpm =
            if (spectrum.engine == "detected" &&
                policy.engineCylinders > 0 &&
                spectrum.frequency != null
            ) {
                // For example, with 4 cylinders a 30 Hz line gives 30 × 120 / 4 = 900 rpm.
                spectrum.frequency * ((120.0 / policy.engineCylinders))
            } else {
                null
            }
        // True when either smoothed vibration power is above its fixed threshold; a sensor with no
        // data counts as 0.
        val holderHint =
            (vibration["acceleration"] ?: 0.0) > (0.25) ||
                (vibration["rotation_rate"] ?: 0.0) > (0.017453292519943295.pow(2))
        return mapOf(
            "version" to "motion-pipeline-v1",
            "timestampMs" to timestamp(now),
            "mode" to if (policy.filtered) "filtered" else "legacy",
            "cutoffHz" to if (policy.filtered) 15 else null,
            "filterDelayMs" to if (policy.filtered) 30 else 0,
            "outputRateHz" to 50,
            "rates" to rates,
            "accelerationVibrationRmsMps2" to
                vibration["acceleration"]?.let {
                    sqrt(
                        it,
                    )
                },
            "gyroVibrationRmsDps" to
                vibration["rotation_rate"]?.let {
                    sqrt(
                        it,
                    ) * 180 / PI
                },
            "engineState" to spectrum.engine,
            "engineLineHz" to spectrum.frequency,
            "engineLineRmsDps" to spectrum.lineRms,
            "estimatedRpm" to estimatedRpm,
            "rpmCylinders" to policy.engineCylinders,
            "holderHint" to holderHint,
            "rawRecording" to raw,
        )
    }

    // Forces the next drain to emit a report without waiting out the 1 s gap.
    fun resetReport() {
        lastReport = Long.MIN_VALUE
    }

    // Disabling first bumps the generation and cancels the pending pass, then shutdownNow
    // interrupts the worker.
    fun close() {
        setSpectrumEnabled(false)
        worker.shutdownNow()
    }

    // Returns null when the pass has been superseded, so the caller leaves evidence untouched; a
    // Spectrum() result means there was too little or too uneven data.
    private fun spectrum(
        samples: List<TimedVector>,
        previousPeak: Double?,
        generation: Long,
    ): Spectrum? {
        if (Thread.currentThread().isInterrupted ||
            generation != spectrumGeneration
        ) {
            return null
        }
        // Needs at least 160 samples covering 3.8 s or more, which makes 0.25 Hz bins meaningful.
        if (samples.size < 160 || samples.last().nanos - samples.first().nanos < 3_800_000_000L) {
            return Spectrum()
        }
        val duration = (samples.last().nanos - samples.first().nanos) / 1_000_000_000.0
        val averageRate = (samples.size - 1) / duration
        // Any gap over 50 ms or an average below 80 Hz rejects the window, since the DFT below
        // treats sample times as evenly covering the span.
        if (averageRate < 80.0 || samples.zipWithNext().any { (a, b) -> b.nanos - a.nanos > 50_000_000L }) {
            return Spectrum()
        }
        // Subtracting the per-axis mean removes bias before the transform.
        val mean = List(3) { axis -> samples.sumOf { it.values[axis] } / samples.size }
        val start = samples.first().nanos
        // Direct DFT bounded to 12–95 Hz, with a Hann window and a 0.25 Hz
        // grid. Runs on the worker thread.
        val candidates =
            (48..minOf(380, floor(averageRate * 0.49 * 4).toInt())).map { bin ->
                if (Thread.currentThread().isInterrupted || generation != spectrumGeneration) {
                    return null
                }
                val freq = bin / 4.0
                val real = DoubleArray(3)
                val imag = DoubleArray(3)
                var windowSum = 0.0
                for (sample in samples) {
                    val t = (sample.nanos - start) / 1_000_000_000.0
                    val window = 0.5 - 0.5 * cos(2.0 * PI * t / duration)
                    val re = cos(2.0 * PI * freq * t) * window
                    val im = sin(2.0 * PI * freq * t) * window
                    windowSum += window
                    for (axis in 0..2) {
                        real[axis] += (sample.values[axis] - mean[axis]) * re
                        imag[axis] += (sample.values[axis] - mean[axis]) * im
                    }
                }
                // Power is summed over the three axes and normalised by the squared window sum, so
                // a sine of amplitude A on one axis gives about A²/2.
                freq to (0..2).sumOf { (real[it].pow(2) + imag[it].pow(2)) * 2.0 / windowSum.pow(2) }
            }
        val (peak, peakPower) = candidates.maxByOrNull { it.second } ?: return Spectrum()
        // Noise floor is the median power of the bins 1–2 Hz from the peak on either side, up to
        // ten bins.
        val local =
            candidates
                .filter { abs(it.first - peak) in 1.0..2.0 }
                .map { it.second }
                .sorted()
        val noise = if (local.isEmpty()) 0.0 else local[local.size / 2]
        val peakRms = sqrt(peakPower) * 180 / PI
        // A line counts only if it reaches 0.2 in RMS degree units and is more than 15 times the
        // local noise, or 15e-12 when noise is lower.
        if (peakRms < 0.2 || peakPower <= maxOf(1e-12, noise) * 15) {
            return Spectrum("not_detected")
        }
        // A peak within 1.5 Hz of the previous pass's peak is "detected"; a first or shifted peak
        // is "unknown" but still reports its frequency and RMS.
        return Spectrum(
            engine =
                if (previousPeak != null &&
                    abs(previousPeak - peak) <= 1.5
                ) {
                    "detected"
                } else {
                    "unknown"
                },
            frequency = peak,
            lineRms = peakRms,
        )
    }
}
