/*
 * Runs phone GPS or enclosure fixes through GpsReadiness and GpsUpdateRate and reports the result
 * as a state string plus a snapshot map sent to onStatus. start needs precise permission and
 * location turned on. stop, fail, a rejected start of nothing and an expired grace lease all end
 * in turnOff. A 250 ms main-thread tick catches changes that depend on time alone. Screen,
 * foreground, recording and track-session changes feed GpsGraceLease. Background continuation,
 * running and foreground together decide when DriftGpsService is started through the shared
 * session field. The setOn callbacks do nothing until set, so they belong before start.
 */
package com.elrania.raldatro.sensors

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationListenerCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.location.LocationRequestCompat
import expo.modules.kotlin.Promise

/**
 * The GPS session behind the module: phone or enclosure fixes judged by GpsReadiness, the grace
 * period after Record is left, and the foreground service that keeps GPS on in the background.
 * Every call arrives on the main thread.
 */
class DriftGpsSession(private val context: Context) {
    /**
     * Both the tick and the location listener run on this main-looper handler's thread, so the
     * fields need no locking.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val grace = GpsGraceLease()
    private val rate = GpsUpdateRate()
    private val diagnostics = GnssDiagnostics(context)
    private val tracking = CalibrationGnssTracking(context)
    private var readiness: GpsReadiness? = null
    /**
     * "off" and "error" mean stopped (see running()); start sets "preparing", and later values
     * come from GpsReadiness.state.
     */
    private var state = "off"
    private var failure: String? = null
    private var phoneUpdates = false
    private var trackSession = false
    /**
     * Only used for the notification text, rounded up to whole minutes.
     */
    private var trackRemainingMs: Double? = null
    /**
     * The text last posted, so updateNotification can skip a repost when nothing changed.
     */
    private var notificationText: String? = null
    private var usesEnclosure: () -> Boolean = { false }
    private var onStatus: (Map<String, Any?>) -> Unit = {}
    private var onFailure: (String) -> Unit = {}
    private var onTrackStop: () -> Unit = {}
    private var onLocation: (Location, Long) -> Unit = { _, _ -> }

    var recordVisible = false
        private set
    var foreground = false
        private set
    var backgroundEnabled = false
        private set
    var hasForegroundService = false
        private set
    var external = false
        private set
    /**
     * Passes enteringRecord = false, so a recording change can start or stop the grace lease but
     * never re-enters Record or resets the manual-stop flag.
     */
    var recording = false
        set(value) {
            field = value
            updateGrace(enteringRecord = false)
        }
    /**
     * Tracking is told the mount together with whether GPS is running, and turnOff and start
     * repeat that call with false and true.
     */
    var mountSession: String? = null
        set(value) {
            field = value
            tracking.update(value, running())
        }

    /**
     * The fix's validity comes from its coordinate ranges; its arrival time is read from the same
     * elapsed clock as nowMs.
     */
    private val listener = LocationListenerCompat { location ->
        receive(location, SystemClock.elapsedRealtimeNanos(), location.latitude in -90.0..90.0 &&
            location.longitude in -180.0..180.0)
    }

    // Staleness and the grace deadline depend on time alone, so they are checked on a tick.
    private val tick = object : Runnable {
        // The chain ends once the session is stopped; turnOff also removes the pending callback.
        override fun run() {
            if (!running()) return
            // Expiry turns GPS off without calling manualStop, so manuallyStopped keeps its value.
            if (grace.expired(nowMs())) {
                grace.clear()
                turnOff("off")
                return
            }
            // Publishes a state change that came from time passing, such as a fix growing stale,
            // then reschedules itself.
            publishIfChanged()
            handler.postDelayed(this, TICK_MS)
        }
    }

    fun setVisible(visible: Boolean) {
        recordVisible = visible
        updateGrace()
    }

    /**
     * The property's private setter already owns the JVM name setForeground, so this function
     * needs another one; setBackgroundEnabled and setMountSession follow the same pattern.
     */
    @JvmName("changeForeground")
    fun setForeground(value: Boolean) {
        foreground = value
        // Foreground also gates the service, because updateService only starts it in the
        // foreground.
        updateGrace()
        updateService()
    }

    @JvmName("changeBackgroundEnabled")
    fun setBackgroundEnabled(enabled: Boolean) {
        backgroundEnabled = enabled
        updateService()
    }

