/*
 * Holds one GNSS tracking report: whether full tracking is on, an AGC status string, and per-band
 * AGC readings, along with a running count of readings dropped to keep the list short.
 */
package com.elrania.raldatro.sensors

data class GnssTrackingEvidence(
    val fullTracking: Boolean?,
    val automaticGainControlStatus: String,
    val automaticGainControls: List<GnssAgcEvidence>,
    val droppedAutomaticGainControls: Int = 0
) {
    /**
     * Keeps the first 32 readings and adds any excess to the dropped count. For example, 40
     * readings with 2 already dropped become 32 readings with 10 dropped. Calling it again changes
     * nothing.
     */
    fun bounded(): GnssTrackingEvidence = copy(
        automaticGainControls = automaticGainControls.take(32),
        droppedAutomaticGainControls = droppedAutomaticGainControls +
            (automaticGainControls.size - 32).coerceAtLeast(0)
    )

    fun toMap(): Map<String, Any?> = mapOf(
        "fullTracking" to fullTracking,
        "automaticGainControlStatus" to automaticGainControlStatus,
        "droppedAutomaticGainControls" to droppedAutomaticGainControls,
        "automaticGainControls" to automaticGainControls.map {
            // Flattens each reading into a map of constellation, carrier frequency and level.
            mapOf("constellationType" to it.constellationType, "carrierFrequencyHz" to it.carrierFrequencyHz, "levelDb" to it.levelDb)
        }
    )
}
