/*
 * Matches sync requests with their replies, and in acknowledged mode also with a write
 * acknowledgement, keyed by a 16-bit token. start registers a send time, acknowledge and receive
 * fill in host arrival times, and finish returns a Result only once every required part is
 * present, removing the entry. At most 8 exchanges are outstanding, and any older than 2 s is
 * dropped when a new one starts or by expire.
 */
package com.elrania.raldatro.sensors

internal class EnclosureClockExchanges {
    data class Result(
        val sent: Long,
        val notified: Long,
        val reply: EnclosureProtocol.ClockReply,
        val acknowledged: Long?,
    )

    private data class Pending(
        val sent: Long,
        val acknowledgedMode: Boolean,
        var acknowledged: Long? = null,
        var notified: Long? = null,
        var reply: EnclosureProtocol.ClockReply? = null,
    )

    private val pending = linkedMapOf<Int, Pending>()

    val size: Int get() = pending.size

    fun clear() {
        pending.clear()
    }

    fun expire(now: Long) {
        // Also drops entries sent after now, which a clock going backwards would leave.
        pending.entries.removeAll { now < it.value.sent || now - it.value.sent > 2_000_000_000L }
    }

    fun start(token: Int, sent: Long, acknowledged: Boolean): Boolean {
        require(token in 0..65_535)
        expire(sent)
        // A full table or a token already in use refuses the start and leaves the existing entry
        // untouched.
        if (pending.size >= 8 || pending.containsKey(token)) {
            return false
        }
        pending[token] = Pending(sent, acknowledged)
        return true
    }

    fun acknowledge(token: Int, received: Long, succeeded: Boolean): Result? {
        val exchange = pending[token] ?: return null
        // Duplicate acknowledgements and ones for plain exchanges are ignored without touching the
        // entry.
        if (!exchange.acknowledgedMode || exchange.acknowledged != null) return null
        // A failed write, or an arrival before the send or over 2 s after it, abandons the
        // exchange.
        if (!succeeded || received < exchange.sent || received - exchange.sent > 2_000_000_000L) {
            pending.remove(token)
            return null
        }
        exchange.acknowledged = received
        return finish(token, exchange)
    }

    fun receive(bytes: ByteArray, received: Long, acknowledged: Boolean): Result? {
        val reply = EnclosureProtocol.clockReply(bytes, acknowledged)
        val exchange = pending[reply.token] ?: return null
        // The reply's mode must match the mode the exchange was started in, and a second reply for
        // the same token is ignored.
        if (exchange.acknowledgedMode != acknowledged || exchange.reply != null) return null
        if (received < exchange.sent || received - exchange.sent > 2_000_000_000L) {
            pending.remove(reply.token)
            return null
        }
        exchange.reply = reply
        exchange.notified = received
        return finish(reply.token, exchange)
    }

    private fun finish(token: Int, exchange: Pending): Result? {
        val reply = exchange.reply ?: return null
        // In acknowledged mode, whichever of the reply or the acknowledgement arrives first waits
        // here for the other.
        if (exchange.acknowledgedMode && exchange.acknowledged == null) return null
        pending.remove(token)
        return Result(
            sent = exchange.sent,
            notified = exchange.notified!!,
            reply = reply,
            acknowledged = exchange.acknowledged,
        )
    }
}
