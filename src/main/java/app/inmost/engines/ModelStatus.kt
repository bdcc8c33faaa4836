package app.inmost.engines

/**
 * Where a model stands on this phone, with the short label shown for it.
 */
enum class ModelStatus(val label: String) {
    /** Installed and ready to run. */
    READY("READY"),
    /** Files not on this phone yet, but the model can be fetched. */
    INSTALLABLE("FETCH"),
    /** Neither installed nor able to fetch itself, so it cannot run in this build. */
    UNAVAILABLE("NONE"),
}
