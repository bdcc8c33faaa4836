package app.inmost.rewrite

import android.content.ComponentCallbacks2

/** Whether a trim-memory [level] should free the local model: running low or worse, but not a mere hidden UI. */
fun releasesModel(level: Int): Boolean = level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW &&
        level != ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
