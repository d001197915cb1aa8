/*
 * Covers the DriftSensors module's capability queries, motion setup, mount calibration, runs,
 * track sessions in the background and teardown, all through JsApp calls. Each test starts with
 * location and notification permissions granted and both motion sensors registered before JsApp is
 * created. drive simulates time passing in 20 ms steps with optional motion and a 1 Hz GPS fix.
 * calibrating is the shared setup: raw IMU, visible Record screen, warmup, 4 s of fixes, then a
 * calibration whose session id the tests reuse.
 */
package com.elrania.raldatro.sensors

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.media.ToneGenerator
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import com.elrania.raldatro.testing.JsApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToneGenerator
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DriftSensorsModuleTest {
  private val context = RuntimeEnvironment.getApplication()
  private val sensors = context.getSystemService(SensorManager::class.java)!!
  private val locations = context.getSystemService(LocationManager::class.java)!!
  private val motion = listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE)
  private val rawImu = mapOf("filtered" to false, "recordRaw" to false, "estimator" to "raldatro")
  private val policy = mapOf("revision" to 1.0, "maxAccuracyMeters" to 20.0, "source" to "default")
  /**
   * Half of Long.MIN_VALUE makes now − lastFixNanos exceed 1 s on the first step without
   * overflowing (about 4.6e18 plus now), so drive's first step always sends a fix.
   */
  private var lastFixNanos = Long.MIN_VALUE / 2
  /**
   * Created in start() only after permissions and sensors are in place.
   */
  private lateinit var app: JsApp

  @Before
  fun start() {
    shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
    motion.forEach { shadowOf(sensors).addSensor(ShadowSensor.newInstance(it)) }
    app = JsApp()
  }

  private fun call(function: String, vararg args: Any?) = app.call("DriftSensors", function, *args)

  /**
   * Fails the test if the call is rejected, putting the rejection message in the failure text, and
   * returns only the resolved value.
   */
  private fun value(function: String, vararg args: Any?): Any? =
    call(function, *args).also { assertTrue("$function: ${it.message}", it.resolved) }.value

  /**
   * Casts the receiver to a map, so the call fails if a result is not one.
   */
  private fun Any?.map(key: String) = (this as Map<*, *>)[key]

  /** Lets [ms] pass in 20 ms steps, each with phone motion if [moving], and a GPS fix every second. */
  private fun drive(ms: Long, moving: Boolean = true) = repeat((ms / 20).toInt()) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    val now = SystemClock.elapsedRealtimeNanos()
    // Each step's accelerometer and gyroscope events share the same timestamp, now.
    if (moving) motion.map { sensors.getDefaultSensor(it)!! }.forEach { sensor ->
      val event = SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(now)
        .setValues(floatArrayOf(0.1f, 0.2f, 9.8f)).build()
      shadowOf(sensors).sendSensorEventToListeners(event, sensor)
    }
    // With 20 ms steps, a fix goes out on the first step and then every 50th step. Its 4 m
    // accuracy is within the policy's 20 m.
    if (now - lastFixNanos >= 1_000_000_000L) {
      lastFixNanos = now
      shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 48.1
        longitude = 11.5
        accuracy = 4f
        speed = 12f
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = now
      })
    }
  }

  /** Raw-IMU motion, GPS prepared on a visible Record screen, and a mount calibrating: its session id. */
  private fun calibrating(): String {
    value("configureMotionAsync", rawImu)
    value("setRecordVisibleAsync", true)
    value("startWarmupAsync", policy)
    // 4 s of steps send four fixes (at about 20, 1 020, 2 020 and 3 020 ms) without motion, enough
    // to make GPS ready before calibrating.
    drive(4_000, moving = false)
    return value("startCalibrationAsync").map("sessionId") as String
  }

  @Test
  fun capabilityQueries() {
    listOf(
      "supportsEnclosures", "supportsSessionMount", "supportsGyroTiming", "supportsRawImu",
      "supportsContinuousImuFallback", "supportsNativeDiagnostics", "supportsDiagnosticsCapture",
      "supportsTrackSessionContinuity",
    ).forEach { assertEquals(it, true, value(it)) }
    assertEquals(DriftGpsSession.LOCATION_REQUEST_INTERVAL_MS, value("getLocationRequestIntervalMs"))
    assertEquals("phone", value("getMeasurementSources").map("motion").map("kind"))
    val readiness = value("getReadiness")
    assertEquals(true, readiness.map("gyroscope"))
    // The default estimator needs the fused sensors this phone lacks; the raw IMU needs only these two.
    assertEquals(false, readiness.map("calibratedMount"))
    assertEquals(true, readiness.map("rawImuMount"))
    assertEquals(Build.MODEL, value("getDeviceModelAsync"))
  }

  @Test
  fun phoneMotionSetup() {
    value("preparePhoneMotionAsync", true)
    // Both sensors are served by one distinct listener, and preparing with false unregisters it.
    assertEquals(1, shadowOf(sensors).listeners.distinct().size)
    value("preparePhoneMotionAsync", false)
    assertTrue(shadowOf(sensors).listeners.isEmpty())
    assertEquals("Invalid motion estimator.", call("configureMotionAsync", rawImu + ("estimator" to "x")).message)
    value("configureMotionAsync", rawImu)
    // Once raw IMU is configured, the calibrated mount counts as ready on this phone.
    assertEquals(true, value("getReadiness").map("calibratedMount"))
    value("setDiagnosticsCaptureAsync", true)
    // Outside a run there is nothing to shed.
    assertEquals(false, value("shedRunDiagnosticsAsync"))
  }

  @Test
  fun mountCalibration() {
    val id = calibrating()
    drive(500)
    // After 500 ms of motion, restarting keeps the same session id and returns the motion already
    // buffered.
    val restarted = value("restartCalibrationAsync", id)
    assertEquals(id, restarted.map("sessionId"))
    assertTrue((restarted.map("prebuffer") as List<*>).isNotEmpty())
    value("playCalibrationCueAsync", "ready")
    // The "ready" cue plays exactly one tone, of type TONE_PROP_ACK.
    assertEquals(ToneGenerator.TONE_PROP_ACK, ShadowToneGenerator.getPlayedTones().single().type())
    value("finishCalibrationAsync", id)
    // After finishing, 200 ms without motion makes a restart fail with ERR_MOTION_NOT_READY. After
    // stopCalibrationAsync, the restart fails with ERR_CALIBRATION_RESTART instead, and neither
    // failure emits onCalibrationError.
    drive(200, moving = false)
    assertEquals("ERR_MOTION_NOT_READY", call("restartCalibrationAsync", id).code)
    value("stopCalibrationAsync")
    assertEquals("ERR_CALIBRATION_RESTART", call("restartCalibrationAsync", id).code)
    assertTrue(app.events("onCalibrationError").isEmpty())
  }

  @Test
  fun recordingRuns() {
    val id = calibrating()
    drive(200)
    value("setDiagnosticsCaptureAsync", true)
    assertEquals(id, value("startCalibratedAsync", id).map("sessionId"))
    // Motion settings sent during a run come back with this message instead of applying to the
    // running mount.
    assertEquals("Sensor settings take effect at the next calibration.", call("configureMotionAsync", rawImu).message)
    // Inside a run, shedding diagnostics reports true, unlike the false outside a run in
    // phoneMotionSetup.
    assertEquals(true, value("shedRunDiagnosticsAsync"))
    drive(500)
    assertTrue(app.events("onBatch").isNotEmpty())
    val stopped = value("stopAsync")
    assertTrue(stopped.map("stoppedAtMs") is Double)
    drive(200)
    // A second run on the same mount, with the GPS policy JavaScript passes.
    assertEquals(id, value("startConfiguredAsync", id, policy).map("sessionId"))
    drive(200)
    assertTrue(value("stopAsync").map("events") is List<*>)
  }

  @Test
  fun trackSessionOutlivesTheBackground() {
    val id = calibrating()
    // A 30 s GPS grace period does not end a track session in the background.
    value("startWarmupAsync", policy + ("configurationFingerprint" to "fnv1a32:0000abcd") + ("readiness" to mapOf(
      "requiredFixCount" to 3, "requiredDurationMs" to 3_000, "maxFixAgeMs" to 2_000, "maxFixGapMs" to 2_000, "gracePeriodMs" to 30_000)))
    value("setBackgroundGpsEnabledAsync", true)
    value("setTrackSessionEnabledAsync", true)
    drive(200)
    // Pausing and stopping the activity puts the app in the background while drive keeps sending
    // motion and fixes.
    app.activity.pause().stop()
    // Counts the batches delivered before backgrounding, so any batch emitted in the background
    // would show up as a difference.
    val delivered = app.events("onCalibrationBatch").size
    drive(31_000)
    assertTrue(app.events("onCalibrationError").isEmpty())
    app.activity.restart().start().resume()
    drive(200)
    // Batches are held until JavaScript collects what was measured in the background.
    assertEquals(delivered, app.events("onCalibrationBatch").size)
    val held = value("resumeCalibrationAsync", id)
    // The held events come back as the resume result instead of as onCalibrationBatch events.
    assertTrue((held.map("events") as List<*>).size >= 50)
    drive(200)
    assertTrue(app.events("onCalibrationBatch").size > delivered)
    value("startCalibratedAsync", id)
  }

  @Test
  fun calibrationRefusedWithoutGps() {
    value("configureMotionAsync", rawImu)
    value("setRecordVisibleAsync", true)
    // Without startWarmupAsync, calibration is refused even with raw IMU configured and the Record
    // screen visible.
    val refused = call("startCalibrationAsync")
    assertEquals("ERR_CALIBRATION_START", refused.code)
    assertEquals("Prepare GPS before calibrating.", refused.message)
  }

  @Test
  fun lostLocationEndsTheRunAndItsEventsWait() {
    val id = calibrating()
    drive(200)
    value("startCalibratedAsync", id)
    drive(150)
    // Location is switched off 150 ms into the run, and within the next 150 ms exactly one onError
    // is emitted.
    shadowOf(locations).setLocationEnabled(false)
    drive(150)
    assertEquals(1, app.events("onError").size)
    assertEquals("ERR_CALIBRATED_CAPTURE_START", call("startCalibratedAsync", id).code)
    // The ended run refuses to restart, yet stopAsync still returns the events it measured.
    assertTrue((value("stopAsync").map("events") as List<*>).isNotEmpty())
    shadowOf(locations).setLocationEnabled(true)
    value("startWarmupAsync", policy)
    drive(4_000)
    // The mount survives the lost run: after location returns and a new 4 s warmup, the same
    // session id starts again.
    value("startCalibratedAsync", id)
  }

  @Test
  fun expiredLeaseEndsTheMount() {
    val id = calibrating()
    value("setBackgroundGpsEnabledAsync", true)
    value("setTrackSessionEnabledAsync", true)
    app.activity.pause().stop()
    // Six minutes pass in the background with no motion or fixes sent, ending the mount with this
    // message. A later resume of the id is refused.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
    assertEquals("The track session expired. Align the heading again.", app.events("onCalibrationError").single().body.map("message"))
    app.activity.restart().start().resume()
    assertFalse(call("resumeCalibrationAsync", id).resolved)
  }

  @Test
  fun destroyedHostReleasesSensorsAndGps() {
    calibrating()
    value("setBackgroundGpsEnabledAsync", true)
    // Destroying the host unregisters the motion listeners, removes the GPS requests and stops
    // DriftGpsService, all without an onCalibrationError.
    app.host.destroy()
    assertTrue(shadowOf(sensors).listeners.isEmpty())
    assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    assertEquals(DriftGpsService::class.java.name, shadowOf(context).nextStoppedService.component?.className)
    assertTrue(app.events("onCalibrationError").isEmpty())
  }
}
