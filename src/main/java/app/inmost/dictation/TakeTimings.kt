package app.inmost.dictation

import android.content.Context
import android.util.Log
import java.io.File
import org.json.JSONObject

/**
 * Keeps the last take's stage timings in one small file in the app's own
 * storage, so they can be read back by [last].
 */
object TakeTimings {

    const val FILE_NAME = "take-timing.json"
    private const val TAG = "TakeTimings"

    /**
     * Zero means no take has started in this process, so mark() ignores calls until start().
     */
    private var at = 0L
    private var file: File? = null
    private var stages = LinkedHashMap<TakeTiming.Stage, Long>()

    /** Begins a new take, forgetting the stages of the last one. */
    @Synchronized
    fun start(context: Context) {
        // The file is kept here so that write() needs no Context.
        file = File(context.applicationContext.filesDir, FILE_NAME)
        at = System.currentTimeMillis()
        stages = LinkedHashMap()
    }

    /**
     * Records what a stage took, never below zero, and writes the take out.
     * Ignored before any take has started.
     */
    @Synchronized
    fun mark(stage: TakeTiming.Stage, millis: Long) {
        if (at == 0L) return
        stages[stage] = millis.coerceAtLeast(0L)
        // The whole file is rewritten on each mark, so it holds the take's stages so far.
        write()
    }

    /** The last take's stages, or null when none was kept or it can't be read. */
    @Synchronized
    fun last(context: Context): TakeTiming? {
        val file = File(context.applicationContext.filesDir, FILE_NAME)
        if (!file.isFile) return null
        return try {
            // A corrupt or half-written file reads as null instead of throwing.
            read(JSONObject(file.readText()))
        } catch (e: Exception) {
            null
        }
    }

    private fun write() {
        val file = file ?: return
        try {
            val json = JSONObject().put("at", at)
            // Stages are stored by key, e.g. {"at":…, "stages":{"mic":120,"decode":840}}.
            val keyed = stages.mapKeys { it.key.key }
            file.writeText(json.put("stages", JSONObject(keyed)).toString())
        } catch (e: Exception) {
            Log.w(TAG, "the take's stages were not written", e)
        }
    }

    private fun read(json: JSONObject): TakeTiming {
        val map = LinkedHashMap<TakeTiming.Stage, Long>()
        val saved = json.optJSONObject("stages")
        // Unknown keys are skipped, and stages come back in enum order, not marking order.
        for (stage in TakeTiming.Stage.entries) {
            if (saved != null && saved.has(stage.key)) map[stage] = saved.optLong(stage.key)
        }
        // A missing "at" reads as 0.
        return TakeTiming(json.optLong("at"), map)
    }
}
