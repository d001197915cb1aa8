/*
 * Decodes fixed-size little-endian packets into IMU samples, position fixes and clock replies, and
 * throws IllegalArgumentException through require on any malformed input. Sequences follows 16-bit
 * packet counters to count gaps and drop repeats. Fragments joins three fragments into one 44-byte
 * message. Both classes keep state between calls until clear() resets it.
 */
package com.elrania.raldatro.sensors

import java.nio.ByteBuffer
import java.nio.ByteOrder

object EnclosureProtocol {
	const val SERVICE = "b7d10000-6f19-4e7b-a381-445249465401"
	const val INFO = "b7d10001-6f19-4e7b-a381-445249465401"
	const val CONTROL = "b7d10002-6f19-4e7b-a381-445249465401"
	const val IMU = "b7d10003-6f19-4e7b-a381-445249465401"
	const val STATUS = "b7d10004-6f19-4e7b-a381-445249465401"
	const val GNSS = "b7d10005-6f19-4e7b-a381-445249465401"
	const val ACK_CLOCK = "b7d10006-6f19-4e7b-a381-445249465401"
	const val CALIBRATION = "b7d10008-6f19-4e7b-a381-445249465401"
	const val RECEIPT = "b7d10009-6f19-4e7b-a381-445249465401"
	const val THERMAL = "b7d1000c-6f19-4e7b-a381-445249465401"

	data class Imu(
		val sequence: Int,
		val tickUs: Long,
		val acceleration: List<Double>,
		val gyro: List<Double>,
		val flags: Int,
		val packetVersion: Int = 1,
		val calibration: Map<String, Any?>? = null,
		val rawGyro: List<Double> = gyro,
	)

	/**
	 * Byte 0 is the version and byte 1 the flags; the sequence is an unsigned 16-bit value at 2
	 * and the tick an unsigned 32-bit value at 4. Three signed 16-bit acceleration axes start at 8
	 * and three gyro axes at 14, each multiplied by its scale, so a raw -200 with scale 0.01 gives
	 * -2.0.
	 */
	fun imu(bytes: ByteArray, accelerationScale: Double, gyroScale: Double): Imu {
		require(bytes.size == 20 && bytes[0] in 1..2 && accelerationScale.isFinite() && accelerationScale > 0 && gyroScale.isFinite() && gyroScale > 0)
		val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
		val flags = b.get(1).toInt() and 255
		// Version 1 packets only define the two lowest flag bits
		require(bytes[0] == 2.toByte() || (flags and 252) == 0)
		val sequence = b.getShort(2).toInt() and 65535
		val tick = u32(b, 4)
		val acceleration = List(3) { b.getShort(8 + it * 2) * accelerationScale }
		val gyro = List(3) { b.getShort(14 + it * 2) * gyroScale }
		return Imu(sequence, tick, acceleration, gyro, flags, bytes[0].toInt())
	}

	data class Fix(
		val sequence: Int,
		val tickUs: Long,
		val valid: Boolean,
		val latitude: Double,
		val longitude: Double,
		val speed: Double?,
		val course: Double?,
		val accuracy: Double?,
		val speedAccuracy: Double?,
		val courseAccuracy: Double?,
	)

	fun fix(bytes: ByteArray): Fix {
		/**
		 * After version 1 and a validity byte come the sequence at 2 and the tick at 4. Latitude
		 * and longitude are doubles at 8 and 16, followed by five floats from 24 to 40.
		 */
		require(bytes.size == 44 && bytes[0] == 1.toByte() && bytes[1] in 0..1)
		val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
		val lat = b.getDouble(8); val lon = b.getDouble(16)
		require(lat.isFinite() && lon.isFinite() && lat in -90.0..90.0 && lon in -180.0..180.0)
		// NaN marks an absent value; anything else must lie in 0..maximum
		fun scalar(offset: Int, maximum: Double): Double? {
			val v = b.getFloat(offset)
			if (v.isNaN()) return null
			require(v.isFinite() && v >= 0 && v <= maximum)
			return v.toDouble()
		}
		/**
		 * The floats are speed, course, accuracy, speed accuracy and course accuracy, each with
		 * its own upper bound.
		 */
		return Fix(b.getShort(2).toInt() and 65535, u32(b, 4), bytes[1] == 1.toByte(), lat, lon, scalar(24, 500.0), scalar(28, 360.0), scalar(32, 1_000_000.0), scalar(36, 500.0), scalar(40, 180.0))
	}

