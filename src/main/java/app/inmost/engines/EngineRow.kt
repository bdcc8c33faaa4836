package app.inmost.engines

// A downloadable model as the engine picker and the download queue describe it.
data class EngineRow(
    val id: String,
    val name: String,
    val developer: String,
    val arch: String,             // architecture family
    val license: String,            // licence identifier
    val attribution: String,        // the credit line carried with the weights
    val languageCode: String,           // language it transcribes
    val languageName: String,          // human summary of the language reach
    val languageCount: Int,
    val modelBase: String,             // provenance pointer
    val totalBytes: Long,            // download size
    val files: List<ModelFile>,     // the per-file manifest the downloader fetches against
    val wer: Double?,     // benchmark word error rate, when known
    val werSource: String,      // dataset behind that number
    val werSet: String,       // split of that dataset
    val werDate: String,      // date of the benchmark figure
    val werSourceUrl: String,       // source page
    val rtf: Double?,    // processing time per second of audio, when known
    val phoneSpeed: Double?,              // speed multiple, when known
    val phoneMeasuredOn: String,        // where that speed figure comes from
    val released: String,           // release date
    val ramMb: Int?,        // minimum total RAM guidance, in MB
    val tradeOff: String,
) {
    // Alias of totalBytes.
    val bytes: Long get() = totalBytes
}
