/*
 * Keeps the GPS session alive in the background as a foreground service of type location. It reads
 * the session through the companion's shared session field, which DriftGpsSession sets before it
 * starts the service. A start posts a notification built from the session's text. A Stop tap comes
 * back as a start with ACTION_STOP, which ends the session and stops the service. onDestroy
 * reports back through serviceEnded.
 */
package com.elrania.raldatro.sensors

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/**
 * Foreground service (type location) that keeps the GPS session running in the background. Its
 * notification shows the track session's remaining time and a Stop action routed back to the
 * session.
 */
class DriftGpsService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val current = session
        // Stop is handled before the session check, so a tap stops the service even when no
        // session is set.
        if (intent?.action == ACTION_STOP) {
            current?.stopFromNotification()
            stopSelf()
            return START_NOT_STICKY
        }
        // The session clears hasForegroundService once it no longer wants the service, so a start
        // that arrives after that stops the service instead of posting the notification.
        if (current == null || !current.hasForegroundService) {
            stopSelf()
            return START_NOT_STICKY
        }
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification(this, current.notificationText()),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
        )
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Clearing the session's flag lets a later updateService start the service again.
        session?.serviceEnded()
        super.onDestroy()
    }

    companion object {
        const val CHANNEL_ID = "raldatro-gps"
        const val NOTIFICATION_ID = 4_107
        const val ACTION_STOP = "com.elrania.raldatro.sensors.STOP_GPS"

        /** The session that started the service; the service reports back to it. */
        internal var session: DriftGpsSession? = null

        fun notification(context: Context, text: String): Notification {
            // Request code 0 with FLAG_UPDATE_CURRENT gives every notification built here the same
            // Stop PendingIntent.
            val stop = PendingIntent.getService(
                context,
                0,
                Intent(context, DriftGpsService::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // setOnlyAlertOnce keeps reposts with new text from alerting again.
            return NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("Raldatro GPS")
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(0, "Stop", stop)
                .build()
        }
    }
}
