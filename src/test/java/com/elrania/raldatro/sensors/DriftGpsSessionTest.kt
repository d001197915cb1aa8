/*
 * Drives a DriftGpsSession directly, without the module or JsApp, through start, background
 * continuation and a track session, then reads the text of the last posted notification. The order
 * matters: foreground, visibility and the warmup start come first, background GPS must yield a
 * foreground service, and only then is the track session's duration set.
 */
package com.elrania.raldatro.sensors

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import expo.modules.kotlin.Promise
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The session's own rule that the module's jobs do not reach: the notification's time. */
@RunWith(RobolectricTestRunner::class)
class DriftGpsSessionTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Resolving does nothing and rejecting throws, so a refused start fails the test at once
     * instead of leaving the session half started.
     */
    private val promise = object : Promise {
        override fun resolve(value: Any?) = Unit
        override fun reject(code: String, message: String?, cause: Throwable?) = error("rejected")
    }

    @Test
    fun notificationShowsTheTrackSessionsRemainingTime() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val gps = DriftGpsSession(app).apply {
            setForeground(true)
            setVisible(true)
            start(GpsPolicy(1, 20.0, "default"), promise)
        }
        gps.setBackgroundEnabled(true)
        // The foreground service has to exist before the track session is set, otherwise there is
        // no notification to update.
        assertTrue(gps.hasForegroundService)
        // 240 000 ms is 4 minutes, which is why the text must contain "4 min".
        gps.setTrackSession(true, 240_000.0)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // "android.text" is the key under which a notification's content text is stored in its
        // extras.
        val text = notifications.allNotifications.last().extras.getString("android.text")
        assertTrue(text, text!!.contains("4 min"))
    }
}
