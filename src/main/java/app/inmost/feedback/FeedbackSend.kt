package app.inmost.feedback

import android.content.Context
import app.inmost.record.History
import app.inmost.rewrite.RewriteStyleCatalog
import app.inmost.settings.AppPrefs
import app.inmost.settings.PrefStore
import app.inmost.settings.SharedPrefsStore
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Sends the [FeedbackDraft] as a report.
 *
 * The report is written to the [outbox] before the POST, and removed once it is
 * sent or permanently refused, so a transient failure stays queued for [flush].
 * A permanent 4xx is not kept: resending the same body returns the same answer.
 */
class FeedbackSend(
    private val client: FeedbackTransport,
    private val outbox: FeedbackOutbox,
    private val diagnostics: Diagnostics,
    private val device: () -> FeedbackDevice,
    private val installID: String,
    /** The most recent dictation, or null when there is none. */
    private val recentDictation: () -> String?,
    /** A random UUID by default. */
    private val newId: () -> String = { UUID.randomUUID().toString() },
    private val stamp: () -> String = {
        Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
    },
) {
    // Idle goes to Sending on begin, then to Sent or Failed. Failed returns to Idle on an edit.
    // Sent holds until reset.
    sealed interface State {
        /** Nothing sent yet, or edited after a failure. */
        data object Idle : State
        data object Sending : State
        data object Sent : State
        /**
         * @param kept whether the report was kept in the outbox for a later retry.
         */
        data class Failed(val sentence: String, val kept: Boolean) : State
    }

    /** Set while a claimed send is delivered: from [begin] until [deliver] returns. */
    @Volatile
    private var busy: Boolean = false

    /** The outbox key of the report currently being posted; [drain] skips it. */
    @Volatile
    private var inFlight: String? = null

    // Makes the check and the claim in begin one step, so two callers cannot both claim a send.
    private val gate = Any()
    // Lets only one drain run at a time, so a queued report is never posted twice by overlapping
    // flushes.
    private val flushing = AtomicBoolean(false)

    /** The log tail and latest dictation, read once and reused until [reset]. */
    private var held: Held? = null

    /** The id and timestamp of the current report, kept until it is sent or the form is reset. */
    private var pinned: Pair<String, String>? = null

    /** The payload last built, cleared on every edit. */
    private var staged: FeedbackPayload? = null

    var draft: FeedbackDraft = FeedbackDraft()
        private set

    var state: State = State.Idle
        private set

    /** The message of the last report that was sent. */
    var sentWords: String? = null
        private set

    /** The report as it would be sent. Built at most once per edit and reused by [send]. */
    fun payload(): FeedbackPayload {
        // send reuses this object, so what is posted is exactly what payload() last showed.
        staged?.let { return it }
        // An edit clears staged but not pinned, so a report rebuilt after a failure keeps its id
        // and timestamp.
        val (id, createdAt) = pinned ?: (newId() to stamp()).also { pinned = it }
        val dev = device().takeIf { draft.includeDevice }

        val built = FeedbackPayload(
            id = id,
            createdAt = createdAt,
            installID = this.installID,
            kind = draft.kind.wire,
            message = draft.message.trim(),
            appVersion = dev?.appVersion,
            build = dev?.build,
            osVersion = dev?.osVersion,
            architecture = dev?.architecture,
            email = draft.email.trim().ifEmpty { null },
            logs = if (draft.includeLogs) held().log?.takeIf { it.isNotEmpty() } else null,
            transcript = if (draft.includeTranscript) held().transcript else null,
            platform = FeedbackWire.PLATFORM,
        )
        staged = built
        return built
    }

    /** The body of [payload], as it is posted. */
    fun body(): String = payload().body()

    /** The log tail and dictation that may be attached, with their UTF-8 sizes. */
    class Held(log: String?, transcript: String?) {
        val log: String? = log
        // Counts bytes, not chars: a log of "é" has length 1 but logBytes 2.
        val logBytes: Int = log?.toByteArray(Charsets.UTF_8)?.size ?: 0
        val transcript: String? = transcript
        val transcriptBytes: Int = transcript?.toByteArray(Charsets.UTF_8)?.size ?: 0
    }

    // Read once, so the log and dictation stay fixed while the form is open. Only reset reads them
    // again.
    fun held(): Held = held
        ?: Held(diagnostics.tail(), recentDictation()).also { held = it }

    /** Whether a send is being delivered. */
    val isSending: Boolean get() = busy

    // Stays false after a successful send until reset.
    val canSend: Boolean get() = !busy && state != State.Sent && draft.canSend

    /** Applies [change] unless a send is in progress; a failed state returns to idle. */
    fun edit(change: (FeedbackDraft) -> FeedbackDraft) {
        // Ignores edits during a send, so the payload being posted is not replaced under it.
        if (busy) return
        val next = change(draft)
        if (next != draft) {
            draft = next
            // The staged payload no longer matches the draft.
            staged = null
            if (state is State.Failed) state = State.Idle
        }
    }

    /** Back to a blank form, unless a send is in progress. */
    fun reset() {
        if (busy) return
        draft = FeedbackDraft()
        held = null
        pinned = null
        staged = null
        sentWords = null
        state = State.Idle
    }

    /** Claims and delivers in one call. */
    fun send() {
        if (begin()) deliver()
    }

    /**
     * Claims the send: marks [State.Sending] and returns true, or returns false when
     * a send is in progress, the report was already sent, or the draft cannot be sent.
     */
    fun begin(): Boolean = synchronized(gate) {
        if (busy || state == State.Sent || !draft.canSend) return false
        busy = true
        state = State.Sending
        true
    }

    /** Queue, post, and resolve. Must follow a claiming [begin]. */
    fun deliver() {
        try {
            post()
        } finally {
            // Cleared even if post throws, so later sends are not blocked.
            busy = false
        }
    }

    private fun post() {
        val payload = payload()
        val body = payload.body()
        diagnostics.write(
            "feedback: sending kind=${payload.kind} message=${payload.message.length} " +
                "logs=${payload.logs?.length ?: 0} transcript=${payload.transcript != null}",
        )
        // Stash before sending, so a failure after this point leaves the report
        // queued for a later flush. A body kept from an earlier try of this report goes first, so
        // only its latest words are ever posted.
        outbox.forget(payload.id)
        val queued = outbox.stash(payload.id, body) { inFlight = it }
        if (queued == null) diagnostics.write("feedback: the report could not be written to the outbox")

        val answer = try {
            client.send(body)
        } finally {
            // Cleared whatever the answer, or on an exception, so drain stops skipping this id.
            inFlight = null
        }
        if (answer == FeedbackAnswer.Sent) {
            if (queued != null) outbox.forget(queued)
            sentWords = payload.message
            state = State.Sent
            diagnostics.write("feedback: ${answer.detail()}")
            // The report that just went is no longer a draft; the next payload
            // gets a new identity.
            pinned = null
            staged = null
            // A successful send also gives the queue a turn.
            flush()
            return
        }
        // A permanent refusal would come back the same on every retry, so it is not kept.
        if (answer is FeedbackAnswer.Refused && answer.permanent) {
            if (queued != null) outbox.forget(queued)
            state = State.Failed(answer.sentence(), kept = false)
            diagnostics.write("feedback: ${answer.detail()}, not kept: a permanent 4xx is not retried")
            return
        }
        // A transient failure: the report stays queued if the stash landed.
        state = State.Failed(answer.sentence(), kept = queued != null)
        val kept = if (queued != null) "saved for the next launch" else "not saved: the outbox refused it"
        diagnostics.write("feedback: ${answer.detail()}, $kept")
    }

    /** Posts what the outbox holds. Returns 0 at once while another flush runs. */
    fun flush(): Int {
        if (!flushing.compareAndSet(false, true)) return 0
        return try {
            drain()
        } finally {
            flushing.set(false)
        }
    }

    private fun drain(): Int {
        var delivered = 0
        for (report in outbox.queued()) {
            // The report a send has stashed and not yet answered; posting it here
            // would deliver it twice.
            if (report.id == inFlight) continue

            val answer = client.send(report.body)
            if (answer == FeedbackAnswer.Sent) {
                outbox.forget(report.id)
                delivered++
                continue
            }
            // Returns at once. Later reports stay queued untouched, and their attempts are not
            // counted.
            if (answer is FeedbackAnswer.Unreachable) {
                diagnostics.write("feedback: ${answer.detail()}, still queued")
                // The network is gone: the rest would fail the same way.
                return delivered
            }
            if (answer is FeedbackAnswer.Refused && answer.permanent) {
                // Not retryable: a bad body comes back the same.
                outbox.forget(report.id)
                diagnostics.write("feedback: ${answer.detail()}, dropped: a permanent 4xx is not retried")
                continue
            }
            // Anything else may clear, up to MAX_ATTEMPTS attempts.
            val attempt = outbox.attempted(report.id)
            if (attempt >= MAX_ATTEMPTS) {
                outbox.forget(report.id)
                diagnostics.write("feedback: ${answer.detail()}, dropped after $attempt attempts")
                continue
            }
            diagnostics.write("feedback: ${answer.detail()}, attempt $attempt of $MAX_ATTEMPTS")
        }
        if (delivered > 0) diagnostics.write("feedback: retried $delivered queued report(s)")
        return delivered
    }

    companion object {
        /** Attempts before a queued report is dropped. */
        const val MAX_ATTEMPTS = 5

        @Volatile
        private var shared: FeedbackSend? = null

        fun of(context: Context): FeedbackSend = shared ?: synchronized(this) {
            shared ?: oneOff(context).also { shared = it }
        }

        /**
         * Returns a new instance each time, with its own busy and flushing flags. These do not
         * coordinate with the shared one.
         */
        fun oneOff(context: Context): FeedbackSend {
            val appContext = context.applicationContext
            val prefs = SharedPrefsStore(appContext)
            val client = HttpFeedbackTransport()
            val outbox = FeedbackOutbox.of(context)
            val diagnostics = Diagnostics.of(context)
            // Evaluated on each payload build, so a changed rewrite style shows in the next
            // report.
            val device = { deviceOf(appContext, prefs) }
            val installID = Install.id(prefs)
            // Null when the history is empty.
            val recentDictation = { History(prefs).entries.firstOrNull()?.text }
            return FeedbackSend(client, outbox, diagnostics, device, installID, recentDictation)
        }

        /** Device facts with the current rewrite style id, read when the payload is built. */
        internal fun deviceOf(context: Context, store: PrefStore): FeedbackDevice =
            FeedbackDevice.of(RewriteStyleCatalog.of(context).find(AppPrefs(store).rewriteStyle).id)
    }
}
