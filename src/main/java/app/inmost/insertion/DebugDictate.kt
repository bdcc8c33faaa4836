/*
 * A stub attach that always returns a null receiver and a null harness, so callers must handle
 * both being absent.
 */
package app.inmost.insertion

import android.content.BroadcastReceiver
import android.content.Context
import app.inmost.bubble.Harness
import app.inmost.bubble.HarnessHost

/**
 * Hook for driving dictation without the microphone. This build attaches
 * neither a receiver nor a harness.
 */
internal object DebugDictate {
    internal fun attach(context: Context, host: HarnessHost): Pair<BroadcastReceiver?, Harness?> = (null to null)
}
