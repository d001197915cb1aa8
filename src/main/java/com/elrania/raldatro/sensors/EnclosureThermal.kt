/*
 * Decodes a 20-byte little-endian thermal record and checks it against an IMU sample, a
 * calibration and a parsed receipt. parse validates and builds the value, matches decides whether
 * it may be used, and metadata reports its state using the receipt's range.
 */
package com.elrania.raldatro.sensors

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal data class EnclosureThermal(
  val flags: Int,
  val epoch: Int,
  val effectiveUs: Long,
  val revision: Long,
  val crc: Long,
  val temperature: Double,
  val zeroObservations: Int
) {
  /**
   * The low three bits pick the status; parse rejects indices above 4.
   */
  val temperatureStatus: String get() =
    listOf("valid", "missing", "stale", "out_of_hardware_range", "invalid_model")[flags and 0x07]

  /**
   * Every clause must hold. For the tick check, effective 0xFFFFFFF0 and tick 5 give a masked
   * difference of 21, which passes.
   */
  fun matches(
    sample: EnclosureProtocol.Imu,
    calibration: EnclosureCalibration,
    receipt: EnclosureThermalReceipt
  ): Boolean = epoch == calibration.epoch &&
    calibration.matches(sample) &&
    revision == receipt.revision &&
    crc == receipt.crc &&
    (sample.flags and 0x04 != 0) == ((calibration.flags and 0x01) == 0) &&
    (sample.flags and 0x08 != 0) == ((calibration.flags and 0x04) != 0) &&
    (temperatureStatus != "valid" || (calibration.flags and 0x08) != 0 &&
      (calibration.flags and 0x04) == 0 &&
      temperature == calibration.temperatureCelsius) &&
    // The sample tick must not lie before the effective time (32-bit wrap-around compare).
    ((sample.tickUs - effectiveUs) and 0xffff_ffffL) < 0x8000_0000L

  fun metadata(receipt: EnclosureThermalReceipt) = mapOf(
    "policy" to "bounded-linear-v2",
    "receiptHex" to receipt.hex,
    "temperatureStatus" to temperatureStatus,
    "observedTemperatureCelsius" to if (temperatureStatus == "missing") null else temperature,
    "measuredRange" to receipt.minimum?.let {
      // Receipt parse sets minimum and maximum together, so maximum is non-null here.
      val maximum = receipt.maximum!!
      it <= temperature && temperature <= maximum
    },
    "zeroRefreshRecommended" to (flags and 0x10 != 0),
    "zeroObservations" to zeroObservations)

  companion object {
    // Reads four bytes as unsigned, so raw -1 becomes 4294967295.
    private fun u32(b: ByteBuffer, i: Int) = b.getInt(i).toLong() and 0xffff_ffffL

    fun parse(bytes: ByteArray): EnclosureThermal {
      require(bytes.size == 20 && bytes[0] == 2.toByte())
      val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
      val flags = bytes[1].toInt() and 0xff
      // Bits 0xe0 must be clear and the status index at most 4.
      require((flags and 0xe0) == 0 && flags and 0x07 <= 4)
      // Temperature is signed hundredths, so raw 2350 gives 23.5.
      val value = EnclosureThermal(
        flags,
        b.getShort(2).toInt() and 0xffff,
        u32(b, 4),
        u32(b, 8),
        u32(b, 12),
        b.getShort(16) / 100.0,
        b.getShort(18).toInt() and 0xffff
      )
      // The -40..85 range is enforced only for a valid status.
      if (value.temperatureStatus == "valid") require(value.temperature in -40.0..85.0)
      return value
    }
  }
}
