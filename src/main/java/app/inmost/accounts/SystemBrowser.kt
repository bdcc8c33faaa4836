package app.inmost.accounts

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.inmost.settings.SettingsLinks

/**
 * The phone's own browser, reached with ACTION_VIEW. Only [context] is kept at construction, so
 * an Activity can build this as a field before it is created.
 */
class SystemBrowser(private val context: Context) : Browser {
    override fun open(url: String): Boolean =
        SettingsLinks.tryStart(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
