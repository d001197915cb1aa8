package com.elrania.raldatro.sensors

/** Orientation, acceleration, gravity and rotation rate for one timestamp. */
data class SynchronizedMountMotion(
    val timestampNanos: Long,
    val quaternion: List<Double>,
    val acceleration: List<Double>,
    val gravity: List<Double>,
    val rotationRate: List<Double>,
    val rotationRateTimestampBeforeNanos: Long,
    val rotationRateTimestampAfterNanos: Long,
)
