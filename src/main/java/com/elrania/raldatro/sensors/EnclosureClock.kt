/*
 * Tracks the offset from a device's wrapping 32-bit microsecond tick to host nanoseconds as an
 * interval [lower, upper], which sync exchanges and mapped events narrow and elapsed time widens
 * at a fixed drift fraction. synchronize and synchronizeAcknowledged turn one exchange into offset
 * bounds, and bound intersects them with the drifted previous interval. map converts event ticks
 * to host time using the midpoint plus a learned correction. unwrap depends on referenceUs, which
 * accepted exchanges and mappings advance. An exchange that contradicts the current interval
 * resets all state.
 */
package com.elrania.raldatro.sensors

internal class EnclosureClock(
    private val learning: EnclosureClockLearning = EnclosureClockLearning()
) {
    /**
     * Subtracted from each lower bound because the device's receive tick may read up to this many
     * nanoseconds early.
     */
    private var timestampResolutionNs = 0.0
    private var referenceUs: Long? = null
    /**
     * Offset bounds in nanoseconds, defined as host time minus device time; infinite until the
     * first accepted exchange.
     */
    private var lower = Double.NEGATIVE_INFINITY
    private var upper = Double.POSITIVE_INFINITY
    /**
     * syncedAt moves only on accepted exchanges and sets the 30 s age limit; boundedAt also moves
     * on each map call and is the start point for drift widening.
     */
    private var syncedAt = 0L
    private var boundedAt = 0L
    private var selectedOffset: Double? = null
    private var mappingMarginNs = 0.0
    private var lastMappedTick: Long? = null
    private var lastMappedNanos: Long? = null
    /**
     * Device time in nanoseconds of the last accepted exchange, used as the anchor for learned
     * offset corrections.
     */
    private var synchronizedDeviceNanos = 0L
    private var learnedFrames = 0L
    private var predictionClamps = 0L

    fun configureResolutionUs(resolution: Double) {
        // Accepts 0 to 1000 µs, and resetting first means no bounds that used the old resolution
        // survive.
        require(resolution.isFinite() && resolution in 0.0..1_000.0)
        reset()
        timestampResolutionNs = resolution * 1_000.0
    }

    fun reset() {
        referenceUs = null
        lower = Double.NEGATIVE_INFINITY
        upper = Double.POSITIVE_INFINITY
        syncedAt = 0L
        boundedAt = 0L
        selectedOffset = null
        mappingMarginNs = 0.0
        lastMappedTick = null
        lastMappedNanos = null
        synchronizedDeviceNanos = 0L
        learnedFrames = 0L
        predictionClamps = 0L
        learning.reset()
    }

    /**
     * Puts the tick in the 2^32 cycle of the reference, then shifts one cycle to whichever value
     * lies within half a cycle; with reference 0x1_FFFF_FFF0 and tick 0x10, the first guess
     * 0x1_0000_0010 is too far back, so the result is 0x2_0000_0010.
     */
    fun unwrap(tickUs: Long): Long {
        val reference = referenceUs ?: return tickUs
        var value = (reference and -0x1_0000_0000L) + tickUs
        if (value - reference > 0x8000_0000L) {
            value -= 0x1_0000_0000L
        }
        if (reference - value > 0x8000_0000L) {
            value += 0x1_0000_0000L
        }
        return value
    }

    fun synchronize(sent: Long, received: Long, rxUs: Long, txUs: Long): ClockSyncResult {
        if (received < sent) return ClockSyncResult.Ignored(ClockSyncIgnoredReason.HOST_TIMESTAMP_ORDER)
        if (received < boundedAt) return ClockSyncResult.Ignored(ClockSyncIgnoredReason.OBSOLETE_EXCHANGE)
        // Round trips over 100 ms are rejected because the bound width and drift margin both grow
        // with the round trip.
        if (received - sent > MAXIMUM_SYNC_ROUND_TRIP_NS) {
            return ClockSyncResult.Ignored(ClockSyncIgnoredReason.ROUND_TRIP_LIMIT)
        }
        val rx = unwrap(rxUs)
        var tx = unwrap(txUs)
        // A transmit tick more than half a cycle below the receive tick has wrapped past the
        // counter's end, so it moves into the next cycle.
        if (tx < rx && rx - tx > 0x8000_0000L) tx += 0x1_0000_0000L
        if (tx < rx) return ClockSyncResult.Ignored(ClockSyncIgnoredReason.DEVICE_TICK_ORDER)
        // Device time between receive and transmit, less the tick resolution, cannot exceed the
        // host round trip.
        if ((tx - rx) * 1_000 - timestampResolutionNs > received - sent) {
            return ClockSyncResult.Ignored(ClockSyncIgnoredReason.DEVICE_PROCESSING)
        }
        val roundTrip = received - sent
        val margin = roundTrip * RESYNCHRONIZATION_DRIFT_FRACTION
        // The device received after the host sent, so offset >= sent - rx; it replied before the
        // host received, so offset <= received - tx. Both widen by 0.01% of the round trip.
        val lower = sent - rx * 1_000.0 - timestampResolutionNs - margin
        val upper = received - tx * 1_000.0 + margin
        if (!bound(lower, upper, tx, received)) return ClockSyncResult.Invalidated
        // (rx + tx) * 500 is the device midpoint in nanoseconds.
        learning.observe(sent, received, (rx + tx) * 500, lower, upper, false)
        return ClockSyncResult.Accepted
    }

    fun synchronizeAcknowledged(
        sent: Long,
        acknowledged: Long,
        notified: Long,
        rxUs: Long,
        ackUs: Long,
        txUs: Long,
    ): ClockSyncResult {
        // In acknowledged mode the exchange finishes at the later of the two host arrivals, and
        // both arrivals must follow the send.
        val received = maxOf(acknowledged, notified)
        if (minOf(acknowledged, notified) < sent) {
            return ClockSyncResult.Ignored(ClockSyncIgnoredReason.HOST_TIMESTAMP_ORDER)
        }
        if (received < boundedAt) return ClockSyncResult.Ignored(ClockSyncIgnoredReason.OBSOLETE_EXCHANGE)
        if (received - sent > MAXIMUM_SYNC_ROUND_TRIP_NS) {
            return ClockSyncResult.Ignored(ClockSyncIgnoredReason.ROUND_TRIP_LIMIT)
        }
        val rx = unwrap(rxUs)
        // Each tick is unwrapped after the one before it, so the acknowledge and transmit ticks
        // never land a cycle behind.
        val ack = unwrapAfter(ackUs, rx)
        val tx = unwrapAfter(txUs, ack)
        if (ack < rx || tx < ack) return ClockSyncResult.Ignored(ClockSyncIgnoredReason.DEVICE_TICK_ORDER)
        // Each device interval must fit inside the matching host interval.
        if ((ack - rx) * 1_000 - timestampResolutionNs > acknowledged - sent ||
            (tx - rx) * 1_000 - timestampResolutionNs > notified - sent
        ) {
            return ClockSyncResult.Ignored(ClockSyncIgnoredReason.DEVICE_PROCESSING)
        }
        val margin = (received - sent) * RESYNCHRONIZATION_DRIFT_FRACTION
        val lower = sent - rx * 1_000.0 - timestampResolutionNs - margin
        // Takes whichever of the two causal upper bounds is tighter.
        val upper = minOf(acknowledged - ack * 1_000.0, notified - tx * 1_000.0) + margin
        if (!bound(lower, upper, tx, received)) return ClockSyncResult.Invalidated
        learning.observe(sent, received, (rx + tx) * 500, lower, upper, true)
        return ClockSyncResult.Accepted
    }

    private fun unwrapAfter(tick: Long, previous: Long): Long {
        var value = (previous and -0x1_0000_0000L) + tick
        // Moves forward one cycle only when the naive value is more than half a cycle behind
        // previous.
        if (value < previous && previous - value > 0x8000_0000L) value += 0x1_0000_0000L
        return value
    }

    private fun bound(lower: Double, upper: Double, reference: Long, received: Long): Boolean {
        // The previous interval widens by 0.01% of the time since it was last bounded; after 1 s
        // that is 100,000 ns on each side.
        val drift = if (boundedAt == 0L) 0.0 else (received - boundedAt).coerceAtLeast(0L) * RESYNCHRONIZATION_DRIFT_FRACTION
        val nextLower = maxOf(this.lower - drift, lower)
        val nextUpper = minOf(this.upper + drift, upper)
        // An empty intersection means the new exchange contradicts the tracked offset, so
        // everything is dropped.
        if (nextLower > nextUpper) {
            reset()
            return false
        }
        this.lower = nextLower
        this.upper = nextUpper
        referenceUs = reference
        syncedAt = received
        boundedAt = received
        synchronizedDeviceNanos = reference * 1_000L
        // Clears the previous learned selection and mapping margin, so uncertaintyMs falls back to
        // the midpoint until the next map call.
        selectedOffset = null
        mappingMarginNs = 0.0
        return true
    }

    private fun current(now: Long): Boolean =
        syncedAt != 0L && now >= boundedAt && now - syncedAt <= MAXIMUM_SYNC_AGE_NS

    fun causalUncertaintyMs(now: Long): Double? {
        if (!current(now)) return null
        return ((upper - lower) / 2.0 + (now - boundedAt) * RESYNCHRONIZATION_DRIFT_FRACTION) / 1_000_000.0
    }

    fun uncertaintyMs(now: Long): Double? {
        if (!current(now)) return null
        val center = selectedOffset ?: ((lower + upper) / 2.0)
        // Measures from the selected offset to the farther bound, so a prediction that is off
        // center reports more than the half-width.
        val distance = maxOf(center - lower, upper - center) + mappingMarginNs
        val drift = (now - boundedAt) * RESYNCHRONIZATION_DRIFT_FRACTION
        return (distance + drift) / 1_000_000.0
    }

    fun learningSnapshot(now: Long): Map<String, Any?> = learning.snapshot(now) + mapOf(
        "causalUncertaintyMs" to causalUncertaintyMs(now),
        "conservativeUncertaintyMs" to uncertaintyMs(now),
        "appliedFrames" to learnedFrames,
        "predictionClamps" to predictionClamps,
    )

    fun guideProbeDelayMs(
        now: Long,
        preferred: Long,
        minimum: Long,
        maximum: Long,
    ): Long? = learning.probeDelayMs(now, preferred, minimum, maximum)

    fun nextSyncDelayMs(
        now: Long,
        targetUncertaintyMs: Double = 8.0,
    ): Long {
        val uncertainty = uncertaintyMs(now) ?: return 137L
        // Remaining uncertainty budget divided by the drift rate gives the wait before the target
        // is reached; with 8 ms target and 7 ms now, 1 / 0.0001 = 10,000 ms. A spent budget or no
        // sync gives 137.
        return ((targetUncertaintyMs - uncertainty) / RESYNCHRONIZATION_DRIFT_FRACTION)
            .toLong()
            .coerceIn(137L, 10_000L)
    }

    fun map(tickUs: Long, received: Long): Long? {
        if (!current(received)) return null
        val tick = unwrap(tickUs)
        val drift = (received - boundedAt).coerceAtLeast(0L) * RESYNCHRONIZATION_DRIFT_FRACTION
        val nextLower = lower - drift
        // An event received at host time "received" cannot have happened later, so offset <=
        // received - tick; lower only drifts.
        val nextUpper = minOf(upper + drift, received.toDouble() - tick * 1_000.0)
        if (nextUpper < nextLower) return null
        // The bounds are narrowed here, before the rejections below, so an event that returns null
        // still tightens them.
        lower = nextLower
        upper = nextUpper
        boundedAt = received
        // Largest possible latency times f / (1 - f); with 100 ms of possible latency this is
        // about 10,001 ns.
        mappingMarginNs = maxOf(0.0, received.toDouble() - (tick * 1_000.0 + lower)) /
            (1.0 - RESYNCHRONIZATION_DRIFT_FRACTION) * RESYNCHRONIZATION_DRIFT_FRACTION
        val expandedLower = lower - mappingMarginNs
        val expandedUpper = upper + mappingMarginNs
        val base = (lower + upper) / 2.0
        val correction = learning.offsetChange(synchronizedDeviceNanos, tick * 1_000L, received)
        var selected = base + (correction ?: 0.0)
        if (correction != null) {
            learnedFrames++
            val bounded = selected.coerceIn(expandedLower, expandedUpper)
            if (bounded != selected) predictionClamps++
            selected = bounded
            // A correction counts as applied even when clamped.
            if (maxOf(selected - expandedLower, expandedUpper - selected) > MAXIMUM_LEARNED_UNCERTAINTY_NS) {
                // Fall back to the midpoint when the clamped prediction leaves too wide a bound.
                selected = base
            }
        }
        selectedOffset = selected
        // The result is non-null, because current(received) held and boundedAt now equals
        // received.
        if (uncertaintyMs(received)!! > 10.0) return null
        val value = (tick * 1_000.0 + selected).toLong()
        // A mapped time must not be after receipt or more than 500 ms before it.
        if (value > received || received - value > MAXIMUM_MAPPED_LATENCY_NS) return null
        val lastTick = lastMappedTick
        // A newer tick must map strictly later than the newest earlier mapping; ticks at or below
        // the last mapped one are neither checked nor recorded.
        if (lastTick != null && tick > lastTick &&
            (lastMappedNanos?.let { value <= it } ?: false)
        ) return null
        if (lastTick == null || tick > lastTick) {
            lastMappedTick = tick
            lastMappedNanos = value
        }
        // Advances the unwrap reference to the newest tick, so later ticks unwrap near the
        // counter's current cycle.
        referenceUs = referenceUs?.let { if (tick > it) tick else it } ?: tick
        return value
    }

    companion object {
        private const val MAXIMUM_SYNC_AGE_NS = 30_000_000_000L
        private const val MAXIMUM_SYNC_ROUND_TRIP_NS = 100_000_000L
        private const val MAXIMUM_MAPPED_LATENCY_NS = 500_000_000L
        private const val MAXIMUM_LEARNED_UNCERTAINTY_NS = 10_000_000L
        private const val RESYNCHRONIZATION_DRIFT_FRACTION = 0.0001
    }
}
