package app.inmost.accounts

import android.app.Activity
import android.os.Bundle

/**
 * Catches the link Apple's answer comes back on, hands it to the sign-in
 * waiting on it, and finishes straight away.
 */
class AppleHandbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only a link that names an attempt is passed on.
        intent?.dataString?.let { link ->
            if (Handback.read(link).state != null) AppleSignIn.deliver(link)
        }

        // Finishes whether or not the link was taken, so this screen never stays open.
        finish()
    }
}