	data class ClockReply(val token: Int, val receivedUs: Long, val sentUs: Long, val acknowledgedUs: Long? = null)
	/**
	 * Byte 1 gives the kind. Kind 1 is 12 bytes with the sent time at 8. Kind 2 is 16 bytes, with
	 * the acknowledged time at 8 and the sent time at 12.
	 */
	fun clockReply(bytes: ByteArray, acknowledged: Boolean): ClockReply {
		require(bytes.size == (if (acknowledged) 16 else 12))
		require(bytes[0] == 2.toByte() && bytes[1] == (if (acknowledged) 2 else 1).toByte())
		val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
		return ClockReply(b.getShort(2).toInt() and 65535, u32(b, 4), u32(b, if (acknowledged) 12 else 8), if (acknowledged) u32(b, 8) else null)
	}

	class Sequences {
		private var previous: Int? = null
		fun clear() { previous = null }
		// Returns the number of skipped sequence numbers, or null for a repeated or older one
		fun accept(sequence: Int, discontinuity: Boolean = false): Int? {
			require(sequence in 0..65535)
			if (discontinuity) clear()
			// This is the forward distance modulo 65536, so wraparound counts as progress: a
			// previous 65535 and a sequence of 1 give 2, so 1 skipped number is returned.
			val delta = previous?.let { (sequence - it).mod(65536) }
			// A distance of half the range or more counts as older; previous stays unchanged, so a
			// late packet cannot rewind the counter.
			if (delta == 0 || (delta ?: 0) >= 32768) return null
			previous = sequence
			return if (delta == null) 0 else delta - 1
		}
	}

	// Reassembles a message sent in three fragments; returns it once all parts have arrived
	class Fragments {
		private var sequence = -1
		private var count = 0
		private var parts = emptyArray<ByteArray?>()
		private var startedAt = 0L
		fun clear() { sequence = -1; count = 0; parts = emptyArray() }
		fun accept(bytes: ByteArray, nowNanos: Long = System.nanoTime()): ByteArray? {
			// A partial message older than 500 ms, or a clock that went backwards, discards the
			// collected parts.
			if (count != 0 && (nowNanos < startedAt || nowNanos - startedAt > 500_000_000L)) clear()
			require(bytes.size in 5..20)
			val seq = (bytes[0].toInt() and 255) or ((bytes[1].toInt() and 255) shl 8); val index = bytes[2].toInt() and 255; val n = bytes[3].toInt() and 255
			// Parts 0 and 1 must be 20 bytes and part 2 must be 16, so the joined payloads total
			// 16+16+12 = 44 bytes.
			require(n == 3 && index < n && (index == 2 || bytes.size == 20) && (index != 2 || bytes.size == 16))
			// A new sequence must start at index 0; a stray later part throws before the message
			// in progress is touched.
			if (seq != sequence) { require(index == 0); sequence = seq; count = n; startedAt = nowNanos; parts = arrayOfNulls(n) }
			val payload = bytes.copyOfRange(4, bytes.size)
			require(parts[index]?.contentEquals(payload) != false)
			parts[index] = payload
			if (parts.any { it == null }) return null
			val message = parts.fold(ByteArray(0)) { a, p -> a + p!! }
			// Bytes 2 and 3 of the joined message must repeat the sequence from the fragment
			// headers.
			require((message[2].toInt() and 255) or ((message[3].toInt() and 255) shl 8) == sequence)
			clear(); return message
		}
	}

	/**
	 * Masks the signed 32-bit read into the unsigned range 0..4294967295.
	 */
	private fun u32(b: ByteBuffer, offset: Int) = b.getInt(offset).toLong() and 0xffff_ffffL
}
