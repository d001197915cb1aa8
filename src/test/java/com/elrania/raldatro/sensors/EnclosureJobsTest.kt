package com.elrania.raldatro.sensors

import android.Manifest
import android.location.LocationManager
import android.os.Looper
import com.elrania.raldatro.testing.JsApp
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EnclosureJobsTest {
    private val app = JsApp()
    private val enclosure = EnclosureStandIn()

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun call(function: String, vararg args: Any?) =
        app.call("DriftSensors", function, *args).also { assertTrue("$function: ${it.message}", it.resolved) }.value

    @Suppress("UNCHECKED_CAST")
    private fun state() = call("getDeviceStateAsync") as Map<String, Any?>

    /**
     * Returns null when the state has no device.
     */
    private fun deviceId(state: Map<String, Any?>) = (state["device"] as Map<*, *>?)?.get("deviceId")

    private fun connect(): Map<String, Any?> {
        call("setDeviceContextAsync", "car-1")
        call("scanDevicesAsync")
        idle(200)
        call("connectDeviceAsync", enclosure.address)
        idle(500)
        return state()
    }

    @Test
    fun scanListsTheEnclosureInDeviceStateUntilStopped() {
        call("setDeviceContextAsync", "car-1")
        call("scanDevicesAsync")
        idle(200)
        val listed = app.events("onDeviceState").last().body!!
        assertEquals(true, listed["scanning"])
        assertEquals(listOf(enclosure.address), (listed["devices"] as List<*>).map { (it as Map<*, *>)["address"] })
        call("stopDeviceScanAsync")
        assertEquals(false, state()["scanning"])
    }

    @Test
    fun connectReadsInfoSubscribesAndSynchronizesTheClock() {
        val state = connect()
        assertEquals("connected", state["state"])
        assertEquals("enclosure-1", deviceId(state))
        assertEquals(true, state["synchronized"])
        // acceptedExchanges arrives as an Int. Above zero means at least one clock exchange
        // passed, which goes with synchronized being true.
        assertTrue(((state["clockTiming"] as Map<*, *>)["acceptedExchanges"] as Int) > 0)
        assertEquals("bluetooth", ((state["measurementSources"] as Map<*, *>)["motion"] as Map<*, *>)["kind"])
    }

    @Test
    fun disconnectStopsReconnectingButADroppedLinkReconnects() {
        connect()
        // A dropped link shows reconnecting within 10 ms and is connected again within 2 s. An
        // explicit disconnect instead stays disconnected after 3 s and turns autoReconnect off.
        enclosure.drop()
        idle(10)
        assertEquals("reconnecting", state()["state"])
        idle(2_000)
        assertEquals("connected", state()["state"])
        call("disconnectDeviceAsync")
        idle(3_000)
        assertEquals("disconnected", state()["state"])
        assertEquals(false, state()["autoReconnect"])
    }

    @Test
    fun savedEnclosureIsRestoredAndReconnectedAfterRebinding() {
        connect()
        // The saved enclosure belongs to a car: car-2 has none, and switching back to car-1
        // restores enclosure-1 and reconnects it within 500 ms.
        call("setDeviceContextAsync", "car-2")
        assertEquals(null, state()["savedDevice"])
        call("setDeviceContextAsync", "car-1")
        assertEquals("enclosure-1", (state()["savedDevice"] as Map<*, *>)["deviceId"])
        idle(500)
        assertEquals("connected", state()["state"])
    }

    private fun calibrate(): String {
        // Permission and location services are set up before connecting, so the warmup below can
        // start. The policy here allows 10 m.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        connect()
        call("setRecordVisibleAsync", true)
        call("startWarmupAsync", mapOf("revision" to 1.0, "maxAccuracyMeters" to 10.0, "source" to "default"))
        @Suppress("UNCHECKED_CAST")
        val started = call("startCalibrationAsync") as Map<String, Any?>
        // 3.5 s lets the enclosure deliver IMU samples and fixes into the calibration's
        // onCalibrationBatch events.
        idle(3_500)
        return started["sessionId"] as String
    }

    @Test
    fun enclosureIsTheMountSourceForMotionAndLocation() {
        calibrate()
        // Flattens every batch's events into one list of observation maps.
        val observations = app.events("onCalibrationBatch").flatMap { it.body!!["events"] as List<*> }.map { it as Map<*, *> }
        val imu = observations.filter { it["type"] == "imu" }
        assertTrue(imu.isNotEmpty())
        assertTrue(imu.all { it["sourceKind"] == "bluetooth" && it["sourceId"] == "enclosure-1" })
        // The last sample's z acceleration must be 9.81 within 0.01.
        assertEquals(9.81, (imu.last()["acceleration"] as List<*>)[2] as Double, 0.01)
        val locations = observations.filter { it["type"] == "location" }
        assertTrue(locations.isNotEmpty() && locations.all { (it["source"] as Map<*, *>)["kind"] == "bluetooth" && it["latitude"] == 47.6 })
    }

    @Test
    fun aRunRefusesAnotherEnclosureAndAnotherCar() {
        val session = calibrate()
        call("startCalibratedAsync", session)
        // During a run, connecting another address is refused with this message, and switching the
        // car is refused too. The connection stays up.
        val other = app.call("DriftSensors", "connectDeviceAsync", "C0:FF:EE:00:00:02")
        assertEquals("Finish the recording before connecting a different enclosure.", other.message)
        val car = app.call("DriftSensors", "setDeviceContextAsync", "car-2")
        assertEquals("Finish the recording before changing cars.", car.message)
        assertEquals("connected", state()["state"])
        assertFalse(car.resolved)
    }
}