    @JvmName("changeMountSession")
    fun setMountSession(id: String?) {
        mountSession = id
    }

    /**
     * Grace is reconsidered only when the enabled flag flips. A new remaining time alone only
     * refreshes the notification. For example, 90_000 ms shows as 2 min.
     */
    fun setTrackSession(enabled: Boolean, remainingMs: Double?) {
        val changed = trackSession != enabled
        trackSession = enabled
        trackRemainingMs = remainingMs
        if (changed) updateGrace(enteringRecord = false)
        if (hasForegroundService) updateNotification()
    }

    fun setUsesEnclosure(value: () -> Boolean) {
        usesEnclosure = value
    }

    fun setOnStatus(value: (Map<String, Any?>) -> Unit) {
        onStatus = value
    }

    fun setOnFailure(value: (String) -> Unit) {
        onFailure = value
    }

    fun setOnTrackStop(value: () -> Unit) {
        onTrackStop = value
    }

    fun setOnLocation(value: (Location, Long) -> Unit) {
        onLocation = value
    }

    fun permitted(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * A missing LocationManager counts as location being off.
     */
    fun locationEnabled(): Boolean =
        (context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)
            ?.let(LocationManagerCompat::isLocationEnabled) == true

    fun start(policy: GpsPolicy, promise: Promise) {
        val now = nowMs()
        // A second start keeps the running readiness and its fixes; only the policy is applied and
        // the state recomputed.
        if (running()) {
            readiness?.let { it.updatePolicy(policy, now); state = it.state(now) }
            publish()
            promise.resolve(snapshot())
            return
        }
        // check throws IllegalStateException with this message before any field changes.
        check(permitted()) { "Allow precise location before preparing GPS." }
        check(locationEnabled()) { "Turn on location before preparing GPS." }
        readiness = GpsReadiness(policy).also { it.reset(now) }
        rate.reset(now)
        failure = null
        // With the enclosure selected, no phone updates are requested; fixes arrive through
        // offerExternal.
        if (!external) startPhoneUpdates()
        state = "preparing"
        grace.clear()
        // If Record is not shown in the foreground and neither recording nor a track session holds
        // GPS, the lease starts counting right away.
        updateGrace()
        // Removing first leaves a single tick chain even if one was still queued.
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, TICK_MS)
        // This runs after state becomes "preparing", so running() is true when the service is
        // considered.
        updateService()
        tracking.update(mountSession, true)
        publish()
        promise.resolve(snapshot())
    }

    fun stop() {
        // The manual stop is recorded before turnOff publishes, so the published snapshot already
        // shows it.
        grace.manualStop()
        turnOff("off")
    }

    fun fail(message: String) {
        // The message appears as "message" in the snapshot; onFailure runs after the "error" state
        // has been published.
        failure = message
        turnOff("error")
        onFailure(message)
    }

    fun useExternal(value: Boolean) {
        if (external == value) return
        external = value
        // While stopped, only the flag changes; the next start reads it.
        if (!running()) return
        // A new source starts its own readiness, so fixes of the two sources never form one streak.
        val now = nowMs()
        readiness?.reset(now)
        rate.reset(now)
        if (value) stopPhoneUpdates() else startPhoneUpdates()
        state = "preparing"
        publish()
    }

    /** transportAt is the fix's measurement time on the elapsed clock; receivedAt its arrival. */
    fun offerExternal(fix: EnclosureProtocol.Fix, transportAt: Long, receivedAt: Long) {
        // Enclosure fixes are dropped unless the enclosure source is selected.
        if (!external) return
        // Only the values the fix carries are set, so hasSpeed() and the like stay honest.
        val location = Location(EXTERNAL_PROVIDER).apply {
            latitude = fix.latitude
            longitude = fix.longitude
            // The measurement time goes into the location, and receive reads it as the measured
            // time, while receivedAt is the arrival.
            elapsedRealtimeNanos = transportAt
            fix.accuracy?.let { accuracy = it.toFloat() }
            fix.speed?.let { speed = it.toFloat() }
            fix.speedAccuracy?.let { speedAccuracyMetersPerSecond = it.toFloat() }
            fix.course?.let { bearing = it.toFloat() }
            fix.courseAccuracy?.let { bearingAccuracyDegrees = it.toFloat() }
        }
        // Validity comes from the fix itself rather than a coordinate range check.
        receive(location, receivedAt, fix.valid)
    }

