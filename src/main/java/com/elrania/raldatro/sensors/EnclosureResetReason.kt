/*
 * Lists the reasons an enclosure state can be reset, each paired with a fixed lowercase string
 * code.
 */
package com.elrania.raldatro.sensors

internal enum class EnclosureResetReason(val code: String) {
    STREAM_STARTED("stream_started"),
    CONNECTION_CLOSED("connection_closed"),
    CONNECTED("connected"),
    CLOCK_CONTRADICTION("clock_contradiction"),
    PACKET_LOSS("packet_loss"),
    SAMPLE_CLIPPED("sample_clipped"),
    FIRMWARE_DISCONTINUITY("firmware_discontinuity"),
    INVALID_PACKET("invalid_packet"),
}
