/*
 * Works out which sensor types a capture policy needs and registers them through a function the
 * caller supplies.
 */
package com.elrania.raldatro.sensors

import android.hardware.Sensor

internal object MountSensorRegistration {
    private val raw = listOf(
        Sensor.TYPE_ACCELEROMETER,
        Sensor.TYPE_GYROSCOPE,
    )
    private val fused = listOf(
        Sensor.TYPE_GAME_ROTATION_VECTOR,
        Sensor.TYPE_GRAVITY,
    )

    /**
     * With a fused policy, the fused sensors come before the raw ones.
     */
    fun required(policy: MotionCapturePolicy): List<Int> =
        if (policy.usesRawImu) raw else fused + raw
    fun register(policy: MotionCapturePolicy, register: (Int) -> Boolean) {
        // any stops at the first false, so the later required types are not tried before this
        // throws.
        if (required(policy).any { !register(it) }) {
            throw IllegalStateException("The required mounting sensors could not start.")
        }
        // With the raw IMU the fused sensors are optional; their failures are ignored.
        if (policy.usesRawImu) {
            for (type in fused) {
                try {
                    register(type)
                } catch (_: Exception) {
                    // Missing virtual sensors are tolerated.
                }
            }
        }
    }
}