    fun snapshot(): Map<String, Any?> {
        val now = nowMs()
        // Readiness values show only while running; when stopped they become null or 0.
        val current = readiness?.takeIf { running() }
        return mapOf(
            "state" to state,
            "message" to failure,
            "source" to if (external) "bluetooth" else "phone",
            "accuracyMeters" to current?.accuracyMeters,
            "fixAgeMs" to current?.ageMs(now),
            "qualifyingFixCount" to (current?.qualifyingFixCount ?: 0),
            "qualifyingDurationMs" to (current?.durationMs() ?: 0.0),
            "updateRateHz" to current?.let { rate.rateHz(now) },
            "policyRevision" to current?.policy?.revision,
            "graceRemainingMs" to grace.remainingMs(now),
            "manuallyStopped" to grace.manuallyStopped,
            "backgroundEnabled" to backgroundEnabled,
            "foregroundService" to hasForegroundService,
        )
    }

    /** Null unless running and ready; a given policy is applied first. */
    fun preparation(policy: GpsPolicy?): Map<String, Any?>? {
        val current = readiness?.takeIf { running() } ?: return null
        val now = nowMs()
        policy?.let { current.updatePolicy(it, now) }
        // Applying a new policy can change the state, so the change is published before the
        // answer.
        publishIfChanged()
        return if (current.isReady(now)) current.preparation(now) else null
    }

    /**
     * Enclosure fixes are marked by EXTERNAL_PROVIDER and have no GNSS diagnostics.
     */
    fun locationDiagnostics(location: Location): Map<String, Any?>? =
        if (location.provider == EXTERNAL_PROVIDER) null else GnssDiagnostics.location(location)

    fun resetDiagnosticCapture(minimumNanos: Long) = diagnostics.resetCapture(minimumNanos)

    fun drainDiagnostics(timestamp: (Long) -> Double, minimumNanos: Long): Map<String, Any?>? =
        diagnostics.drain(timestamp, minimumNanos)

    fun gnssTrackingSnapshot(): Map<String, Any?> = tracking.snapshot()

    /** The Stop action of the service's notification ends GPS and the track session. */
    internal fun stopFromNotification() {
        grace.manualStop()
        trackSession = false
        turnOff("off")
        // Called after turnOff, so the listener sees GPS already off and the track session
        // cleared.
        onTrackStop()
    }

    internal fun serviceEnded() {
        // Called from the service's onDestroy.
        hasForegroundService = false
    }

    /**
     * The remaining time takes priority over the other texts. For example, 61_000 ms gives
     * ceil(1.02) = 2 min.
     */
    internal fun notificationText(): String = when {
        trackRemainingMs != null ->
            "Track session: ${Math.ceil(trackRemainingMs!! / 60_000.0).toInt()} min left in the background."
        trackSession && usesEnclosure() -> "GPS and the enclosure stay on for the track session."
        trackSession -> "GPS stays on for the track session."
        else -> "GPS stays on while Raldatro is in the background."
    }

    private fun running() = state != "off" && state != "error"

    /**
     * This is the elapsed clock in fractional ms, the same clock as the fixes'
     * elapsedRealtimeNanos, so ages subtract directly.
     */
    private fun nowMs(): Double = SystemClock.elapsedRealtimeNanos() / 1_000_000.0

    private fun receive(location: Location, receivedNanos: Long, valid: Boolean) {
        val current = readiness?.takeIf { running() } ?: return
        val now = receivedNanos / 1_000_000.0
        val measured = location.elapsedRealtimeNanos / 1_000_000.0
        // The rate sees every fix, invalid ones included, before readiness judges it.
        rate.observe(measured, now, valid)
        val accepted = current.observe(
            measured,
            now,
            if (location.hasAccuracy()) location.accuracy.toDouble() else null,
            valid,
        )
        // For a rejected fix, onLocation is not called; only a time-driven state change is
        // published.
        if (!accepted) {
            publishIfChanged()
            return
        }
        // The state is judged at the current time, not at the fix's arrival.
        state = current.state(nowMs())
        onLocation(location, receivedNanos)
        // onLocation may have stopped or failed the session, and that path has already published.
        if (running()) publish()
    }

