/*
 * Drives the account screen against AccountsStandIn, which serves both account hosts and keeps
 * every mail it sends. Email sign-in reads its code back from that mail, and Google and Apple
 * sign-in are played by fetching the pages the app hands to the browser. Each test shares one
 * MemoryVault between its own Accounts, CloudSettings and Trial, so sign-in, licence and trial
 * state can be checked from either side. After each test, the app-wide accounts sign out.
 */
package app.inmost.accounts

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import app.inmost.cloud.CloudSettings
import app.inmost.cloud.MemoryVault
import app.inmost.settings.SettingsActivity
import app.inmost.settings.SharedPrefsStore
import app.inmost.trial.Trial
import app.inmost.trial.TrialState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import standin.AccountsStandIn
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = AccountsStandIn()
    private val vault = MemoryVault()
    /**
     * This instance is the one the screens use unless open is called with shared set; tests read
     * signedIn, session and account from it.
     */
    private val accounts = Accounts(settings = CloudSettings(vault), prefs = SharedPrefsStore(app))

    @Before
    fun start() {
        StandIn.start()
        StandIn.host("accounts-service.example", server)
        StandIn.host("inmost.example", server)
        // Trial reads this test's vault, so its licence state follows the sign-in made on the
        // screen.
        Trial.vaultFor = { vault }
    }

    /**
     * Signs out the app-wide Accounts, which is the one a shared screen uses, so no test starts
     * signed in.
     */
    @After
    fun leave() = Accounts.of(app).signOut()

    /**
     * The test's Accounts is set on the activity before setup, so it is already in place when the
     * screen's creation runs. With shared true, the screen keeps whatever it finds for itself.
     */
    private fun open(shared: Boolean = false): AccountActivity =
        Robolectric.buildActivity(AccountActivity::class.java)
            .also { if (!shared) it.get().accountsOrNull = accounts }.setup().get()

    /**
     * Takes the latest mail to this address and reads the code as the six characters before the
     * message's final character. For example, a mail ending in "code 482913" plus one trailing
     * character gives "482913".
     */
    private fun code(address: String) = server.mail.last { it.startsWith("To: $address\n") }.takeLast(7).take(6)

    /** Sends a code to [address] and signs in with it. */
    private fun AccountActivity.emailIn(address: String, code: (String) -> String = ::code) {
        view("you@example.com").setText(address)
        tap("Continue with email")
        waitFor { texts.contains(AccountCopy.checkEmail) }
        view("Six digits").setText(code(address))
        tap(AccountCopy.signIn)
    }

    /** Plays the browser through the Google page: the fragment it hands back and where. */
    private fun AccountActivity.googlePage(): Pair<String, String> {
        tap(AccountCopy.google)
        val back = browse(browserOpened()).location!!
        // Splits the location at its first '#': the part before is the landing page, and the part
        // after is the fragment later posted to its claim path. For example, "land#state=a&t=b"
        // gives ("land", "state=a&t=b").
        return back.substringBefore('#') to back.substringAfter('#')
    }

    @Test
    fun signsInWithAnEmailedCode() {
        val screen = open(shared = true)
        // The first attempt uses the real code plus one, wrapped at a million and padded to six
        // digits, so "999999" becomes "000000". The code is always wrong but well formed, and the
        // screen must then take a second code.
        screen.emailIn("ada@example.com") { "%06d".format((code(it).toInt() + 1) % 1_000_000) }
        waitFor { screen.texts.contains("That code did not work. Send a new one.") }
        screen.view("Six digits").setText(code("ada@example.com"))
        screen.tap(AccountCopy.signIn)
        waitFor { screen.texts.contains("Signed in as") }
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue(settings.texts.contains("ada@example.com"))
    }

    @Test
    fun signsInWithGoogleAndRefusesAnotherState() {
        val screen = open()
        val (landing, fragment) = screen.googlePage()
        assertTrue(browse(landing).body.contains(GoogleSignIn.CLAIM))
        // Only the state value is swapped, so the 400 shows that the claim is refused on state
        // alone. The unchanged fragment, posted next, is then accepted.
        val stranger = browse("$landing/claim", fragment.replace(Regex("state=[^&]*"), "state=elsewhere"))
        assertEquals(400, stranger.status)
        assertEquals(GoogleSignIn.SIGNING_IN, browse("$landing/claim", fragment).body)
        waitFor { screen.texts.contains("someone@google.example") }
        assertTrue(accounts.signedIn)
    }

    @Test
    fun signsInWithAppleThroughTheReturnLink() {
        val screen = open()
        screen.tap(AccountCopy.apple)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(browse(screen.browserOpened()).location))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // The manifest has to route the returned link to AppleHandbackActivity. Creating that
        // activity with the link is what completes sign-in on the screen that is already open.
        assertEquals(AppleHandbackActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        Robolectric.buildActivity(AppleHandbackActivity::class.java, link).create()
        waitFor { screen.texts.contains("someone@apple.example") }
        assertTrue(CloudSettings(vault).signedIn())
    }

    @Test
    fun removesAnIdentityButNeverTheLast() {
        val screen = open()
        val (landing, fragment) = screen.googlePage()
        browse("$landing/claim", fragment)
        waitFor { screen.texts.contains(AccountCopy.addAnother) }
        screen.emailIn("ada@example.com")
        // Two Remove buttons appear only once the Google and email identities are both linked.
        // After one is removed, no button is left for the last identity.
        waitFor { screen.texts.count { it == "Remove" } == 2 }
        screen.tap("Remove")
        waitFor { !screen.texts.contains("Remove") }
        assertTrue(screen.texts.contains(AccountCopy.oneIdentity))
    }

    @Test
    fun showsThePlanAndCountsTheLicenceWhileSignedIn() {
        server.license("ada@example.com", "cloud", "2027-03-01")
        val screen = open()
        screen.emailIn("ada@example.com")
        waitFor { screen.texts.contains("Plan: Cloud") }
        assertTrue(screen.texts.contains("Paid until: 2027-03-01"))
        // The licence counts only while signed in: it is Licensed here and stops being Licensed
        // after sign-out.
        assertEquals(TrialState.Licensed, Trial.of(app).state())
        screen.tap("Sign out")
        waitFor { !accounts.signedIn }
        assertNotEquals(TrialState.Licensed, Trial.of(app).state())
    }

    @Test
    fun signsOutAndDeletesAfterConfirming() {
        val screen = open()
        screen.emailIn("ada@example.com")
        waitFor { screen.texts.contains("Sign out") }
        val first = accounts.session!!
        screen.tap("Sign out")
        waitFor { screen.texts.contains(AccountCopy.google) }
        // The session held before sign-out has to be answered EXPIRED by the server, not just
        // dropped on the device.
        assertEquals(AccountsFailure.EXPIRED, (AccountsClient().account(first) as AccountsClient.Answer.Failed).failure)
        screen.emailIn("ada@example.com")
        waitFor { screen.texts.contains(AccountCopy.deleteAccount) }
        val id = accounts.account!!.id
        // Deletion happens only after the dialog's positive button is clicked. Signing in again
        // with the same address then gives an account with a different id.
        screen.tap(AccountCopy.deleteAccount)
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { screen.texts.contains(AccountCopy.google) }
        screen.emailIn("ada@example.com")
        waitFor { accounts.signedIn }
        assertNotEquals(id, accounts.account!!.id)
    }
}
