/*
 * Decodes a 20-byte little-endian calibration record into gyro bias state and applies it to IMU
 * samples. parse checks the layout and value ranges. matches checks a sample's packet version,
 * epoch nibble and tick against the record. apply adds the scaled bias counts to each gyro axis
 * and attaches metadata. It takes a thermal path when both thermal and receipt are given, and
 * otherwise requires ready and a matching sample.
 */
package com.elrania.raldatro.sensors

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal data class EnclosureCalibration(
    val flags: Int,
    val epoch: Int,
    val effectiveUs: Long,
    val biasCounts: List<Int>,
    val temperatureCelsius: Double,
    val fittedTemperatureCelsius: Double,
    val residualDps: Double,
) {
    val ready: Boolean get() = (flags and 0x01) != 0 && (flags and 0x04) == 0 &&
        (flags and 0x08) != 0

    fun matches(sample: EnclosureProtocol.Imu): Boolean {
        // The tick difference is taken in unsigned 32-bit arithmetic, so a counter wrap is
        // handled: a tick of 5 against effectiveUs 0xfffffffe gives a delta of 7, which counts as
        // at or after the effective tick, while any delta of 2^31 or more is treated as before it.
        val tickDelta = (sample.tickUs - effectiveUs) and 0xffffffffL
        return sample.packetVersion == 2 &&
            (sample.flags shr 4) == (epoch and 0x0f) &&
            tickDelta < 0x80000000L
    }

    fun apply(
        sample: EnclosureProtocol.Imu,
        scale: Double,
        thermal: EnclosureThermal? = null,
        receipt: EnclosureThermalReceipt? = null,
    ): EnclosureProtocol.Imu? {
        if (thermal != null && receipt != null) {
            // The thermal path rejects a sample only when one of its two low flag bits is set,
            // whereas the plain path below rejects any of the low four.
            if (!thermal.matches(sample, this, receipt) || (sample.flags and 0x03) != 0) return null
            return sample.copy(
                calibration = metadata(scale) + mapOf(
                    "version" to "device-rest-v2",
                    "thermal" to thermal.metadata(receipt),
                ),
                gyro = sample.gyro.mapIndexed { i, value -> value + biasCounts[i] * scale },
            )
        }
        if (!ready || !matches(sample) || (sample.flags and 0x0f) != 0) return null
        return sample.copy(
            calibration = metadata(scale),
            gyro = sample.gyro.mapIndexed { i, value -> value + biasCounts[i] * scale },
        )
    }

    fun metadata(scale: Double): Map<String, Any?> = mapOf(
        "version" to "device-rest-v1",
        "epoch" to epoch,
        "ready" to ready,
        "collecting" to ((flags and 0x02) != 0),
        "temperatureStale" to ((flags and 0x04) != 0),
        "effectiveTickUs" to effectiveUs,
        "appliedBiasRadPerSecond" to biasCounts.map { it * scale },
        "temperatureCelsius" to temperatureCelsius.takeIf { (flags and 0x08) != 0 },
        "calibrationTemperatureCelsius" to fittedTemperatureCelsius.takeIf { (flags and 0x01) != 0 },
        "empiricalResidualDps" to residualDps.takeIf { (flags and 0x01) != 0 },
    )

    companion object {
        fun parse(bytes: ByteArray): EnclosureCalibration {
            // Any size other than 20, or a first byte other than 1, throws
            // IllegalArgumentException.
            require(bytes.size == 20 && bytes[0] == 1.toByte())
            val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val flags = b.get(1).toInt() and 0xff
            require(flags and 0xf0 == 0)
            val state = EnclosureCalibration(
                flags = flags,
                epoch = b.getShort(2).toInt() and 0xffff,
                effectiveUs = b.getInt(4).toLong() and 0xffffffffL,
                biasCounts = List(3) { b.getShort(8 + it * 2).toInt() },
                temperatureCelsius = b.getShort(14) / 100.0,
                fittedTemperatureCelsius = b.getShort(16) / 100.0,
                residualDps = (b.getShort(18).toInt() and 0xffff) / 1_000.0,
            )
            // Bias counts are read as signed 16-bit values but must lie within -143..143.
            // Temperatures are stored in hundredths, so a raw 2550 reads as 25.5.
            require(state.biasCounts.all { it in -143..143 })
            if (flags and 0x08 != 0) require(state.temperatureCelsius in -40.0..85.0)
            if (flags and 0x01 != 0) require(
                state.fittedTemperatureCelsius in -40.0..85.0 && state.residualDps > 0.0
            )
            return state
        }
    }
}