    private fun publishIfChanged() {
        val next = readiness?.takeIf { running() }?.state(nowMs()) ?: return
        // Only a new state reaches onStatus, so the 250 ms tick does not repeat the same snapshot.
        if (next == state) return
        state = next
        publish()
    }

    private fun publish() = onStatus(snapshot())

    /** Only a change of screen or foreground enters Record and resets the manual-stop flag. */
    private fun updateGrace(enteringRecord: Boolean = true) {
        val now = nowMs()
        // Record shown in the foreground holds GPS with no lease. enterRecord runs only when the
        // screen or the foreground changed.
        if (recordVisible && foreground) {
            grace.clear()
            if (enteringRecord) grace.enterRecord()
        } else if (!recording && !trackSession) {
            grace.leave(now, readiness?.policy?.gracePeriodMs ?: GpsGraceLease.GRACE_MS)
        }
    }

    private fun startPhoneUpdates() {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Asks for high-accuracy GPS at 1 s, with the same 1 s as the minimum interval.
        val request = LocationRequestCompat.Builder(LOCATION_REQUEST_INTERVAL_MS)
            .setQuality(LocationRequestCompat.QUALITY_HIGH_ACCURACY)
            .setMinUpdateIntervalMillis(LOCATION_REQUEST_INTERVAL_MS)
            .build()
        LocationManagerCompat.requestLocationUpdates(
            manager,
            LocationManager.GPS_PROVIDER,
            request,
            listener,
            Looper.getMainLooper(),
        )
        phoneUpdates = true
        // The predicate is read at each use, so diagnostics follow later changes to phoneUpdates
        // and state.
        diagnostics.start { phoneUpdates && running() }
    }

    private fun stopPhoneUpdates() {
        // removeUpdates is called only when updates were requested; diagnostics stop either way.
        if (phoneUpdates) {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            LocationManagerCompat.removeUpdates(manager, listener)
            phoneUpdates = false
        }
        diagnostics.stop()
    }

    private fun turnOff(next: String) {
        // The state is set first, so updateService sees GPS stopped and ends the service before
        // the final publish.
        state = next
        handler.removeCallbacks(tick)
        stopPhoneUpdates()
        updateService()
        tracking.update(mountSession, false)
        publish()
    }

    /** The service runs while GPS runs with continuation on; it can only be started in the foreground. */
    private fun updateService() {
        val wanted = backgroundEnabled && running()
        val intent = Intent(context, DriftGpsService::class.java)
        // The service starts only in the foreground. If continuation is wanted in the background,
        // it waits for the next setForeground(true).
        if (wanted && !hasForegroundService && foreground) {
            NotificationManagerCompat.from(context).createNotificationChannel(
                NotificationChannelCompat.Builder(DriftGpsService.CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                    .setName("GPS continuation")
                    .build(),
            )
            // The service must find this session when its onStartCommand runs.
            DriftGpsService.session = this
            notificationText = notificationText()
            // If the start is refused with a RuntimeException, the flag stays false, and a start
            // that still arrives makes the service stop itself.
            hasForegroundService = try {
                ContextCompat.startForegroundService(context, intent)
                true
            } catch (error: RuntimeException) {
                false
            }
        } else if (!wanted && hasForegroundService) {
            // The flag is cleared before stopService, so a late start intent also stops the
            // service.
            hasForegroundService = false
            context.stopService(intent)
        }
    }

    private fun updateNotification() {
        val text = notificationText()
        // Times that round to the same minute, such as 119_000 and 100_000 ms, give the same text
        // and skip the repost.
        if (text == notificationText) return
        notificationText = text
        context.getSystemService(NotificationManager::class.java)
            ?.notify(DriftGpsService.NOTIFICATION_ID, DriftGpsService.notification(context, text))
    }

    companion object {
        /** The interval phone fixes are requested at; the module reports it to JavaScript. */
        const val LOCATION_REQUEST_INTERVAL_MS = 1_000L
        /**
         * Provider name that marks enclosure fixes.
         */
        const val EXTERNAL_PROVIDER = "raldatro-enclosure"
        /**
         * Time-driven changes reach onStatus within about this long.
         */
        private const val TICK_MS = 250L
    }
}
