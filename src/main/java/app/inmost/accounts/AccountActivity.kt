/*
 * Builds the account screen in code and redraws it from scratch each time render() runs, replacing
 * the scroll view's only child. Every account request goes through press(), which lets one run at
 * a time on a background thread, dims the buttons and redraws on the UI thread when it ends. Apple
 * and Google sign-ins keep their attempt in a volatile field while the browser is open. onStop
 * notes that an attempt is waiting, and onResume then closes it so the blocked call can end. The
 * working flag, notice, palette id and typed address and code carry state across redraws.
 */
package app.inmost.accounts

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import app.inmost.settings.AppPrefs
import app.inmost.settings.SettingsCard
import app.inmost.settings.SettingsPage
import app.inmost.settings.SharedPrefsStore
import app.inmost.ui.Palette
import app.inmost.ui.actionButton
import app.inmost.ui.addRow
import app.inmost.ui.card
import app.inmost.ui.chipButton
import app.inmost.ui.field
import app.inmost.ui.paintWindow
import app.inmost.ui.px
import app.inmost.ui.quietButton
import app.inmost.ui.screenColumn
import app.inmost.ui.textLine
import app.inmost.ui.trail

/**
 * The Account screen: sign in with Apple, Google or email, manage the identities of the
 * account and see its cloud plan.
 */
class AccountActivity : ComponentActivity() {

    /**
     * Lazy because applicationContext is not ready while the activity is being constructed; it is
     * first built in onCreate.
     */
    private val prefs by lazy { AppPrefs(SharedPrefsStore(applicationContext)) }
    /**
     * Read from prefs on every access, so a palette changed elsewhere shows at the next render.
     */
    private val look: Palette get() = prefs.palette

    private lateinit var scroll: ScrollView
    internal var accountsOrNull: Accounts? = null
    /**
     * Last submitted address and code, used to refill the fields that each render recreates; they
     * change only in sendCode and signIn.
     */
    private var address = ""
    private var code = ""

    /**
     * Set on the UI thread in press and cleared on the worker thread when the action ends.
     */
    private var working = false
    /**
     * Written by the worker thread when a browser sign-in is refused and read by render on the UI
     * thread; press clears it before each request.
     */
    @Volatile private var notice: String? = null
    private var leftForBrowser = false
    /**
     * Palette id of the last drawing, compared in onResume.
     */
    private var shownPalette = ""

    /** Held here so that coming back from the browser can close the call that is in flight. */
    @Volatile private var googleAttempt: GoogleAttempt? = null

    internal var google: GoogleFlow = BrowserGoogleSignIn(SystemBrowser(this))

    @Volatile private var appleAttempt: AppleAttempt? = null

    internal var apple: AppleFlow = BrowserAppleSignIn(AccountsClient(), SystemBrowser(this))

    /**
     * Replaced on each render and left as they were when the email part is not drawn.
     */
    private var addressField: EditText? = null
    private var codeField: EditText? = null

    /**
     * When no Accounts was set on accountsOrNull, each access calls Accounts.of(this) again.
     */
    private val accounts: Accounts get() = accountsOrNull ?: Accounts.of(this)

    private fun offered(): List<Way> = listOf(Way.Apple, Way.Google, Way.Email)

