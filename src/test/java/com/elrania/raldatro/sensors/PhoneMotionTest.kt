/*
 * Drives DriftSensors through the JavaScript bridge and checks its calibration output. Sensors are
 * added to the SensorManager shadow and fed synthetic events. `calibrate` registers sensors,
 * grants location, optionally configures motion, then warms up, shows Record and starts
 * calibrating. `feed` then advances the main looper while sending events. It gathers the
 * observations from the `onCalibrationBatch` events whose `sessionId` matches the started session.
 * Sensors added in one `calibrate` call stay registered for the rest of the test.
 */
package com.elrania.raldatro.sensors

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.GnssCapabilities
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.elrania.raldatro.testing.JsApp
import com.elrania.raldatro.testing.Settled
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The phone-sensor mount calibration jobs, through DriftSensors with sensors fed to the SensorManager shadow. */
@RunWith(RobolectricTestRunner::class)
class PhoneMotionTest {
  private val app = JsApp()
  private val context = app.activity.get()
  private val sensors = context.getSystemService(SensorManager::class.java)!!
  /**
   * The four sensor types the platform estimator uses.
   */
  private val platform = intArrayOf(Sensor.TYPE_GAME_ROTATION_VECTOR, Sensor.TYPE_GRAVITY, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE)

  /** Adds the sensors, prepares GPS and Record, applies the motion options and starts calibrating. */
  private fun calibrate(vararg types: Int, options: Map<String, Any?>? = null): Settled {
    types.forEach { shadowOf(sensors).addSensor(ShadowSensor.newInstance(it)) }
    shadowOf(context.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    // Applied before the warmup and the start, so the calibration runs with these options.
    options?.let { app.call("DriftSensors", "configureMotionAsync", it) }
    app.call("DriftSensors", "startWarmupAsync", mapOf("revision" to 1.0, "maxAccuracyMeters" to 20.0, "source" to "default"))
    app.call("DriftSensors", "setRecordVisibleAsync", true)
    return app.call("DriftSensors", "startCalibrationAsync")
  }

  /** Feeds the sensors every 20 ms for 400 ms; gives the session's calibration observations. */
  private fun feed(started: Settled, vararg types: Int): List<Map<*, *>> {
    // 20 steps of 20 ms cover 400 ms. Timestamps are read after each idle, so they follow the
    // advanced clock.
    repeat(20) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
      val now = SystemClock.elapsedRealtimeNanos()
      types.forEach { type ->
        val sensor = sensors.getDefaultSensor(type)!!
        // Rotation vectors get an identity quaternion, and the uncalibrated gyroscope gets three
        // rates plus three zeros. Every other type, gyroscope included, gets 0.1, 0.2, 9.8.
        val values = when (type) {
          Sensor.TYPE_GAME_ROTATION_VECTOR -> floatArrayOf(0f, 0f, 0f, 1f)
          Sensor.TYPE_GYROSCOPE_UNCALIBRATED -> floatArrayOf(0.1f, 0.2f, 0.3f, 0f, 0f, 0f)
          else -> floatArrayOf(0.1f, 0.2f, 9.8f)
        }
        shadowOf(sensors).sendSensorEventToListeners(
          SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(now).setValues(values).build(), sensor)
      }
    }
    // The final 200 ms lets work scheduled by the last events run before the batches are read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    // Fails here if the start was rejected, because `value` is then null.
    val id = (started.value as Map<*, *>)["sessionId"]
    return app.events("onCalibrationBatch").filter { it.body!!["sessionId"] == id }
      .flatMap { it.body!!["events"] as List<*> }.map { it as Map<*, *> }
  }

  @Test
  fun platformEstimatorSendsMotion() {
    val motion = feed(calibrate(*platform), *platform).filter { it["type"] == "motion" }
    assertTrue(motion.isNotEmpty())
    assertEquals(listOf(0.0, 0.0, 0.0, 1.0), motion.last()["quaternion"])
    // 9.8f widens to about 9.8000002, within the 1e-5 tolerance.
    assertEquals(9.8, (motion.last()["gravity"] as List<*>)[2] as Double, 1e-5)
  }

