/*
 * Aligns timestamped accelerometer and gyroscope samples, plus optional gravity and attitude
 * references, onto a fixed 20 ms frame grid. add keeps bounded per-sensor histories and, on each
 * gyroscope sample, queues frame ticks up to that sample's time; addReference fills the reference
 * histories only when enabled. drain walks the queued ticks in order, interpolating each history
 * at the tick time, and emits rows. It stops while a needed later sample has not arrived and
 * discards ticks that expired or cannot be bracketed. The counters and waitingFor report drops and
 * what drain is blocked on, and clear empties the buffers but leaves the counters.
 */
package com.elrania.raldatro.sensors

import kotlin.math.abs
import kotlin.math.sqrt

internal class RawImuSynchronizer(
    private val withPlatformReference: Boolean = false
) {
    /**
     * drain reads only the ACCELERATION and ROTATION_RATE histories.
     */
    private val histories = ImuVector.entries.associateWith { mutableListOf<Sample>() }
    private val referenceGravity = mutableListOf<Sample>()
    private val referenceAttitude = mutableListOf<Sample>()
    private val ticks = ArrayDeque<Tick>()
    /**
     * Next grid time to queue; null before the first gyroscope sample and after clear.
     */
    private var nextFrameNanos: Long? = null

    var droppedCount: Long = 0L
        private set
    var expiredFrames: Long = 0L
        private set
    var missingLowerBrackets: Long = 0L
        private set
    var oversizedBrackets: Long = 0L
        private set
    var waitingFor = emptyList<String>()
        private set
    val pendingFrames: Int
        get() = ticks.size

    fun addReference(gravity: Boolean, nanos: Long, received: Long, values: List<Double>) {
        if (!withPlatformReference) return
        val history = if (gravity) referenceGravity else referenceAttitude
        // Rejects samples stamped after arrival, older than 500 ms on arrival, of the wrong size
        // (3 for gravity, 4 for attitude) or non-finite; unlike add, these rejects are not counted
        // in droppedCount.
        if (nanos > received || received - nanos > MAX_AGE_NANOS || values.size != (if (gravity) 3 else 4) || values.any { !it.isFinite() }) return
        // Attitude quaternions must be close to unit length.
        if (!gravity && abs(values.sumOf { it * it } - 1.0) > 0.002) return
        if (history.lastOrNull()?.let { nanos <= it.nanos } == true) return
        history += Sample(nanos, values.toList())
        // Keeps at most 128 samples and drops the oldest while the second-oldest is over 600 ms
        // older than the new one, so one older sample stays available as a lower bracket.
        while (history.size > 128 || history.size > 2 && nanos - history[1].nanos > 600_000_000L) history.removeAt(0)
    }

    fun add(kind: ImuVector, nanos: Long, received: Long, values: List<Double>) {
        val history = histories.getValue(kind)
        val last = history.lastOrNull()?.nanos
        // Timestamps must strictly increase per sensor, so duplicates and out-of-order samples are
        // counted as dropped.
        if (nanos > received || received - nanos > MAX_AGE_NANOS || values.size != 3 || values.any { !it.isFinite() } || last != null && nanos <= last) {
            droppedCount += 1
            return
        }
        history += Sample(nanos, values.toList())
        while (history.size > 128 || history.size > 2 && nanos - history[1].nanos > 600_000_000L) history.removeAt(0)
        if (kind != ImuVector.ROTATION_RATE) return
        // On the first sample or after a gap over 100 ms, the grid restarts at this sample's time
        // instead of backfilling ticks across the gap.
        if (last == null || nanos - last > MAX_BRACKET_NANOS) nextFrameNanos = nanos
        var tick = nextFrameNanos ?: nanos
        // With nextFrameNanos at 1000 ms and a sample at 1045 ms, ticks 1000, 1020 and 1040 are
        // queued and the next grid time becomes 1060; the queue keeps the newest 32.
        while (tick <= nanos) {
            ticks += Tick(tick, received)
            if (ticks.size > 32) {
                ticks.removeFirst()
                droppedCount += 1
            }
            tick += FRAME_INTERVAL_NANOS
        }
        nextFrameNanos = tick
    }

    fun drain(received: Long): List<SynchronizedRawImu> {
        val rows = mutableListOf<SynchronizedRawImu>()
        waitingFor = emptyList()
        while (ticks.isNotEmpty()) {
            val tick = ticks.first()
            // A tick expires once it has waited over 100 ms since it was queued, or its frame time
            // is over 500 ms behind now.
            if (received - tick.received > MAX_WAIT_NANOS || received - tick.nanos > MAX_AGE_NANOS) {
                ticks.removeFirst()
                droppedCount += 1
                expiredFrames += 1
                continue
            }

            val acceleration = interpolate(histories.getValue(ImuVector.ACCELERATION), tick.nanos)
            val rotation = interpolate(histories.getValue(ImuVector.ROTATION_RATE), tick.nanos)
            val primary = listOf(acceleration, rotation)
            // No values without waiting means no earlier sample or a gap over 100 ms, which later
            // samples cannot repair.
            if (primary.any { it.values == null && !it.waiting }) {
                ticks.removeFirst()
                droppedCount += 1
                continue
            }
            // An upper sample is still missing, so this tick and all later ones stay queued for
            // the next drain.
            if (primary.any { it.waiting }) {
                waitingFor = primary.mapIndexedNotNull { index, bracket ->
                    if (bracket.waiting) ImuVector.entries[index].name.lowercase() else null
                }
                break
            }

            val gravity = if (withPlatformReference) {
                interpolate(referenceGravity, tick.nanos, countMissing = false)
            } else {
                Bracket()
            }
            val attitude = if (withPlatformReference) {
                interpolate(referenceAttitude, tick.nanos, countMissing = false, quaternion = true)
            } else {
                Bracket()
            }
            // References may hold a frame back for at most 40 ms after it was queued; after that
            // the row is emitted without them.
            if (withPlatformReference && (gravity.waiting || attitude.waiting) && received - tick.received < OPTIONAL_WAIT_NANOS) {
                break
            }
            ticks.removeFirst()
            rows += SynchronizedRawImu(
                tick.nanos,
                acceleration.values!!,
                rotation.values!!,
                rotation.before,
                rotation.after
            )
            // Reference values are attached only when both gravity and attitude could be
            // interpolated.
            if (gravity.values != null && attitude.values != null) {
                rows[rows.lastIndex] = rows.last().copy(
                    tick.nanos,
                    acceleration.values,
                    rotation.values,
                    rotation.before,
                    rotation.after,
                    gravity.values,
                    attitude.values
                )
            }
        }
        return rows
    }

    fun clear() {
        histories.values.forEach { it.clear() }
        referenceGravity.clear()
        referenceAttitude.clear()
        ticks.clear()
        nextFrameNanos = null
        waitingFor = emptyList()
    }

    private data class Sample(val nanos: Long, val values: List<Double>)

    private data class Tick(val nanos: Long, val received: Long)

    private data class Bracket(
        val values: List<Double>? = null,
        val waiting: Boolean = false,
        val before: Long = 0L,
        val after: Long = 0L
    )

    /**
     * Finds the first sample at or after the target. With a lower sample at 0 ms holding 1.0 and
     * an upper one at 40 ms holding 3.0, a target of 10 ms gives fraction 0.25 and the value 1.5.
     */
    private fun interpolate(
        history: List<Sample>,
        targetNanos: Long,
        countMissing: Boolean = true,
        quaternion: Boolean = false
    ): Bracket {
        if (history.isEmpty()) return Bracket(waiting = true)
        val upperIndex = history.indexOfFirst { it.nanos >= targetNanos }
        /**
         * Every sample is older than the target, so the caller waits for newer data.
         */
        if (upperIndex < 0) return Bracket(waiting = true)
        val upper = history[upperIndex]
        if (upper.nanos == targetNanos) {
            return Bracket(upper.values, before = targetNanos, after = targetNanos)
        }
        if (upperIndex == 0) {
            if (countMissing) missingLowerBrackets += 1
            return Bracket()
        }

        val lower = history[upperIndex - 1]
        if (upper.nanos - lower.nanos > MAX_BRACKET_NANOS) {
            if (countMissing) oversizedBrackets += 1
            return Bracket()
        }
        val fraction = (targetNanos - lower.nanos).toDouble() / (upper.nanos - lower.nanos).toDouble()
        // Flip the upper quaternion when needed so interpolation takes the shorter path.
        val sign = if (quaternion && lower.values.indices.sumOf { lower.values[it] * upper.values[it] } < 0) -1.0 else 1.0
        val interpolated = lower.values.indices.map { index ->
            lower.values[index] + (sign * upper.values[index] - lower.values[index]) * fraction
        }
        /**
         * Quaternions are renormalized to unit length after linear blending, while vectors are
         * divided by 1 and stay unchanged.
         */
        val norm = if (quaternion) sqrt(interpolated.sumOf { it * it }) else 1.0
        if (norm < 1e-12) return Bracket()
        return Bracket(interpolated.map { it / norm }, before = lower.nanos, after = upper.nanos)
    }

    companion object {
        const val FRAME_INTERVAL_NANOS = 20_000_000L
        private const val MAX_AGE_NANOS = 500_000_000L
        private const val MAX_WAIT_NANOS = 100_000_000L
        private const val OPTIONAL_WAIT_NANOS = 40_000_000L
        private const val MAX_BRACKET_NANOS = 100_000_000L
    }
}
