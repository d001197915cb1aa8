/*
 * Exercises the DriftSensors module's GPS preparation, runs, background continuation and grace
 * period through JavaScript-style calls on JsApp. Results come back as settled calls, and GPS
 * state is followed through the onGpsStatus events. The helpers build on each other: warm grants
 * location and shows the Record screen before starting the warmup, fix advances the main looper
 * and then simulates a phone fix, and mount starts a calibration. run chains them in the order a
 * run needs: warmup, mount, three good fixes, fresh motion, and then startCalibratedAsync.
 */
package com.elrania.raldatro.sensors

import android.Manifest
import android.app.NotificationManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.elrania.raldatro.testing.JsApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DriftSensorsGpsJobsTest {
    private val app = JsApp()
    private val context = app.activity.get().application
    /**
     * Numbers are Doubles because the bridge delivers them that way. preparesGps shows that a
     * fractional revision such as 1.5 is refused.
     */
    private val policy = mapOf("revision" to 1.0, "maxAccuracyMeters" to 20.0, "source" to "default")

    private fun call(function: String, vararg args: Any?) = app.call("DriftSensors", function, *args)
    /**
     * Advancing the main looper also moves SystemClock and the wall clock forward, so fixes and
     * sensor events built afterwards carry later times.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Lists each onGpsStatus state in the order it was emitted. The tests read it with distinct()
     * for the sequence or last() for the current state.
     */
    private fun states() = app.events("onGpsStatus").map { it.body!!["state"] }

    private fun warm() {
        // Without the permission, preparesGps shows that startWarmupAsync is rejected with
        // ERR_GPS_START.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        call("setRecordVisibleAsync", true)
        assertTrue(call("startWarmupAsync", policy).resolved)
    }

    /** A phone fix measured now, 1.5 s after the previous one. */
    private fun fix(accuracy: Float) {
        // Advancing first gives each fix a later time than the previous one. Three fixes therefore
        // span 4.5 s.
        idle(1_500)
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.1
            longitude = 11.5
            this.accuracy = accuracy
            // Both timestamps come from the already advanced clock, so the fix has no age when it
            // is delivered.
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(location)
        // Runs the listener callbacks posted for the simulated location, so the module has judged
        // the fix before the caller continues.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val motion = context.getSystemService(SensorManager::class.java)!!
    /**
     * Registers an accelerometer and a gyroscope with the shadow SensorManager, so motion events
     * can be sent to whatever listeners the module registers.
     */
    private val sensors = listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE).map { type ->
        ShadowSensor.newInstance(type).also { shadowOf(motion).addSensor(it) }
    }

    /** Fresh accelerometer and gyroscope readings for the mount session. */
    private fun feedMotion() = repeat(8) {
        idle(10)
        sensors.forEach { sensor ->
            shadowOf(motion).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(SystemClock.elapsedRealtimeNanos())
                    .setValues(floatArrayOf(0f, 0f, 9.8f)).build(),
            )
        }
    }

    /** A phone mount calibration with raw IMU; returns its session id. */
    private fun mount(): String {
        call("configureMotionAsync", mapOf("filtered" to true, "recordRaw" to false, "estimator" to "raldatro"))
        // Calibration needs the warmup started but not ready GPS: the run-start test mounts before
        // any fix is sent.
        val started = call("startCalibrationAsync")
        assertTrue(started.message, started.resolved)
        return (started.value as Map<*, *>)["sessionId"] as String
    }

    /** A run started on ready GPS. */
    private fun run(): Map<*, *> {
        warm()
        val session = mount()
        repeat(3) { fix(5f) }
        feedMotion()
        val started = call("startCalibratedAsync", session)
        assertTrue(started.message, started.resolved)
        return started.value as Map<*, *>
    }

    @Test
    fun preparesGps() {
        // Before warm() there is neither a permission nor a visible Record screen, so the warmup
        // is refused.
        assertEquals("ERR_GPS_START", call("startWarmupAsync", policy).code)
        warm()
        assertEquals("ERR_GPS_START", call("startWarmupAsync", policy + ("revision" to 1.5)).code)
        // A 50 m fix exceeds the policy's 20 m limit. After it and three 5 m fixes, the distinct
        // states are preparing, weak and ready.
        fix(50f)
        repeat(3) { fix(5f) }
        assertEquals(listOf("preparing", "weak", "ready"), states().distinct())
        assertEquals("ready", (call("getGpsStatus").value as Map<*, *>)["state"])
        assertEquals(48.1, (call("getLiveLocationAsync").value as Map<*, *>)["latitude"])
        // A stricter policy while running re-judges the 5 m fixes before answering.
        val stricter = call("startWarmupAsync", policy + ("maxAccuracyMeters" to 4.0)).value as Map<*, *>
        // Both the returned state and the last event are weak, because the 5 m fixes fail the 4 m
        // limit.
        assertEquals("weak" to "weak", stricter["state"] to states().last())
        call("stopWarmupAsync")
        assertEquals("off", states().last())
    }

    @Test
    fun runStartsOnlyOnReadyGpsAndFailsWhenLocationIsLost() {
        warm()
        val session = mount()
        feedMotion()
        // A mounted session with motion but no qualifying fixes is refused a run.
        assertEquals("ERR_GPS_NOT_READY", call("startCalibratedAsync", session).code)
        repeat(3) { fix(5f) }
        feedMotion()
        val started = call("startCalibratedAsync", session)
        // The count comes back as an Int, not a Double, and equals the three 5 m fixes sent.
        assertEquals(3, (started.value as Map<*, *>).let { it["gpsPreparation"] as Map<*, *> }["qualifyingFixCount"])

        // Revoking the permission mid-run produces, within 200 ms, exactly one onError with this
        // message and a final error state.
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        idle(200)
        val message = "Recording stopped because precise location became unavailable."
        assertEquals(message, app.events("onError").single().body!!["message"])
        assertEquals("error", states().last())
    }

    @Test
    fun backgroundContinuationRunsAServiceWhoseStopEndsTrackSessionAndRun() {
        run()
        call("setTrackSessionEnabledAsync", true)
        val notifications = context.getSystemService(NotificationManager::class.java)!!
        // With notifications disabled, background GPS is refused (a code is set). Once they are
        // enabled, the same call resolves.
        shadowOf(notifications).setNotificationsEnabled(false)
        assertTrue(call("setBackgroundGpsEnabledAsync", true).code != null)
        shadowOf(notifications).setNotificationsEnabled(true)
        assertTrue(call("setBackgroundGpsEnabledAsync", true).resolved)

        val intent = shadowOf(context).nextStartedService
        // Replays the intent the module started into a real service instance, so its foreground
        // notification and stop action exist.
        val service = Robolectric.buildService(DriftGpsService::class.java, intent).create().startCommand(0, 1).get()
        val stop = shadowOf(service).lastForegroundNotification.actions.single()
        // A second service instance receives the stop action's saved intent. This ends the track
        // session and the run, sending the same message on onError and onCalibrationError and
        // leaving GPS off and marked manuallyStopped.
        Robolectric.buildService(DriftGpsService::class.java, shadowOf(stop.actionIntent).savedIntent).create()
            .startCommand(0, 2)
        val message = "The track session was stopped from its notification."
        assertEquals(message, app.events("onError").single().body!!["message"])
        assertEquals(message, app.events("onCalibrationError").single().body!!["message"])
        assertEquals("off", states().last())
        assertEquals(true, (call("getGpsStatus").value as Map<*, *>)["manuallyStopped"])
    }

    @Test
    fun gracePeriodTurnsGpsOffAfterRecordIsLeft() {
        warm()
        call("setRecordVisibleAsync", false)
        // With the default policy, GPS is still preparing 299 s after the Record screen is left,
        // and is off by 300.5 s.
        idle(299_000)
        assertEquals("preparing", states().last())
        idle(1_500)
        assertEquals("off", states().last())
    }

    @Test
    fun enclosureFixesPrepareGpsInsteadOfThePhone() {
        val enclosure = EnclosureStandIn()
        call("setDeviceContextAsync", "car-1")
        call("scanDevicesAsync")
        idle(200)
        call("connectDeviceAsync", enclosure.address)
        idle(500)
        warm()
        // 3.5 s lets the enclosure deliver enough fixes for a ready state with source bluetooth at
        // latitude 47.6, while the phone's own fixes are never requested.
        idle(3_500)
        val status = call("getGpsStatus").value as Map<*, *>
        assertEquals("ready" to "bluetooth", status["state"] to status["source"])
        assertEquals(47.6, (call("getLiveLocationAsync").value as Map<*, *>)["latitude"])
        val phone = shadowOf(context.getSystemService(LocationManager::class.java))
        // No GPS location request is registered with the phone's LocationManager while the
        // enclosure supplies the fixes.
        assertTrue(phone.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    }
}
