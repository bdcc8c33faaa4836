package app.inmost.accounts

import app.inmost.trial.FreeWords

/**
 * The words of the Account screen, in one place.
 */
object AccountCopy {

    const val apple = "Continue with Apple"
    const val google = "Continue with Google"
    /**
     * Keep the digit count in step with the "Six digits" hint on the code field.
     */
    const val checkEmail = "Check your email. The code is six digits and lasts ten minutes."
    const val oneIdentity = "Add another way to sign in first, then this one can go."

    /** The cloud price. */
    private const val price = "$10 a month for 10 hours of audio"

    val subscribe =
        "Cloud is $price. You subscribe from the Mac app, in Settings → Cloud dictation."

    val notSubscribed = "Not subscribed. Cloud dictation comes with any license."

    /** The free weekly allowance, in words. */
    private val freeWords = FreeWords.words(2000)

    val noLicense = "No license is on this account. Cloud dictation has $freeWords words a week free."

    /** Shown when the account's plan is not reported. */
    const val notReported = "This version of the app cannot see this account's cloud plan."

    const val signIn = "Sign in"
    const val addAnother = "Add another way to sign in"
    const val deleteAccount = "Delete account"
    const val deleteTitle = "Delete your account?"

    /**
     * Deleting the account leaves the license, so a plan billed against it keeps running until
     * cancelled in the Mac app.
     */
    const val deleteWarning =
        "Your sign-in, your email and your session go. " +
        "Your license stays. " +
        "A cloud plan is billed against it, so cancel it in the Mac app."
}