  @Test
  fun rawEstimatorsSendImuAndRecordTheRawFile() {
    val raldatro = calibrate(*platform, options = mapOf("filtered" to false, "recordRaw" to true, "estimator" to "raldatro"))
    val imu = feed(raldatro, *platform).filter { it["type"] == "imu" }
    // Rounded to one decimal because the fed floats widen to values such as 0.10000000149.
    assertEquals(listOf(0.1, 0.2, 9.8), (imu.last()["acceleration"] as List<*>).map { Math.round((it as Double) * 10) / 10.0 })
    assertNull(imu.last()["referenceGravity"])
    app.call("DriftSensors", "configureMotionAsync", mapOf("filtered" to false, "recordRaw" to false, "estimator" to "fallback"))
    val fallback = feed(app.call("DriftSensors", "startCalibrationAsync"), *platform).filter { it["type"] == "imu" }
    assertEquals(listOf(0.0, 0.0, 0.0, 1.0), fallback.last()["referenceQuaternion"])
    assertEquals(3, (fallback.last()["referenceGravity"] as List<*>).size)
    // The first session's recording was closed by the second calibration; its writer drains in the background.
    val file = File(context.filesDir, "sensor-raw/${(raldatro.value as Map<*, *>)["sessionId"]}.jsonl")
    // The background writer finishes on its own thread, so this polls for up to 5 s until the file
    // has more than 40 rows.
    val deadline = System.currentTimeMillis() + 5_000
    while (System.currentTimeMillis() < deadline && !(file.exists() && file.readLines().size > 40)) Thread.sleep(20)
    val rows = file.readLines()
    assertTrue(rows[0].contains("raw-motion-v1"))
    assertTrue(rows.any { it.startsWith("[1,") } && rows.any { it.startsWith("[4,") })
  }

  @Test
  fun diagnosticsCaptureAddsGyroVibrationAndPhoneSections() {
    app.call("DriftSensors", "setDiagnosticsCaptureAsync", true)
    // Reports GNSS measurements as supported, so the diagnostics' `gnss` section should say
    // "available".
    shadowOf(context.getSystemService(LocationManager::class.java))
      .setGnssCapabilities(GnssCapabilities.Builder().setHasMeasurements(true).build())
    val types = platform + Sensor.TYPE_GYROSCOPE_UNCALIBRATED
    val sections = feed(calibrate(*types), *types).mapNotNull { it["nativeDiagnostics"] as? Map<*, *> }
    val gyro = sections.mapNotNull { it["gyro"] as? Map<*, *> }
    assertEquals("available", (sections.last { it["gnss"] != null }["gnss"] as Map<*, *>)["measurementStatus"])
    assertEquals("available", gyro.last()["uncalibratedStatus"])
    val sample = gyro.flatMap { it["calibratedSamples"] as List<*> }.last() as Map<*, *>
    // These calibrated gyro samples come from TYPE_GYROSCOPE, which `feed` gives 0.1, 0.2, 9.8.
    assertEquals(listOf(0.1, 0.2, 9.8), (sample["values"] as List<*>).map { Math.round((it as Double) * 10) / 10.0 })
    assertTrue(gyro.any { (it["uncalibratedSamples"] as List<*>).isNotEmpty() })
    assertTrue(sections.any { (it["motionPipeline"] as? Map<*, *>)?.get("version") == "motion-pipeline-v1" })
    assertTrue(sections.any { (it["phone"] as? Map<*, *>)?.get("version") == "phone-evidence-v1" })
  }

  @Test
  fun missingSensorRefusesCalibrationAndASilentOneIsNamed() {
    val raw = mapOf("filtered" to false, "recordRaw" to false, "estimator" to "raldatro")
    // With the raw options and only an accelerometer, the start is rejected.
    assertEquals("ERR_CALIBRATION_START", calibrate(Sensor.TYPE_ACCELEROMETER, options = raw).code)
    // The accelerometer added above is still registered but is never fed here, so it is the silent
    // sensor named below.
    val observations = feed(calibrate(Sensor.TYPE_GYROSCOPE), Sensor.TYPE_GYROSCOPE)
    assertTrue(observations.none { it["type"] == "imu" })
    assertTrue(observations.any { it["type"] == "sensor" && it["missingSensors"] == listOf("accelerometer") })
    // Frames waiting for the silent accelerometer expire, and health counts them.
    val health = (app.events("onCalibrationBatch").last().body!!["nativeMetadata"] as Map<*, *>)["sensorHealth"] as Map<*, *>
    assertTrue(health["expiredAttitudes"] as Long > 0)
  }
}
