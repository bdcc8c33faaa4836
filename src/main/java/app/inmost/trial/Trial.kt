package app.inmost.trial

import android.content.Context
import android.util.Log
import app.inmost.accounts.AccountLicense
import app.inmost.billing.Entitlement
import app.inmost.cloud.CloudSettings
import app.inmost.cloud.CloudVault
import app.inmost.cloud.KeystoreVault
import app.inmost.settings.PrefStore
import app.inmost.settings.SharedPrefsStore
import kotlin.math.ceil

/**
 * The flow's trial: [TRIAL_DAYS] days from first use, unless a
 * licence is held.
 */
class Trial(
    private val ledger: TrialLedger,
    private val now: () -> Long = System::currentTimeMillis,
    private val licensed: () -> Boolean?,
) {
    /** Starts the clock; does nothing once it has started. */
    fun start() { ledger.start(now()) }

    /**
     * Null until the first state() call, so that first call always logs.
     */
    private var announced: Boolean? = null

    fun state(): TrialState {
        // An unknown licence state keeps the last one announced.
        val licensed = licensed() ?: announced ?: false
        val firstUse = ledger.firstUse
        // Logs only when the licence state differs from the last one announced.
        announced.let {
            if (it != licensed) {
                announced = licensed
                announce(licensed, firstUse)
            }
        }
        if (licensed) return TrialState.Licensed

        // An unstarted trial shows the full TRIAL_DAYS.
        val elapsed = firstUse ?: return TrialState.Trial(TRIAL_DAYS)
        // Example: 13.2 days left rounds up to 14. The cap at TRIAL_DAYS covers a clock set back
        // before first use.
        val left = elapsed + TRIAL_LENGTH_MILLIS - now()
        // Exactly zero left already counts as Free.
        return if (left <= 0) {
            TrialState.Free
        } else {
            // Whole days remaining, rounding up.
            TrialState.Trial(daysLeft = ceil(left / 86_400_000.0).toInt().coerceAtMost(TRIAL_DAYS))
        }
    }

    private fun announce(licensed: Boolean, firstUse: Long?) {
        // Logs each change of the licence state.
        Log.i("InmostTrial", "gate: licensed=$licensed firstUse=$firstUse")
    }

    companion object {
        private const val TAG = "InmostTrial"
        /** Test seam: builds the vault that CloudSettings reads. */
        internal var vaultFor: (Context) -> CloudVault = { KeystoreVault(it) }

        /** Builds the trial from the app's preferences and files. */
        fun of(context: Context): Trial {
            val app = context.applicationContext
            val prefs = SharedPrefsStore(app)
            // The vault is built at most once, and only when signedIn() is first called.
            val settings = lazy { CloudSettings(vaultFor(app)) }
            return Trial(
                ledger = TrialLedger(FileTrialStore(prefs, app.filesDir)),
                licensed = { unlocked(prefs) { settings.value.signedIn() } },
            )
        }

        /** Licensed through a purchase, or else through the account. */
        internal fun unlocked(prefs: PrefStore, signedIn: () -> Boolean): Boolean? =
            if (Entitlement.licensed(prefs)) true else AccountLicense.licensed(prefs, signedIn)
    }
}

/** Fourteen days, in millis. */
const val TRIAL_LENGTH_MILLIS = 14L * 24 * 60 * 60 * 1_000

/** The trial's length in days. */
const val TRIAL_DAYS = (TRIAL_LENGTH_MILLIS / 86_400_000L).toInt()
