/*
 * Collects GNSS measurement epochs and satellite snapshots between drains, copies each row, trims
 * them to fixed caps, and hands them out as plain maps. Producers call epoch, satellites and the
 * lost* counters, while a consumer calls drain periodically with a cutoff time and a converter
 * from nanoseconds to milliseconds. The cutoff from the latest drain also screens later inserts,
 * so rows older than it are skipped when they arrive. A dirty flag is set by resets, status
 * changes and cutoff changes, and it forces a report even when nothing new arrived; without it, an
 * idle drain returns null.
 */
package com.elrania.raldatro.sensors

/**
 * Bounded, capture-scoped store for per-epoch GNSS measurements and
 * satellite snapshots. Epoch and snapshot rings are capped, and rows beyond
 * the caps are counted as dropped.
 *
 * Status, loss and capture state are reported alongside the rows on each
 * drain. All entry points are `@Synchronized`.
 */
class GnssDiagnosticBuffer {
    /**
     * measuredNanos is stored only when it is positive and not later than receivedNanos; otherwise
     * it is null.
     */
    private data class Epoch(
        val receivedNanos: Long,
        val measuredNanos: Long?,
        val elapsedRealtimeUncertaintyNanos: Double?,
        val clock: Map<String, Any?>,
        val measurements: List<Map<String, Any?>>,
        val tracking: GnssTrackingEvidence?,
    )

    private data class Satellites(
        val receivedNanos: Long,
        val satellites: List<Map<String, Any?>>,
    )

    private val epochs = ArrayDeque<Epoch>()
    private val satelliteSnapshots = ArrayDeque<Satellites>()
    private var measurementStatus = "unavailable"
    private var satelliteStatus = "unavailable"
    /**
     * Starts true, so the first drain always returns a report, even an empty one.
     */
    private var dirty = true
    private var droppedEpochs = 0
    private var droppedMeasurements = 0
    private var droppedSatelliteSnapshots = 0
    private var droppedSatellites = 0
    /**
     * Lower bound on accepted receive and measurement times; resetCapture sets it, and each drain
     * overwrites it.
     */
    private var captureMinimumNanos: Long? = null
    /**
     * Null after resetCapture, so the next drain's cutoff always counts as a change and marks the
     * state dirty.
     */
    private var lastMinimumNanos: Long? = null

    @Synchronized
    fun reset() {
        // Unlike resetCapture, this also returns both statuses to unavailable.
        measurementStatus = "unavailable"
        satelliteStatus = "unavailable"
        resetCapture()
    }

    @Synchronized
    fun resetCapture(minimumNanos: Long? = null) {
        epochs.clear()
        satelliteSnapshots.clear()
        droppedEpochs = 0
        droppedMeasurements = 0
        droppedSatelliteSnapshots = 0
        droppedSatellites = 0
        captureMinimumNanos = minimumNanos
        lastMinimumNanos = null
        dirty = true
    }

    @Synchronized
    fun measurementsStatus(value: String) {
        // Unknown values fail with IllegalArgumentException; repeating the current status does not
        // force a report.
        require(value in STATUSES)
        if (value != measurementStatus) {
            measurementStatus = value
            dirty = true
        }
    }

    @Synchronized
    fun satellitesStatus(value: String) {
        require(value in STATUSES)
        if (value != satelliteStatus) {
            satelliteStatus = value
            dirty = true
        }
    }

    @Synchronized
    fun lostEpoch(measurementCount: Int = 0) {
        // This does not set dirty, but any nonzero drop counter makes drain report anyway.
        droppedEpochs += 1
        droppedMeasurements += measurementCount.coerceAtLeast(0)
    }

    @Synchronized
    fun lostSatelliteSnapshot(satelliteCount: Int = 0) {
        droppedSatelliteSnapshots += 1
        droppedSatellites += satelliteCount.coerceAtLeast(0)
    }

    @Synchronized
    fun epoch(
        receivedNanos: Long,
        measuredNanos: Long?,
        clock: Map<String, Any?>,
        measurements: List<Map<String, Any?>>,
        totalMeasurements: Int = measurements.size,
        elapsedRealtimeUncertaintyNanos: Double? = null,
        tracking: GnssTrackingEvidence? = null,
    ) {
        // Non-positive receive times are ignored before the status is touched.
        if (receivedNanos <= 0) return
        val epochMeasurementTime =
            measuredNanos?.takeIf { it > 0 && it <= receivedNanos }
        // The status becomes available even if the cutoff check below then rejects the epoch.
        measurementsStatus("available")
        // With a minimum of 1000 and a receive time of 1200, a measurement time of 900 rejects the
        // epoch, while a null measurement time lets it through.
        if (
            captureMinimumNanos?.let { minimum ->
                receivedNanos < minimum || epochMeasurementTime?.let { it < minimum } == true
            } == true
        ) return
        // Example: 200 rows with the default total keep 128 and add 72 to droppedMeasurements; a
        // caller that filtered rows first can pass a larger totalMeasurements.
        val copiedMeasurements =
            measurements.take(MAX_MEASUREMENTS).map(::copyRow)
        droppedMeasurements +=
            (totalMeasurements - copiedMeasurements.size).coerceAtLeast(0)
        // When four epochs are held, the oldest is evicted and counted as one dropped epoch plus
        // all its measurements.
        if (epochs.size == MAX_EPOCHS) {
            droppedEpochs += 1
            droppedMeasurements += epochs.removeFirst().measurements.size
        }
        epochs.addLast(
            Epoch(
                receivedNanos,
                epochMeasurementTime,
                elapsedRealtimeUncertaintyNanos
                    ?.takeIf { it.isFinite() && it >= 0.0 },
                clock.toMap(),
                copiedMeasurements,
                tracking?.bounded(),
            ),
        )
    }

