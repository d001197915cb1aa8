/*
 * Validates a 204-byte schema 1 or 240-byte schema 2 calibration receipt against a device id. It
 * yields the hex form, revision and CRC, plus a measured temperature range for schema 2 only.
 * parse checks length, header, checksum and id first. It then limits float fields through bound,
 * bounded and matrix, and for schema 2 also checks the linear temperature terms. Any failed check
 * throws IllegalArgumentException from require.
 */
package com.elrania.raldatro.sensors

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.zip.CRC32
import kotlin.math.abs
import kotlin.math.max

/**
 * minimum and maximum are both null for schema 1 and both set for schema 2.
 */
data class EnclosureThermalReceipt(
  val hex: String,
  val revision: Long,
  val crc: Long,
  val minimum: Double?,
  val maximum: Double?
) {
  companion object {
    private fun u32(b: ByteBuffer, i: Int) = b.getInt(i).toLong() and 0xffff_ffffL
    private fun f32(b: ByteBuffer, i: Int) = b.getFloat(i).toDouble()
    private fun bound(v: Double, lo: Double, hi: Double): Boolean {
      // Tolerance scales with the larger limit, so -1..1 allows 2^-22, about 2.4e-7; the finite
      // test rejects NaN and infinities.
      val tolerance = java.lang.Math.scalb(1.0, -22) * max(abs(lo), abs(hi))
      return abs(v).isFinite() && v in (lo - tolerance)..(hi + tolerance)
    }
    private fun bounded(b: ByteBuffer, i: Int, lo: Double, hi: Double) = bound(f32(b, i), lo, hi)
    /**
     * Indices 0, 4 and 8 pass i % 4 == 0 and get 0.85..1.15; the rest get -0.15..0.15.
     */
    private fun matrix(b: ByteBuffer, offset: Int, symmetric: Boolean): Boolean {
      val m = List(9) { f32(b, offset + it * 4) }
      if (m.withIndex().any { (i, v) -> !bound(
          v,
          if (i % 4 == 0) 0.85 else -0.15,
          if (i % 4 == 0) 1.15 else 0.15
        )
      })
        return false
      // Mirror pairs 1/3, 2/6 and 5/7 must agree within 1e-5.
      if (symmetric && (abs(m[1] - m[3]) > 1e-5 || abs(m[2] - m[6]) > 1e-5 ||
          abs(m[5] - m[7]) > 1e-5)) {
        return false
      }
      // Cofactor expansion along the first row; the result must lie strictly between 0.4 and 1.7.
      val determinant = m[0] * (m[4] * m[8] - m[5] * m[7]) -
        m[1] * (m[3] * m[8] - m[5] * m[6]) +
        m[2] * (m[3] * m[7] - m[4] * m[6])
      return determinant > 0.4 && determinant < 1.7
    }

    fun parse(bytes: ByteArray, deviceId: String): EnclosureThermalReceipt {
      require(bytes.size == 204 || bytes.size == 240) {
        "Invalid enclosure calibration receipt length"
      }
      val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
      // schema is read early but is accepted only after the require below.
      val schema = b.getShort(4).toInt()
      // The checksum covers everything except the stored CRC at bytes 200..203.
      val checksum = CRC32().let {
        it.update(bytes, 0, 200)
        if (bytes.size > 204) it.update(bytes, 204, bytes.size - 204)
        it.value
      }
      require(
        u32(b, 0) == 0x314c_4344L &&
          (schema == 1 && bytes.size == 204 || schema == 2 && bytes.size == 240) &&
          b.getShort(6).toInt() == bytes.size && checksum == u32(b, 200)
      ) { "Invalid enclosure calibration receipt checksum" }
      // Sixteen lowercase hex digits from two unsigned words; must equal deviceId exactly.
      val id = "street-%08x%08x".format(Locale.US, u32(b, 8), u32(b, 12))
      val flags = bytes[30].toInt() and 0xff
      // Bit 0x08 is allowed only when flags are exactly 0x0d.
      require(
        id == deviceId && bytes[31].toInt() == 1 && bytes[28] in 0..2 && bytes[29] in 0..3 &&
          (flags and 0xf0) == 0 && ((flags and 0x08) == 0 || flags == 0x0d) &&
          (0..2).all {
            bounded(b, 52 + it * 4, -1.0, 1.0) &&
              bounded(b, 100 + it * 4, -0.174533, 0.174533)
          } &&
          matrix(b, 64, true) && matrix(b, 112, false) && bounded(b, 164, 9.7, 9.9)
      )
      // Signed hundredths, so raw -4000 gives -40.0.
      val minimum = b.getShort(48) / 100.0
      val maximum = b.getShort(50) / 100.0
      // Schema 2 fixes bytes 28..30 and needs a range at least 1.5 wide inside -40..85. The value
      // at 208 must lie within that range.
      if (schema == 2) {
        require(
          bytes[204].toInt() == 1 && bytes[205].toInt() == 1 &&
            b.getShort(206).toInt() == 0 && bytes[28].toInt() == 2 &&
            bytes[29].toInt() == 3 && bytes[30].toInt() == 0x0d &&
            minimum >= -40 && maximum <= 85 &&
            maximum - minimum >= 1.5 && bounded(b, 208, minimum, maximum) &&
            bounded(b, 236, 0.0, 0.00087266463) &&
            bounded(b, 152, 0.0, 0.04)
        )
        // For example, base 0.9 and slope 0.1 reach 1.05 at 1.5 above the reference, which fails.
        for (axis in 0..2) {
          require(
            bounded(b, 212 + axis * 4, -0.10, 0.10) &&
              bounded(b, 224 + axis * 4, -0.017453293, 0.017453293) &&
              // The linear temperature model must stay in range across the measured span.
              listOf(minimum, maximum).all { t ->
                bound(f32(b, 52 + axis * 4) + (t - f32(b, 208)) * f32(b, 212 + axis * 4),
                  -1.0, 1.0) &&
                  bound(f32(b, 100 + axis * 4) + (t - f32(b, 208)) * f32(b, 224 + axis * 4),
                    -0.174533, 0.174533)
              }
          )
        }
      }
      // Two lowercase hex digits per byte give 408 or 480 characters. The crc equals the stored
      // one once require has passed.
      return EnclosureThermalReceipt(
        bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) },
        u32(b, 16),
        checksum,
        minimum.takeIf { schema == 2 },
        maximum.takeIf { schema == 2 }
      )
    }
  }
}
