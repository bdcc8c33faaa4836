package app.inmost.engines

// A downloadable model as the engine picker and the download queue describe it.
data class EngineRow(
    val id: String,
    val name: String,
    val vendor: String,
    val family: String,             // architecture family
    val license: String,            // licence identifier
    val attribution: String,        // the credit line carried with the weights
    val language: String,           // language it transcribes
    val languages: String,          // human summary of the language reach
    val languageCount: Int,
    val source: String,             // provenance pointer
    val byteCount: Long,            // download size
    val files: List<ModelFile>,     // the per-file manifest the downloader fetches against
    val wordErrorRate: Double?,     // benchmark word error rate, when known
    val benchmarkName: String,      // dataset behind that number
    val benchmarkSet: String,       // split of that dataset
    val benchmarkDate: String,      // date of the benchmark figure
    val benchmarkUrl: String,       // source page
    val realtimeFactor: Double?,    // processing time per second of audio, when known
    val speedX: Double?,            // speed multiple, when known
    val speedSource: String,        // where that speed figure comes from
    val released: String,           // release date
    val minTotalRamMb: Int?,        // minimum total RAM guidance, in MB
    val note: String,
) {
    // Alias of byteCount.
    val bytes: Long get() = byteCount
}
