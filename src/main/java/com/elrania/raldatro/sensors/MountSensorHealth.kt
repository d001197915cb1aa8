/*
 * Keeps, for each sensor, a count of callbacks, a count of rejected timestamps, and the last
 * received and measured times. observe updates one stream and snapshot reports all of them,
 * converting the stored times with the caller's timestamp function.
 */
package com.elrania.raldatro.sensors

internal class MountSensorHealth {
    private data class Stream(
        var callbacks: Long = 0,
        var rejected: Long = 0,
        var received: Long? = null,
        var measured: Long? = null,
    )

    /**
     * Five streams exist from the start, so snapshot lists them before any callback arrives;
     * unknown names are added after them.
     */
    private val streams = linkedMapOf(
        "attitude" to Stream(),
        "acceleration" to Stream(),
        "gravity" to Stream(),
        "rotation_rate" to Stream(),
        "uncalibrated_rotation_rate" to Stream(),
    )
    fun observe(sensor: String, measured: Long, received: Long, timestampRejected: Boolean) {
        val stream = streams.getOrPut(sensor) { Stream() }
        /**
         * Both counters stop at one billion.
         */
        stream.callbacks = minOf(1_000_000_000L, stream.callbacks + 1)
        if (timestampRejected) {
            stream.rejected = minOf(1_000_000_000L, stream.rejected + 1)
        }
        stream.received = received
        stream.measured = measured
    }
    fun snapshot(timestamp: (Long) -> Double): List<Map<String, Any?>> = streams.map { (sensor, stream) ->
        mapOf(
            "sensor" to sensor,
            "callbacks" to stream.callbacks,
            "timestampRejectedCount" to stream.rejected,
            "lastReceivedAtMs" to stream.received?.let(timestamp),
            "lastMeasurementAtMs" to stream.measured?.let(timestamp),
        )
    }
}
