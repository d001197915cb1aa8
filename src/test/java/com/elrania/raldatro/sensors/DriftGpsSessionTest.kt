package com.elrania.raldatro.sensors

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import expo.modules.kotlin.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The session's own rules that the module's jobs do not reach: enclosure fixes and the notification's time. */
@RunWith(RobolectricTestRunner::class)
class DriftGpsSessionTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val locations = mutableListOf<Location>()
    private val promise = object : Promise {
        override fun resolve(value: Any?) = Unit
        override fun reject(code: String, message: String?, cause: Throwable?) = error("rejected")
    }

    private fun session(external: Boolean) = DriftGpsSession(app).apply {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        setForeground(true)
        setVisible(true)
        useExternal(external)
        setOnLocation { location, _ -> locations += location }
        start(GpsPolicy(1, 20.0, "default"), promise)
    }

    @Test
    fun enclosureFixesAreLocationsOfTheirOwnProvider() {
        val gps = session(external = true)
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        assertTrue(manager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val now = SystemClock.elapsedRealtimeNanos()
        val fix = EnclosureProtocol.Fix(1, 0, true, 48.1, 11.5, null, 90.0, 4.0, null, null)
        gps.offerExternal(fix, now - 100_000_000L, now)
        val location = locations.single()
        assertEquals("raldatro-enclosure", location.provider)
        assertEquals(now - 100_000_000L, location.elapsedRealtimeNanos)
        assertFalse(location.hasSpeed())
        assertTrue(location.hasBearing() && location.hasAccuracy())
        assertNull(gps.locationDiagnostics(location))

        gps.useExternal(false)
        assertEquals(1, manager.getLocationRequests(LocationManager.GPS_PROVIDER).size)
    }

    @Test
    fun notificationShowsTheTrackSessionsRemainingTime() {
        val gps = session(external = false)
        gps.setBackgroundEnabled(true)
        assertTrue(gps.hasForegroundService)
        gps.setTrackSession(true, 240_000.0)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val text = notifications.allNotifications.last().extras.getString("android.text")
        assertTrue(text, text!!.contains("4 min"))
    }
}
