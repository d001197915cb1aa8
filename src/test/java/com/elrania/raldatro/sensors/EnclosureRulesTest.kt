/*
 * Tests the enclosure protocol's pieces directly on the JVM, without Robolectric or the module:
 * IMU and GNSS frame decoding, fragment reassembly, sequence gap counting, clock-exchange pairing,
 * clock synchronization bounds and acquisition resets. Frames are built as little-endian byte
 * arrays.
 */
package com.elrania.raldatro.sensors

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class EnclosureRulesTest {
    /**
     * Bytes the fill does not write stay zero, since allocate zero-fills the buffer.
     */
    private fun le(size: Int, fill: ByteBuffer.() -> Unit): ByteArray =
        ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array()

    /**
     * 20 bytes: version, flags, a 2-byte sequence, a 4-byte tick (−1 fills all bits), then six
     * 16-bit counts.
     */
    private fun imu(version: Int, flags: Int) = le(20) {
        put(version.toByte()); put(flags.toByte()); putShort(0x0102); putInt(-1)
        listOf(1000, -1000, 0, 500, 0, -500).forEach { putShort(it.toShort()) }
    }

    @Test
    fun imuFramesScaleCountsAndRejectFlagsVersionOneLacks() {
        // The counts are scaled by the two factors: 1000, −1000 and 0 times 0.001 give 1, −1 and
        // 0, while 500, 0 and −500 times 0.002 give 1, 0 and −1. A tick of −1 reads unsigned as 4
        // 294 967 295.
        val sample = EnclosureProtocol.imu(imu(1, 2), 0.001, 0.002)
        assertEquals(0x0102, sample.sequence)
        assertEquals(4_294_967_295L, sample.tickUs)
        assertEquals(listOf(1.0, -1.0, 0.0), sample.acceleration)
        assertEquals(listOf(1.0, 0.0, -1.0), sample.gyro)
        // Version 2 keeps flags 0x52. Version 1 rejects flag 4, and a 19-byte frame is rejected.
        assertEquals(0x52, EnclosureProtocol.imu(imu(2, 0x52), 0.001, 0.002).flags)
        assertThrows(IllegalArgumentException::class.java) { EnclosureProtocol.imu(imu(1, 4), 0.001, 0.002) }
        assertThrows(IllegalArgumentException::class.java) { EnclosureProtocol.imu(imu(1, 0).copyOf(19), 0.001, 0.002) }
    }

    @Test
    fun gnssFixIsReassembledFromThreeFragmentsWithAbsentValues() {
        // 44 bytes: two single bytes, a short, an int, two doubles and five floats
        // (1+1+2+4+8+8+20). The NaN floats come back as null in the parsed Fix.
        val fix = le(44) {
            put(1); put(1); putShort(7); putInt(5_000); putDouble(47.5); putDouble(-122.25)
            putFloat(12.5f); putFloat(Float.NaN); putFloat(3f); putFloat(0.5f); putFloat(Float.NaN)
        }
        val fragments = EnclosureProtocol.Fragments()
        // Each part is a four-byte header whose third byte is the part's index, followed by 16, 16
        // and 12 bytes of the payload.
        val parts = listOf(0 until 16, 16 until 32, 32 until 44).mapIndexed { index, range ->
            byteArrayOf(7, 0, index.toByte(), 3) + fix.sliceArray(range)
        }
        // accept returns null until the last part arrives, then returns the whole payload.
        assertNull(fragments.accept(parts[0], 0L))
        assertNull(fragments.accept(parts[1], 1L))
        val parsed = EnclosureProtocol.fix(fragments.accept(parts[2], 2L)!!)
        assertEquals(EnclosureProtocol.Fix(7, 5_000, true, 47.5, -122.25, 12.5, null, 3.0, 0.5, null), parsed)
        // A message not complete within 0.5 s of its first part is dropped.
        assertNull(fragments.accept(parts[0], 10L))
        // The second part arrives 100 000 000 ns after the first and is still in time.
        assertNull(fragments.accept(parts[1], 100_000_010L))
        // The third part arrives 600 000 001 ns after the first, past 0.5 s. The message is gone
        // by then, and the lone part throws.
        assertThrows(IllegalArgumentException::class.java) { fragments.accept(parts[2], 600_000_011L) }
    }

    @Test
    fun sequencesCountGapsAcrossTheWrapAndDropRepeats() {
        val sequences = EnclosureProtocol.Sequences()
        // From 65 534, the sequence 1 skips 65 535 and 0 across the wrap, so it counts 2 gaps. A
        // repeat of 1, and 0 behind it, return null. A discontinuity restarts counting with no
        // gaps.
        assertEquals(0, sequences.accept(65_534))
        assertEquals(2, sequences.accept(1))
        assertNull(sequences.accept(1))
        assertNull(sequences.accept(0))
        assertEquals(0, sequences.accept(9, discontinuity = true))
    }

    @Test
    fun acknowledgedClockReplyPairsWithItsWriteInEitherOrder() {
        val reply = le(16) { put(2); put(2); putShort(9); putInt(100); putInt(150); putInt(-2) }
        // The 16-byte reply parses to (9, 100, 4 294 967 294, 150), with the −2 read unsigned.
        assertEquals(EnclosureProtocol.ClockReply(9, 100, 4_294_967_294L, 150), EnclosureProtocol.clockReply(reply, true))
        val exchanges = EnclosureClockExchanges()
        // The reply arrives at 3 000 before the write is acknowledged at 2 000, and a duplicate
        // arrives at 3 500. Only the acknowledgement completes the pair, which keeps the first
        // reply's time of 3 000 and leaves no exchange pending.
        assertTrue(exchanges.start(9, 1_000, acknowledged = true))
        assertNull(exchanges.receive(reply, 3_000, acknowledged = true))
        assertNull(exchanges.receive(reply, 3_500, acknowledged = true))
        val result = exchanges.acknowledge(9, 2_000, succeeded = true)!!
        assertEquals(listOf(1_000L, 2_000L, 3_000L), listOf(result.sent, result.acknowledged, result.notified))
        assertEquals(0, exchanges.size)
    }

    @Test
    fun clockExchangesAreAcceptedOnlyWithinTheirBounds() {
        // Phone times are in nanoseconds and device times in microseconds. A 150 ms round trip
        // exceeds the limit, while a 2 ms round trip with 500 µs of device processing is accepted
        // at under 1 ms uncertainty.
        val clock = EnclosureClock()
        val sent = 5_000_000_000L
        // The device cannot spend 3 ms between receiving and replying within a 2 ms round trip.
        assertEquals(
            ClockSyncResult.Ignored(ClockSyncIgnoredReason.DEVICE_PROCESSING),
            clock.synchronize(sent, sent + 2_000_000, 1_000, 4_000)
        )
        assertEquals(
            ClockSyncResult.Ignored(ClockSyncIgnoredReason.ROUND_TRIP_LIMIT),
            clock.synchronize(sent, sent + 150_000_000, 1_000, 1_500)
        )
        assertEquals(ClockSyncResult.Accepted, clock.synchronize(sent, sent + 2_000_000, 1_000, 1_500))
        assertTrue(clock.uncertaintyMs(sent + 2_000_000)!! < 1.0)
        // The device clock jumped: no offset fits both exchanges, so the mapping is dropped.
        val later = sent + 10_000_000
        // 10 ms later on the phone, the device reads about 899 ms further on.
        assertEquals(ClockSyncResult.Invalidated, clock.synchronize(later, later + 2_000_000, 900_000, 900_500))
        assertNull(clock.uncertaintyMs(later + 2_000_000))
    }

    @Test
    fun contradictingClockExchangeStartsANewAcquisition() {
        val resets = mutableListOf<Map<String, Any?>>()
        // Collects every reset the acquisition reports.
        val acquisition = EnclosureAcquisition { resets += it }
        val first = acquisition.id
        // An accepted exchange keeps the acquisition id, while an invalidated one switches to a
        // new id and reports a reset with reason clock_contradiction carrying that new id.
        // Clearing diagnostics sets the reset count back to 0 but keeps the current id.
        acquisition.observeClockExchange(ClockSyncResult.Accepted, 1L, 2.0, 0.5)
        assertEquals(first, acquisition.id)
        acquisition.observeClockExchange(ClockSyncResult.Invalidated, 2L, 2.0, null)
        assertNotEquals(first, acquisition.id)
        assertEquals(listOf("clock_contradiction" to acquisition.id), resets.map { it["reason"] to it["acquisitionId"] })
        assertEquals(1, acquisition.snapshot()["resets"])
        val current = acquisition.id
        acquisition.clearDiagnostics()
        assertEquals(current, acquisition.snapshot()["id"])
        assertEquals(0, acquisition.snapshot()["resets"])
    }
}
