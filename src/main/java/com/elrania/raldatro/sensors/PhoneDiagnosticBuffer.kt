/*
 * Holds at most one pending snapshot and counts the ones replaced before a drain. drain returns it
 * with a version, a time and the drop count added. reset sets the minimum time that record and
 * drain check.
 */
package com.elrania.raldatro.sensors

internal class PhoneDiagnosticBuffer {
    private var pending: Pair<Long, Map<String, Any?>>? = null
    private var dropped = 0
    private var minimumNanos = 0L
    fun reset(minimum: Long = 0) {
        pending = null
        this.minimumNanos = minimum
        dropped = 0
    }
    fun record(nanos: Long, values: Map<String, Any?>) {
        if (nanos < minimumNanos) return
        if (pending != null) dropped += 1
        // Nested maps are copied one level deep, so later changes to the caller's map do not reach
        // this snapshot.
        pending = nanos to values.mapValues { (_, value) ->
            if (value is Map<*, *>) value.toMap() else value
        }
    }
    fun drain(deliveredNanos: Long, acquiredNanos: Long, timestamp: (Long) -> Double): Map<String, Any?>? {
        val snapshot = pending ?: return null
        // A snapshot newer than deliveredNanos stays pending until a later drain.
        if (snapshot.first > deliveredNanos || acquiredNanos < minimumNanos) return null
        pending = null
        return snapshot.second + mapOf(
            "version" to "phone-evidence-v1",
            "timestampMs" to timestamp(snapshot.first),
            "droppedSnapshots" to dropped,
        ).also { dropped = 0 }
    }
}