    /** The ways that go through a browser. */
    private val BROWSER_WAYS = listOf(Way.Apple, Way.Google)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window draws under the system bars, so the insets listener below supplies the
        // padding.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        shownPalette = look.id
        paintWindow(look)
        scroll = ScrollView(this).apply {
            clipToPadding = true
            setBackgroundColor(look.ink)
        }.also {
            ViewCompat.setOnApplyWindowInsetsListener(it) { view, insets ->
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                insets
            }
            setContentView(it)
        }
        render()
        // A signed-in account is refreshed once on open, through press, so the screen redraws when
        // the refresh ends.
        if (accounts.signedIn) press { accounts.refresh() }
    }

    /**
     * Coming back from the browser while a sign-in is still waiting closes that attempt, so the
     * waiting call can end. The screen is drawn again if the palette changed meanwhile.
     */
    override fun onResume() {
        super.onResume()
        // Only a stop that happened while an attempt was held leads to closing it, so an ordinary
        // resume leaves a live sign-in alone.
        if (leftForBrowser) {
            leftForBrowser = false
            googleAttempt?.close()
            appleAttempt?.close()
        }
        // Guards render, which needs scroll from onCreate.
        if (::scroll.isInitialized) {
            val now = look.id
            if (shownPalette != now) {
                shownPalette = now
                render()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // True only while a browser sign-in is waiting, for example when the browser comes to the
        // front.
        leftForBrowser = googleAttempt != null || appleAttempt != null
    }

    private fun render() {
        scroll.setBackgroundColor(look.ink)
        paintWindow(look)
        val col = screenColumn()
        trail(col, look, SettingsPage.Index.title, SettingsCard.Account.title) { finish() }

        (notice ?: accounts.failure)?.let {
            col.addView(textLine(it, 13f, look.magenta, bottom = px(16)))
        }

        if (accounts.signedIn) {
            identitiesCard(col)
            // Once signed in, ways() has Apple and Google removed, so this card can offer email at
            // most.
            if (accounts.account != null && ways().isNotEmpty()) signInCard(col, AccountCopy.addAnother)
            cloudCard(col)
            col.addView(pressable(quietButton("Sign out", look) { press { accounts.signOut() } }))
            col.addView(pressable(quietButton(AccountCopy.deleteAccount, look) { confirmDelete() }))
        } else {
            signInCard(col, null)
        }

        // The old tree is dropped each time, so no view keeps state from one render to the next.
        scroll.removeAllViews()
        scroll.addView(col)
    }

    /** The ways still open to this account. Browser ways are not offered once signed in. */
    private fun ways(): List<Way> {
        // Without an account all three ways are offered; list subtraction then takes out Apple and
        // Google for a signed-in user.
        val offered = accounts.account?.missingWays(offered()) ?: offered()
        return if (accounts.signedIn) offered - BROWSER_WAYS else offered
    }

    private fun confirmDelete() {
        AlertDialog.Builder(this)
            .setTitle(AccountCopy.deleteTitle)
            .setMessage(AccountCopy.deleteWarning)
            .setNegativeButton("Keep", null)
            .setPositiveButton("Delete") { _, _ -> press { accounts.deleteAccount() } }
            .show()
    }

    private fun identitiesCard(col: LinearLayout) {
        val account = accounts.account ?: return
        val card = card(col, "Signed in as", look)
        account.identities.forEach { identity ->
            val label = identity.label
            val body = row(label, identity.way?.title ?: identity.provider)
            // The only identity gets no Remove button; the note below says why.
            if (account.hasOneIdentity) {
                addRow(card, body)
            } else {
                val line = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                // Zero width with weight 1 lets the label take the free space and keeps the chip
                // at the right.
                line.addView(body, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                line.addView(pressable(chipButton("Remove", look) {
                    press { accounts.removeIdentity(identity.subject) }
                }))
                addRow(card, line)
            }
        }
        if (account.hasOneIdentity) {
            card.addView(textLine(AccountCopy.oneIdentity, 13f, look.muted))
        }
    }

    private fun signInCard(col: LinearLayout, title: String?) {
        val card = card(col, title, look)
        if (Way.Apple in ways()) {
            card.addView(pressable(actionButton(AccountCopy.apple, look) { signInWithApple() }))
        }
        if (Way.Google in ways()) {
            card.addView(pressable(actionButton(AccountCopy.google, look) { signInWithGoogle() }))
        }
        // Without email as an open way, no address field is drawn, and addressField keeps its
        // earlier value.
        if (Way.Email !in ways()) return

        addressField = field(look, "you@example.com", address, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
            .also { addRow(card, it) }

        // Before a code is sent, only the address and Continue show. After it, the code field,
        // Sign in and resend show.
        if (!accounts.codeSent) {
            card.addView(pressable(actionButton("Continue with email", look, true) { sendCode() }))
        } else {
            codeField = field(look, "Six digits", code, InputType.TYPE_CLASS_NUMBER)
                .also { addRow(card, it) }
            card.addView(pressable(actionButton(AccountCopy.signIn, look, true) { signIn() }))
            card.addView(textLine(AccountCopy.checkEmail, 13f, look.muted, top = px(6)))
            card.addView(pressable(quietButton("Send another code", look) { sendCode() }))
        }
    }

    private fun sendCode() {
        // A missing field gives an empty address, which is still passed to sendCode.
        address = addressField?.text?.toString()?.trim() ?: ""
        press { accounts.sendCode(address) }
    }

    private fun signIn() {
        address = addressField?.text?.toString()?.trim() ?: ""
        code = codeField?.text?.toString()?.trim() ?: ""
        press { accounts.signIn(address, code) }
    }

    /**
     * Keeps the attempt while the browser is open, so that coming back can close it.
     */
    private fun signInWithGoogle() = press {
        try {
            when (val answer = google.signIn { googleAttempt = it }) {
                is GoogleAnswer.Session -> accounts.signInWithSession(answer.token, answer.expiresAt)
                is GoogleAnswer.Refused -> notice = answer.sentence
            }
        } finally {
            // Cleared even when signIn throws, so a later stop does not mark a finished attempt as
            // waiting.
            googleAttempt = null
        }
    }

    private fun signInWithApple() = press {
        try {
            // The same order as the Google sign-in: the attempt is stored before the browser opens
            // and cleared afterwards.
            when (val answer = apple.signIn { appleAttempt = it }) {
                is AppleAnswer.Session -> accounts.signInWithSession(answer.token, answer.expiresAt)
                is AppleAnswer.Refused -> notice = answer.sentence
            }
        } finally {
            appleAttempt = null
        }
    }

    /**
     * Shows the cloud plan the account reports. There is no Subscribe button; subscribing
     * happens in the Mac app.
     */
    private fun cloudCard(col: LinearLayout) {
        accounts.account ?: return
        val card = card(col, "Cloud", look)
        when (val answer = accounts.plan) {
            is Plan.Paid -> {
                card.addView(textLine("Plan: ${answer.name}", 13f, look.text))
                // The paid-until line appears only when the plan gives a date.
                answer.until?.let { card.addView(textLine("Paid until: $it", 13f, look.text, top = px(2))) }
            }
            Plan.NotSubscribed -> {
                card.addView(textLine(AccountCopy.notSubscribed, 13f, look.text))
                card.addView(textLine(AccountCopy.subscribe, 13f, look.muted, top = px(2)))
            }
            Plan.NoLicense -> {
                card.addView(textLine(AccountCopy.noLicense, 13f, look.text))
                card.addView(textLine(AccountCopy.subscribe, 13f, look.muted, top = px(2)))
            }
            Plan.NotReported -> card.addView(textLine(AccountCopy.notReported, 13f, look.text))
        }
    }

    private fun row(title: String, detail: String?): LinearLayout {
        val line = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        line.addView(textLine(title, 15f, look.text))
        if (detail != null) line.addView(textLine(detail, 13f, look.muted, top = line.px(2)))
        return line
    }

    private fun pressable(button: Button): Button {
        // Each render builds buttons from the current working flag, so they go dim when press
        // starts and come back at its closing redraw.
        button.isEnabled = !working
        button.alpha = if (working) 0.45f else 1f
        return button
    }

    /** One request at a time, run off the UI thread; the screen is drawn again when it ends. */
    private fun press(action: () -> Unit) {
        // A second tap while a request runs is ignored, not queued.
        if (working) return
        working = true
        notice = null
        // This redraw happens before the thread starts, so the buttons are already disabled.
        render()
        Thread {
            try {
                action()
            } finally {
                // The flag is reset and the screen redrawn even if the action throws.
                working = false
                runOnUiThread { render() }
            }
        }.start()
    }

    companion object {
        /**
         * Builds the intent that opens this screen.
         */
        fun intent(context: Context) = Intent(context, AccountActivity::class.java)
    }
}
