package com.elrania.raldatro.sensors

/**
 * Acceleration and rotation rate for one timestamp, with optional reference gravity and orientation.
 */
data class SynchronizedRawImu(
    val timestampNanos: Long,
    val acceleration: List<Double>,
    val rotationRate: List<Double>,
    val rotationRateTimestampBeforeNanos: Long,
    val rotationRateTimestampAfterNanos: Long,
    val referenceGravity: List<Double>? = null,
    val referenceQuaternion: List<Double>? = null,
)
