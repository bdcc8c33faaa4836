package app.inmost.bubble

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.core.content.ContextCompat

/** What the bubble needs before it can run, read from the system. */
object BubbleReadiness {

    enum class Need { Overlay, Microphone }

    /** Accessibility is reported but never counted as missing. */
    data class State(
        val overlay: Boolean,
        val accessibility: Boolean,
        val microphone: Boolean,
    ) {
        /**
         * Overlay is listed before Microphone, so next always asks for the overlay first.
         */
        val missing: List<Need>
            get() = buildList {
                if (!overlay) add(Need.Overlay)
                if (!microphone) add(Need.Microphone)
            }

        /** The first missing need, or null when none is. */
        val next: Need? get() = missing.firstOrNull()

        val ready: Boolean get() = missing.isEmpty()
    }

    /**
     * A snapshot of the system at call time; it does not follow later changes, so call again to
     * refresh.
     */
    fun of(context: Context): State = State(
        overlay = Settings.canDrawOverlays(context),
        accessibility = InmostAccessibilityService.connected(),
        microphone = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED,
    )
}
