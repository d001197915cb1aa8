package com.elrania.raldatro.sensors

import java.util.UUID

/**
 * Names the current unbroken measurement run of the enclosure. Every reset starts a new run under
 * a new id and reports it to onReset before returning, so the caller can clear packet state before
 * the next packet is accepted. Counters cover the resets and clock exchanges since the last
 * clearDiagnostics; clearing them keeps the id.
 */
internal class EnclosureAcquisition(private val onReset: (Map<String, Any?>) -> Unit) {
    var id: String = UUID.randomUUID().toString()
        private set
    private var resets = 0
    private val resetReasons = linkedMapOf<String, Int>()
    private var lastReset: Map<String, Any?>? = null
    private val exchangeOutcomes = linkedMapOf<String, Int>()
    private val ignoredReasons = linkedMapOf<String, Int>()
    private var lastExchange: Map<String, Any?>? = null

    fun reset(reason: EnclosureResetReason, atNanos: Long, detail: String? = null) {
        val previous = id
        id = UUID.randomUUID().toString()
        resets += 1
        resetReasons[reason.code] = (resetReasons[reason.code] ?: 0) + 1
        val event = mapOf(
            "acquisitionId" to id,
            "previousAcquisitionId" to previous,
            "reason" to reason.code,
            "detail" to detail,
            "atNs" to atNanos.toString()
        )
        lastReset = event
        onReset(event)
    }

    /** A contradicting exchange means the clock mapping of the current run cannot be trusted. */
    fun observeClockExchange(
        result: ClockSyncResult,
        observedAtNanos: Long,
        roundTripMs: Double,
        uncertaintyMs: Double?
    ) {
        exchangeOutcomes[result.outcome] = (exchangeOutcomes[result.outcome] ?: 0) + 1
        if (result is ClockSyncResult.Ignored)
            ignoredReasons[result.cause.diagnostic] = (ignoredReasons[result.cause.diagnostic] ?: 0) + 1
        lastExchange = mapOf(
            "outcome" to result.outcome,
            "reason" to result.reason,
            "roundTripMs" to roundTripMs,
            "uncertaintyMs" to uncertaintyMs,
            "atNs" to observedAtNanos.toString()
        )
        if (result == ClockSyncResult.Invalidated)
            reset(EnclosureResetReason.CLOCK_CONTRADICTION, observedAtNanos, result.reason)
    }

    fun snapshot(): Map<String, Any?> = mapOf(
        "id" to id,
        "resets" to resets,
        "resetReasons" to resetReasons.toMap(),
        "lastReset" to lastReset,
        "clockExchanges" to exchangeOutcomes.toMap(),
        "ignoredClockExchanges" to ignoredReasons.toMap(),
        "lastClockExchange" to lastExchange
    )

    fun clearDiagnostics() {
        resets = 0
        resetReasons.clear()
        lastReset = null
        exchangeOutcomes.clear()
        ignoredReasons.clear()
        lastExchange = null
    }
}
