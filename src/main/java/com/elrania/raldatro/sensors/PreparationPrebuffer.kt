/*
 * Keeps numbered observations in arrival order and evicts from the front once there are more than
 * 2048 entries or the oldest is more than 8000 ms older than the reference time, counting every
 * eviction.
 */
package com.elrania.raldatro.sensors

class PreparationPrebuffer {
    private val history = mutableListOf<SequencedObservation>()
    /**
     * The first append gets 1, and numbers are never reused after eviction.
     */
    var lastSequence = 0L
        private set
    var evictedCount = 0L
        private set

    fun append(observation: Map<String, Any?>): SequencedObservation {
        lastSequence += 1
        val item = SequencedObservation(lastSequence, observation)
        history += item
        // Each observation must hold a numeric "timestampMs", or the cast throws. A newest time of
        // 10000 evicts entries stamped before 2000.
        trim((observation["timestampMs"] as Number).toDouble())
        return item
    }

    fun snapshot(nowMs: Double): List<SequencedObservation> {
        trim(nowMs)
        return history.toList()
    }

    /**
     * Only the front is checked, so an expired entry behind a newer one stays.
     */
    private fun trim(nowMs: Double) {
        while (history.isNotEmpty() &&
            (history.size > MAX_EVENTS ||
                nowMs - (history.first().observation["timestampMs"] as Number).toDouble() > MAX_AGE_MS)
        ) {
            history.removeAt(0)
            evictedCount++
        }
    }

    companion object {
        const val MAX_AGE_MS = 8_000.0
        const val MAX_EVENTS = 2_048
    }
}
