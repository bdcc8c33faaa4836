package app.inmost.keyboard

/** Lazy, model-keyed memo: rebuilds only when the model changes. */
class SpeechEngine<T>(private val build: (model: String) -> T) {

    private var built: T? = null
    private var forModel: String? = null

    /** The engine for [modelId], building it when the model differs from the last one. */
    fun of(modelId: String): T {
        // Only a non-null engine is reused; a builder returning null rebuilds every call.
        built?.let { engine ->
            if (forModel == modelId) return engine
        }
        return build(modelId).also { built = it; forModel = modelId }
    }
}