    @Synchronized
    fun satellites(
        receivedNanos: Long,
        satellites: List<Map<String, Any?>>,
        totalSatellites: Int = satellites.size,
    ) {
        if (receivedNanos <= 0) return
        satellitesStatus("available")
        // Satellite snapshots are checked against the receive time only.
        if (captureMinimumNanos?.let { receivedNanos < it } == true) return
        val copiedSatellites =
            satellites.take(MAX_SATELLITES).map(::copyRow)
        droppedSatellites += (totalSatellites - copiedSatellites.size).coerceAtLeast(0)
        if (satelliteSnapshots.size == MAX_SATELLITE_SNAPSHOTS) {
            droppedSatelliteSnapshots += 1
            droppedSatellites += satelliteSnapshots.removeFirst().satellites.size
        }
        satelliteSnapshots.addLast(Satellites(receivedNanos, copiedSatellites))
    }

    @Synchronized
    fun drain(timestamp: (Long) -> Double, minimumNanos: Long): Map<String, Any?>? {
        // The cutoff passed here becomes the acceptance bound for later epoch and satellites
        // calls.
        captureMinimumNanos = minimumNanos
        if (lastMinimumNanos != minimumNanos) {
            lastMinimumNanos = minimumNanos
            dirty = true
        }
        val emittedEpochs: List<Map<String, Any?>> =
            epochs
                .filter {
                    // Stored rows can predate a cutoff raised after they arrived; rows that fail
                    // here are removed by the clear below and do not enter any dropped counter.
                    it.receivedNanos >= minimumNanos &&
                        (it.measuredNanos == null || it.measuredNanos >= minimumNanos)
                }
                .map { epoch ->
                    mapOf(
                        "timestampMs" to timestamp(epoch.receivedNanos),
                        "measurementTimestampMs" to epoch.measuredNanos?.let(timestamp),
                        "elapsedRealtimeUncertaintyNanos" to
                            epoch.elapsedRealtimeUncertaintyNanos,
                        "clock" to epoch.clock,
                        "measurements" to epoch.measurements,
                    ) + (
                        epoch.tracking?.let { mapOf("tracking" to it.toMap()) }
                            ?: emptyMap()
                        )
                }
        val emittedSatellites =
            satelliteSnapshots
                .filter { it.receivedNanos >= minimumNanos }
                .map {
                    mapOf(
                        "timestampMs" to timestamp(it.receivedNanos),
                        "satellites" to it.satellites,
                    )
                }
        // Both rings are emptied on every drain, so each row is emitted at most once.
        epochs.clear()
        satelliteSnapshots.clear()
        // Null means no reset, status or cutoff change, no emitted rows and no drops since the
        // last report.
        if (
            !dirty &&
            emittedEpochs.isEmpty() && emittedSatellites.isEmpty() &&
            droppedEpochs == 0 && droppedMeasurements == 0 &&
            droppedSatelliteSnapshots == 0 && droppedSatellites == 0
        ) return null
        return mapOf(
            "measurementStatus" to measurementStatus,
            "satelliteStatus" to satelliteStatus,
            "epochs" to emittedEpochs,
            "satelliteSnapshots" to emittedSatellites,
            "droppedEpochs" to droppedEpochs,
            "droppedMeasurements" to droppedMeasurements,
            "droppedSatelliteSnapshots" to droppedSatelliteSnapshots,
            "droppedSatellites" to droppedSatellites,
        ).also {
            // Counters and the dirty flag are cleared only once a report has been built.
            dirty = false
            droppedEpochs = 0
            droppedMeasurements = 0
            droppedSatelliteSnapshots = 0
            droppedSatellites = 0
        }
    }

    companion object {
        /**
         * Caps for the rings and per-row lists; the overflow is counted in the dropped counters.
         */
        const val MAX_EPOCHS = 4
        const val MAX_MEASUREMENTS = 128
        const val MAX_SATELLITES = 128
        const val MAX_SATELLITE_SNAPSHOTS = 2

        private val STATUSES = setOf(
            "available",
            "unsupported",
            "unavailable",
            "permission_denied",
        )

        /**
         * Makes a shallow copy of the row and one more level of copying for a map under "quality";
         * other nested values stay shared with the caller.
         */
        private fun copyRow(row: Map<String, Any?>): Map<String, Any?> = row.mapValues { (key, value) ->
            if (key == "quality" && value is Map<*, *>) {
                @Suppress("UNCHECKED_CAST")
                (value as Map<String, Any?>).toMap()
            } else {
                value
            }
        }

        /**
         * Maps a thrown failure to one of the STATUSES values, for use with measurementsStatus or
         * satellitesStatus.
         */
        fun failureStatus(failure: Throwable): String = when (failure) {
            is SecurityException -> "permission_denied"
            is UnsupportedOperationException -> "unsupported"
            else -> "unavailable"
        }
    }
}
