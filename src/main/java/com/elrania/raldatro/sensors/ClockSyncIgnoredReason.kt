/*
 * Gives the reasons a clock-sync exchange is ignored, each carrying the diagnostic string that
 * ClockSyncResult.Ignored reports.
 */
package com.elrania.raldatro.sensors

enum class ClockSyncIgnoredReason(val diagnostic: String) {
    HOST_TIMESTAMP_ORDER("host_timestamp_order"),
    OBSOLETE_EXCHANGE("obsolete_exchange"),
    ROUND_TRIP_LIMIT("round_trip_limit"),
    DEVICE_TICK_ORDER("device_tick_order"),
    DEVICE_PROCESSING("device_processing"),
}
