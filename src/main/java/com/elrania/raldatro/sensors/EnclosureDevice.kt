/*
 * Describes an IMU enclosure's self-report: `parse` turns a JSON byte payload into a checked
 * instance, and `map` turns an instance back into a plain map. The map adds `protocolVersion` 1
 * and an `imu` capability of true, which is the shape `parse` requires. Optional keys fall back to
 * the same defaults as the constructor. `parse` throws on the first failed check, so it never
 * returns an out-of-range value.
 */
package com.elrania.raldatro.sensors

import org.json.JSONObject

internal data class EnclosureDevice(
    val deviceId: String,
    val bootId: String,
    val firmwareVersion: String,
    val tier: String,
    val gnss: Boolean,
    val frameVersion: String,
    val sampleRateHz: Double,
    val accelerationScale: Double,
    val rotationRateScale: Double,
    val timestampResolutionUs: Double = 1000.0,
    val gyroCalibration: String = "none",
    val imuPacketVersion: Int = 1,
    val temperatureCalibration: Int = 0
) {
    /**
     * `gnss` is nested under `capabilities` with `imu` fixed to true, matching what `parse` reads
     * back.
     */
    fun map(): Map<String, Any?> = mapOf(
        "protocolVersion" to 1,
        "deviceId" to deviceId,
        "bootId" to bootId,
        "firmwareVersion" to firmwareVersion,
        "tier" to tier,
        "capabilities" to mapOf("imu" to true, "gnss" to gnss),
        "frameVersion" to frameVersion,
        "sampleRateHz" to sampleRateHz,
        "accelerationScale" to accelerationScale,
        "rotationRateScale" to rotationRateScale,
        "timestampResolutionUs" to timestampResolutionUs,
        "gyroCalibration" to gyroCalibration,
        "imuPacketVersion" to imuPacketVersion,
        "temperatureCalibration" to temperatureCalibration
    )

    companion object {
        fun parse(bytes: ByteArray): EnclosureDevice {
            // Payloads outside 1 to 512 bytes fail with `IllegalArgumentException` before any JSON
            // is parsed.
            require(bytes.size in 1..512)
            val root = JSONObject(bytes.toString(Charsets.UTF_8))
            val capabilities = root.getJSONObject("capabilities")
            // Missing keys or wrong types make the `JSONObject` getters throw `JSONException`.
            // Only protocol 1 with `imu` true is accepted.
            require(root.getInt("protocolVersion") == 1 && capabilities.getBoolean("imu"))
            // Non-empty printable ASCII, at most 80 characters.
            fun text(name: String) = root.getString(name).also {
                require(it.length in 1..80 && it.all { ch -> ch.code in 32..126 })
            }
            val value = EnclosureDevice(
                deviceId = text("deviceId"),
                bootId = text("bootId"),
                firmwareVersion = text("firmwareVersion"),
                tier = text("tier"),
                gnss = capabilities.getBoolean("gnss"),
                frameVersion = text("frameVersion"),
                sampleRateHz = root.getDouble("sampleRateHz"),
                accelerationScale = root.getDouble("accelerationScale"),
                rotationRateScale = root.getDouble("rotationRateScale"),
                timestampResolutionUs = root.optDouble("timestampResolutionUs", 1000.0),
                gyroCalibration = root.optString("gyroCalibration", "none"),
                imuPacketVersion = root.optInt("imuPacketVersion", 1),
                temperatureCalibration = root.optInt("temperatureCalibration", 0)
            )
            // Ranges are inclusive, so a `sampleRateHz` of 500.0 passes, but 49.9 or NaN fails.
            require(
                value.tier in listOf("street", "semi-pro", "pro") &&
                    value.sampleRateHz in 50.0..500.0 &&
                    value.accelerationScale.isFinite() && value.accelerationScale in 1e-6..1.0 &&
                    value.rotationRateScale.isFinite() && value.rotationRateScale in 1e-6..1.0
            )
            // Packet version 2 must pair with `gyroCalibration` `"device-rest-v1"`, and version 1
            // with any other value. For example, version 1 with `"none"` passes, while version 2
            // with `"none"` fails. `temperatureCalibration` 2 also needs version 2.
            require(
                value.frameVersion == "right-top-out-v1" &&
                    value.timestampResolutionUs.isFinite() && value.timestampResolutionUs in 1.0..1000.0 &&
                    value.imuPacketVersion in 1..2 &&
                    (value.imuPacketVersion == 2) == (value.gyroCalibration == "device-rest-v1") &&
                    value.temperatureCalibration in 0..2 &&
                    (value.temperatureCalibration != 2 || value.imuPacketVersion == 2)
            )
            return value
        }
    }
}
