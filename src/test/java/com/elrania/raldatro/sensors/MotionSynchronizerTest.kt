/*
 * Tests two synchronizers with times in nanoseconds (`ms` = 1 000 000). MountMotionSynchronizer
 * pairs each attitude with the vector samples that bracket it and interpolates between them.
 * RawImuSynchronizer builds frames on the rotation-rate timeline. Each test checks the frames one
 * drain produces, then the counters for dropped, oversized, expired or waiting input.
 */
package com.elrania.raldatro.sensors

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MotionSynchronizerTest {
  private val ms = 1_000_000L
  private val v0 = listOf(0.0, 0.0, 0.0)
  private val v2 = listOf(2.0, 4.0, 6.0)

  /**
   * Adds the same time and values for every MountVector.
   */
  private fun MountMotionSynchronizer.vectors(nanos: Long, values: List<Double>) =
    MountVector.values().forEach { addVector(it, nanos, values) }

  @Test
  fun mountFrameWaitsForBracketsThenInterpolates() {
    val sync = MountMotionSynchronizer()
    sync.vectors(0, v0)
    // The second argument is when the attitude arrives. Its 10 ms time has no vector after it yet,
    // so the first drain is empty.
    sync.addAttitude(10 * ms, 12 * ms, listOf(0.0, 0.0, 0.0, 1.0))
    assertTrue(sync.drain(12 * ms).isEmpty())
    assertEquals(listOf("acceleration", "gravity", "rotation_rate"), sync.waitingFor)
    sync.vectors(20 * ms, v2)
    val frame = sync.drain(22 * ms).single()
    // 10 ms is halfway between the 0 ms and 20 ms samples: (0+2)/2=1, (0+4)/2=2, (0+6)/2=3.
    assertEquals(listOf(1.0, 2.0, 3.0), frame.acceleration)
    assertEquals(listOf(1.0, 2.0, 3.0), frame.rotationRate)
    assertEquals(0L to 20 * ms, frame.rotationRateTimestampBeforeNanos to frame.rotationRateTimestampAfterNanos)
  }

  @Test
  fun mountDropsStaleOutOfOrderGappedAndExpiredSamples() {
    val sync = MountMotionSynchronizer()
    val q = listOf(0.0, 0.0, 0.0, 1.0)
    sync.vectors(0, v0)
    sync.addVector(MountVector.ACCELERATION, 0, v2) // repeated time
    sync.addAttitude(0, 600 * ms, q) // 600 ms old
    assertEquals(2L, sync.droppedCount)
    sync.vectors(150 * ms, v2)
    // The nearest vectors are at 0 and 150 ms, 150 ms apart. The test expects this to count one
    // oversized bracket for each of the three vectors.
    sync.addAttitude(50 * ms, 150 * ms, q) // brackets 150 ms wide
    sync.addAttitude(40 * ms, 150 * ms, q) // older than the last attitude
    assertTrue(sync.drain(150 * ms).isEmpty())
    assertEquals(3L, sync.oversizedBrackets)
    sync.addAttitude(200 * ms, 200 * ms, q)
    // The 200 ms attitude gets no later vectors, and the test expects a drain at 301 ms to count
    // it as expired.
    assertTrue(sync.drain(301 * ms).isEmpty())
    assertEquals(1L, sync.expiredAttitudes)
    assertEquals(5L, sync.droppedCount)
  }

  @Test
  fun rawFramesFollowTheRotationGridAndRestartAfterAGap() {
    val sync = RawImuSynchronizer()
    sync.add(ImuVector.ACCELERATION, 0, 0, v0)
    sync.add(ImuVector.ROTATION_RATE, 0, 0, v0)
    sync.add(ImuVector.ACCELERATION, 40 * ms, 45 * ms, v2)
    sync.add(ImuVector.ROTATION_RATE, 45 * ms, 45 * ms, v2)
    val frames = sync.drain(45 * ms)
    // Frames step 20 ms from the first rotation sample. Acceleration at 20 ms is halfway between
    // the 0 ms and 40 ms samples.
    assertEquals(listOf(0L, 20 * ms, 40 * ms), frames.map { it.timestampNanos })
    assertEquals(listOf(1.0, 2.0, 3.0), frames[1].acceleration)
    assertEquals(v2, frames[2].acceleration)
    sync.add(ImuVector.ROTATION_RATE, 200 * ms, 200 * ms, v0)
    sync.add(ImuVector.ACCELERATION, 200 * ms, 200 * ms, v0)
    // After the gap, frames restart at 200 ms instead of continuing 60, 80, … and nothing is
    // counted dropped.
    assertEquals(listOf(200 * ms), sync.drain(200 * ms).map { it.timestampNanos })
    assertEquals(0L, sync.droppedCount)
  }

  @Test
  fun rawDropsStaleAndOutOfOrderSamplesAndExpiresWaitingFrames() {
    val sync = RawImuSynchronizer()
    // Arrives 600 ms after its time and is dropped. The repeat at 10 ms is dropped as well, giving
    // 2.
    sync.add(ImuVector.ROTATION_RATE, 0, 600 * ms, v0)
    sync.add(ImuVector.ROTATION_RATE, 10 * ms, 10 * ms, v0)
    sync.add(ImuVector.ROTATION_RATE, 10 * ms, 10 * ms, v0)
    assertEquals(2L, sync.droppedCount)
    assertTrue(sync.drain(10 * ms).isEmpty())
    assertEquals(listOf("acceleration"), sync.waitingFor)
    // The 10 ms frame is still missing acceleration 101 ms later, so it expires.
    assertTrue(sync.drain(111 * ms).isEmpty())
    assertEquals(1L, sync.expiredFrames)
  }

  @Test
  fun rawReferencesTakeGravityOfThreeAndQuaternionOfFourValues() {
    val sync = RawImuSynchronizer(withPlatformReference = true)
    val gravity = listOf(0.0, 0.0, 9.8)
    val quaternion = listOf(0.0, 0.0, 0.0, 1.0)
    sync.addReference(true, 0, 0, gravity)
    sync.addReference(false, 0, 0, quaternion)
    sync.add(ImuVector.ACCELERATION, 0, 0, v0)
    sync.add(ImuVector.ROTATION_RATE, 0, 0, v0)
    val first = sync.drain(0).single()
    assertEquals(gravity, first.referenceGravity)
    assertEquals(quaternion, first.referenceQuaternion)
    // `gravity + 0.0` has four values and `take(3)` leaves three. Both references are refused, so
    // the 20 ms frame is held at the first drain and released at 60 ms with null references.
    sync.addReference(true, 20 * ms, 20 * ms, gravity + 0.0)
    sync.addReference(false, 20 * ms, 20 * ms, quaternion.take(3))
    sync.add(ImuVector.ACCELERATION, 20 * ms, 20 * ms, v0)
    sync.add(ImuVector.ROTATION_RATE, 20 * ms, 20 * ms, v0)
    assertTrue(sync.drain(20 * ms).isEmpty())
    val second = sync.drain(60 * ms).single()
    assertNull(second.referenceGravity)
    assertNull(second.referenceQuaternion)
  }
}
