/*
 * Keeps a bounded window of probe samples and periodically refits a clock model from a copy of it.
 * observe validates each probe and may clear all state, appends it, and when enough time and data
 * have built up, sends the copy to fitExecutor. train scores a linear fit and candidate periodic
 * fits on the newest samples, then refits the winner on all of them. The result is published
 * through resultExecutor only if no reset happened since the copy was taken. offsetAt,
 * offsetChange, probeDelayMs and snapshot read the model only while it is at most 15 s old.
 */
package com.elrania.raldatro.sensors

import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Learns the offset and rate of a device clock from bounded probe samples. A periodic path-delay
 * model is used only when it predicts held-out samples clearly better than the linear one.
 */
class EnclosureClockLearning(
	private val fitExecutor: Executor = Executor { it.run() },
	private val resultExecutor: Executor = Executor { it.run() },
) {
	// lo and hi bound the device offset in nanoseconds. midpoint is the offset estimate, and
	// widthMs serves as the path-delay measure; for example lo=0 and hi=4_000_000 give midpoint
	// 2_000_000 and widthMs 4.0.
	private data class Sample(
		val sent: Long,
		val received: Long,
		val device: Long,
		val lo: Double,
		val hi: Double,
	) {
		val midpoint get() = (lo + hi) / 2.0
		val widthMs get() = (hi - lo) / 1_000_000.0
	}

	// Offsets are stored relative to offsetRef (ns) at device time deviceRef, while intercept,
	// slope and bias are in milliseconds. Because slope is in ms per second, ratePpm is slope
	// times 1000: 0.01 ms/s gives 10 ppm. A null periodMs means a single bin.
	private data class Fit(
		val deviceRef: Long,
		val offsetRef: Double,
		val interceptMs: Double,
		val slopeMsPerSecond: Double,
		val anchor: Long,
		val periodMs: Double?,
		val biasMs: DoubleArray,
		val pathMs: DoubleArray,
		val counts: IntArray,
	) {
		val ratePpm get() = slopeMsPerSecond * 1_000.0
		/**
		 * Picks the bin with at least three samples and the lowest median width. It falls back to
		 * bin 0 when no bin qualifies, which is always the case for a linear fit.
		 */
		val bestBin get() = pathMs.indices.filter { counts[it] >= 3 }.minByOrNull { pathMs[it] } ?: 0
		fun bin(sent: Long) = index(sent, anchor, periodMs)
		/**
		 * Predicts a probe's midpoint including the bias of the bin its send time falls in.
		 * offset() uses the least-delayed bin's bias instead. For example, slope 0.01 ms/s at 2 s
		 * past deviceRef adds 0.02 ms, or 20_000 ns.
		 */
		fun probeOffset(sample: Sample) = offsetRef + 1_000_000.0 * (
			interceptMs +
				slopeMsPerSecond * ((sample.device - deviceRef) / 1_000_000_000.0) +
				biasMs[bin(sample.sent)]
			)
		fun offset(device: Long) = offsetRef + 1_000_000.0 * (
			interceptMs +
				biasMs[bestBin] +
				slopeMsPerSecond * ((device - deviceRef) / 1_000_000_000.0)
			)
	}

	// Residuals are in milliseconds over the held-out samples. The losses are means of residuals
	// clipped at 8 ms (offset) and 12 ms (path), so a few outliers cannot dominate the model
	// choice.
	private data class Validation(
		val fit: Fit,
		val offsetMedian: Double,
		val offsetP95: Double,
		val pathP95: Double,
		val offsetLoss: Double,
		val pathLoss: Double,
		val count: Int,
	)

	// trainedAt is the received time of the probe that triggered the fit. improvement is the
	// relative path-loss gain of the periodic model, or 0 when the model is linear.
	private data class Model(
		val fit: Fit,
		val validation: Validation,
		val trainedAt: Long,
		val improvement: Double,
	)

	// Holds at most 384 samples spanning at most 180 s of receive time, oldest first.
	private val samples = ArrayDeque<Sample>()
	// Holds the last 256 errors (ms) of the model that was active before each probe was added.
	private val predictionErrors = ArrayDeque<Double>()
	// Bumped by reset so that a fit already in flight is discarded when it returns.
	private var generation = 0L
	private var fitting = false
	private var model: Model? = null
	// The acknowledged flag shared by every sample in the window; null until the first sample is
	// accepted.
	private var mode: Boolean? = null
	private var lastFit = 0L
	private var lastFitDurationMs = 0.0
	private var guidedProbes = 0
	private var rejectedFits = 0

	// fitting is left as is, so a queued job still clears it when its result arrives.
	fun reset() {
		generation++; samples.clear(); predictionErrors.clear()
		model = null; mode = null; lastFit = 0; lastFitDurationMs = 0.0
		guidedProbes = 0; rejectedFits = 0
	}

	// A model trained later than now, or more than 15 s before it, is treated as absent.
	private fun current(now: Long): Model? =
		model?.takeIf { now >= it.trainedAt && now - it.trainedAt <= 15_000_000_000L }

	fun offsetAt(deviceNanos: Long, now: Long): Double? =
		current(now)?.fit?.offset(deviceNanos)

	// Scales elapsed device time by the rate: 1 s at 10 ppm gives 1e9 × 10 / 1e6 = 10_000 ns.
	fun offsetChange(
		fromDeviceNanos: Long,
		toDeviceNanos: Long,
		now: Long,
	): Double? = current(now)?.fit?.let { (toDeviceNanos - fromDeviceNanos) * it.ratePpm / 1_000_000.0 }

	@Suppress("KotlinConstantConditions")
	fun observe(
		sent: Long, received: Long, deviceNanos: Long,
		lo: Double, hi: Double, acknowledged: Boolean,
	) {
		// Drops probes with a round trip over 100 ms, a bound width outside 0 to 102 ms, or
		// non-finite bounds.
		if (sent < 0 || received < sent || received - sent > 100_000_000L ||
			deviceNanos < 0 || !lo.isFinite() || !hi.isFinite() || hi - lo !in 0.0..102_000_000.0
		) return
		val last = samples.lastOrNull()
		// Starts over when the acknowledged flag flips, when receive times jump by more than 15 s,
		// or when device time goes backwards.
		if (mode != null && mode != acknowledged ||
			last != null &&
			(received - last.received > 15_000_000_000L || deviceNanos < last.device)
		) reset()
		// Only accept samples that advance both timestamps.
		val latest = samples.lastOrNull()
		// After a reset the window is empty, so this only rejects probes that do not advance on
		// the current window.
		if (latest != null && (sent <= latest.sent || received <= latest.received)) return
		mode = acknowledged
		val sample = Sample(sent, received, deviceNanos, lo, hi)
		// This error is measured before the sample joins the window, so it tests a model that
		// never saw it.
		current(received)?.let { active ->
			predictionErrors.addLast(abs(sample.midpoint - active.fit.probeOffset(sample)) / 1_000_000.0)
			while (predictionErrors.size > 256) predictionErrors.removeFirst()
		}
		samples.addLast(sample)
		// The window cannot be empty here because a sample was just appended.
		while (samples.size > 384 || received - samples.first().received > 180_000_000_000L) {
			samples.removeFirst()
		}
		// A fit starts only if none is in flight, the window has at least 32 samples spanning 20
		// s, and at least 3 s have passed since the last fit started.
		if (fitting || samples.size < 32 || received - samples.first().received < 20_000_000_000L ||
			received - lastFit < 3_000_000_000L
		) return
		lastFit = received
		// The copy and the captured generation isolate the job from later mutation and resets; the
		// local shadows the field, which is why the check uses this.generation.
		val snapshot = samples.toList()
		val reference = model
		val generation = generation
		fitting = true
		try {
			fitExecutor.execute {
				val start = System.nanoTime()
				val trained = train(snapshot, received, reference)
				val duration = (System.nanoTime() - start) / 1_000_000.0
				// A null result counts as rejected and also clears the previous model.
				resultExecutor.execute {
					fitting = false
					if (this.generation == generation) {
						model = trained
						lastFitDurationMs = duration
						if (model == null) rejectedFits++
					}
				}
			}
		} catch (_: RejectedExecutionException) {
			fitting = false
			rejectedFits++
		}
	}

	// Scans whole-millisecond delays for the one whose send phase lands nearest the centre of the
	// least-delayed bin (bin 2 targets 0.3125). It adds a cost of 1 per second away from
	// preferred, so a 500 ms shift costs as much as the worst phase miss of 0.5. Ties keep the
	// smaller delay. There is no result without a periodic model or when minimum exceeds maximum.
	fun probeDelayMs(
		now: Long,
		preferred: Long,
		minimum: Long,
		maximum: Long,
	): Long? {
		val fit = current(now)?.fit ?: return null
		val period = fit.periodMs ?: return null
		val target = (fit.bestBin + 0.5) / 8.0
		var best: Long? = null
		var bestCost = Double.POSITIVE_INFINITY
		for (delay in minimum..maximum) {
			val phase = (now + delay * 1_000_000L - fit.anchor) / (period * 1_000_000.0)
			val fraction = phase - floor(phase)
			val distance = abs(fraction - target).let { min(it, 1.0 - it) }
			val cost = distance + abs(delay - preferred).toDouble() / 1_000.0
			if (cost < bestCost) { bestCost = cost; best = delay }
		}
		if (best != null) guidedProbes++
		return best
	}

	// The prequential p95 is null while no errors have been recorded.
	fun snapshot(now: Long): Map<String, Any?> {
		val active = current(now)
		val validation = active?.validation
		val last = samples.lastOrNull()
		return mapOf(
			"state" to if (active == null) "learning" else "tracking",
			"sampleCount" to samples.size,
			"windowSeconds" to (
				last?.let { (it.received - samples.first().received) / 1e9 } ?: 0.0
				),
			"ratePpm" to active?.fit?.ratePpm,
			"periodMs" to active?.fit?.periodMs,
			"phaseCoverage" to active?.fit?.counts?.count { it >= 3 },
			"phaseGuidedProbes" to guidedProbes,
			"heldOutSamples" to validation?.count,
			"heldOutOffsetResidualMedianMs" to validation?.offsetMedian,
			"heldOutOffsetResidualP95Ms" to validation?.offsetP95,
			"heldOutPathResidualP95Ms" to validation?.pathP95,
			"prequentialSamples" to predictionErrors.size,
			"prequentialOffsetResidualP95Ms" to quantile(predictionErrors.toList(), 0.95),
			"periodicDelayImprovement" to active?.improvement,
			"fitDurationMs" to lastFitDurationMs,
			"fitInFlight" to fitting,
			"rejectedFits" to rejectedFits,
		)
	}

	// The newest quarter of the samples, and at least 8 of them, is held out: 100 samples give 75
	// for training and 25 held out.
	private fun train(data: List<Sample>, now: Long, previous: Model?): Model? {
		val split = data.size - maxOf(8, data.size / 4)
		val train = data.take(split)
		val holdout = data.drop(split)
		val linearOnly = validate(train, holdout, null) ?: return null
		var selected = linearOnly
		var improvement = 0.0
		if (train.size >= 40) {
			// A periodic model is used only when it beats the linear one on held-out samples.
			// Coarse scan of periods on the recent window; keep the two with the lowest path loss.
			val current = data.filter { now - it.received <= 30_000_000_000L }
			// The coarse scan tries periods from 7.5 to 50 ms in 1.25 ms steps, on samples from
			// the last 30 s only, and is skipped below 24 samples.
			val starts = if (current.size < 24) {
				emptyList<Double>()
			} else {
				val splitAt = current.size - maxOf(8, current.size / 4)
				val shortTrain = current.take(splitAt)
				val shortHoldout = current.drop(splitAt)
				(6..40).mapNotNull { units -> validate(shortTrain, shortHoldout, units * 1.25) }
					.sortedBy { it.pathLoss }
					.take(2)
					.mapNotNull { it.fit.periodMs }
			}
			// Refine each coarse period in relative steps of 50 ppm.
			val candidates = starts
				.flatMap { p -> (-4..4).map { p * (1.0 + it * 0.00005) } }
				.toMutableList()
			// The previous model's period is retried so that a good period can persist across
			// fits.
			previous?.fit?.periodMs?.let(candidates::add)
			var best = candidates.distinct().mapNotNull { validate(train, holdout, it) }
				.minByOrNull { it.pathLoss }
			best?.fit?.periodMs?.let { center ->
				val refined = listOf(-25e-6, -12.5e-6, -6.25e-6, 6.25e-6, 12.5e-6, 25e-6)
					.mapNotNull { validate(train, holdout, center * (1.0 + it)) }
					.minByOrNull { it.pathLoss }
				// The second pass tries offsets of 6.25 to 25 ppm around the best candidate.
				if (refined != null && refined.pathLoss < best!!.pathLoss) best = refined
			}
			best?.let {
				// With a linear path loss of 2.0 and a periodic one of 1.5, relative is 0.25 and
				// the gain is 0.5 ms, which passes. The 0.05 floor stops tiny losses from
				// inflating the ratio.
				val relative = (linearOnly.pathLoss - it.pathLoss) / max(0.05, linearOnly.pathLoss)
				if (relative >= 0.15 && linearOnly.pathLoss - it.pathLoss >= 0.20 &&
					it.offsetLoss <= linearOnly.offsetLoss * 1.10 + 0.15 &&
					abs(it.fit.ratePpm) <= 100.0
				) {
					selected = it
					improvement = relative
				}
			}
		}
		// The chosen model is refitted on all data, because its validation fit saw only the
		// training part.
		if (abs(selected.fit.ratePpm) > 100.0 ||
			selected.offsetMedian > 5.0 || selected.offsetP95 > 20.0
		) return null
		val fit = fit(data, selected.fit.periodMs) ?: return null
		if (abs(fit.ratePpm) > 100.0) return null
		return Model(fit, selected, now, improvement)
	}

	private fun validate(
		train: List<Sample>,
		holdout: List<Sample>,
		period: Double?,
	): Validation? {
		val fit = fit(train, period) ?: return null
		// Fewer than 8 held-out samples give no score.
		if (holdout.size < 8) return null
		val offset = holdout.map { abs(it.midpoint - fit.probeOffset(it)) / 1_000_000.0 }
		// Compares each held-out width with the median width of its bin.
		val path = holdout.map { abs(it.widthMs - fit.pathMs[fit.bin(it.sent)]) }
		val offsetMedian = quantile(offset, 0.5)!!
		val offsetP95 = quantile(offset, 0.95)!!
		val pathP95 = quantile(path, 0.95)!!
		val offsetLoss = offset.sumOf { minOf(it, 8.0) } / offset.size
		val pathLoss = path.sumOf { minOf(it, 12.0) } / path.size
		return Validation(fit, offsetMedian, offsetP95, pathP95, offsetLoss, pathLoss, holdout.size)
	}

	// Weighted least squares with one shared slope and a separate intercept per phase bin,
	// reweighted three times. x is in seconds before the last sample's device time, and y is in ms
	// from the median midpoint.
	private fun fit(data: List<Sample>, period: Double?): Fit? {
		if (data.size < 16) return null
		val bins = if (period == null) 1 else 8
		val deviceRef = data.last().device
		val offsetRef = quantile(data.map { it.midpoint }, 0.5)!!
		val anchor = data.first().sent
		val binOf = IntArray(data.size) { index(data[it].sent, anchor, period) }
		val counts = IntArray(bins).also { c -> binOf.forEach { c[it]++ } }
		// A periodic fit needs at least 6 of the 8 bins to hold three or more samples.
		if (period != null && counts.count { it >= 3 } < 6) return null
		val x = DoubleArray(data.size) { (data[it].device - deviceRef) / 1_000_000_000.0 }
		val y = DoubleArray(data.size) { (data[it].midpoint - offsetRef) / 1_000_000.0 }
		// Width is floored at 1 ms, so 4 ms gives weight 1/16 and anything narrower than 1 ms gets
		// weight 1.
		val baseWeight = DoubleArray(data.size) {
			val width = max(1.0, data[it].widthMs)
			1.0 / (width * width)
		}
		val weight = baseWeight.copyOf()
		var slope = 0.0
		var intercept = 0.0
		var bias = DoubleArray(bins)
		repeat(3) {
			val weightSum = DoubleArray(bins)
			val xSum = DoubleArray(bins)
			val ySum = DoubleArray(bins)
			for (i in data.indices) {
				val b = binOf[i]
				weightSum[b] += weight[i]; xSum[b] += weight[i] * x[i]; ySum[b] += weight[i] * y[i]
			}
			val xMean = DoubleArray(bins) { if (weightSum[it] > 0.0) xSum[it] / weightSum[it] else 0.0 }
			val yMean = DoubleArray(bins) { if (weightSum[it] > 0.0) ySum[it] / weightSum[it] else 0.0 }
			var sxx = 0.0; var sxy = 0.0
			for (i in data.indices) {
				val dx = x[i] - xMean[binOf[i]]
				sxx += weight[i] * dx * dx
				sxy += weight[i] * dx * (y[i] - yMean[binOf[i]])
			}
			// When device times barely vary within bins the slope cannot be determined.
			if (sxx < 1e-9) return null
			slope = sxy / sxx
			// bias is each bin's weighted mean after removing the shared line, expressed relative
			// to the overall intercept.
			intercept = data.indices.sumOf { weight[it] * (y[it] - x[it] * slope) } / weight.sum()
			bias = DoubleArray(bins) {
				if (weightSum[it] > 0.0) yMean[it] - xMean[it] * slope - intercept else 0.0
			}
			for (i in data.indices) {
				val residual = abs(y[i] - intercept - x[i] * slope - bias[binOf[i]])
				// Residuals above 1.5 ms scale the weight by 1.5/residual, so a 3 ms residual
				// halves it.
				weight[i] = baseWeight[i] * min(1.0, 1.5 / max(1e-6, residual))
			}
		}
		if (!slope.isFinite() || !intercept.isFinite()) return null
		val fallback = quantile(data.map { it.widthMs }, 0.5)!!
		// An empty bin takes the overall median width.
		val path = DoubleArray(bins) { bin ->
			val values = data.indices.filter { binOf[it] == bin }.map { data[it].widthMs }
			quantile(values, 0.5) ?: fallback
		}
		return Fit(deviceRef, offsetRef, intercept, slope, anchor, period, bias, path, counts)
	}

	companion object {
		/**
		 * With a 10 ms period, 23 ms after the anchor gives phase 2.3, fraction 0.3 and bin 2. A
		 * send 3 ms before the anchor gives fraction 0.7 and bin 5. coerceIn absorbs rounding up
		 * to 8.
		 */
		private fun index(sent: Long, anchor: Long, periodMs: Double?): Int {
			if (periodMs == null) return 0
			val phase = (sent - anchor) / (periodMs * 1_000_000.0)
			return floor((phase - floor(phase)) * 8).toInt().coerceIn(0, 7)
		}

		/**
		 * Nearest-rank without interpolation: 20 values at 0.95 return index 19, and the median of
		 * 4 values returns the upper middle one.
		 */
		private fun quantile(values: List<Double>, fraction: Double): Double? {
			if (values.isEmpty()) return null
			val sorted = values.sorted()
			return sorted[min(sorted.lastIndex, (sorted.size * fraction).toInt())]
		}
	}
}
