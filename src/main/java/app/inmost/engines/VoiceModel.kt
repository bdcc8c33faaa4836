package app.inmost.engines

/** One engine voice. */
data class VoiceModel(
    override val id: String,
    val name: String,
    val vendor: String,
    val family: String,
    val languages: String,
    val languageCount: Int,
    val license: String,
    private val byteCount: Long = 0L,

    override val files: List<ModelFile>,
    val attribution: String = "",
    val benchmark: String = "",
    /** ISO code this voice speaks. */
    val language: String = "en",
    override val bundled: Boolean = false,
    override val cloud: Boolean = false,
    override val source: String? = null, // base URL a ModelFile.name resolves against; null = no download URL
    /** Minimum total device RAM in MB; null when unstated. */
    val minTotalRamMb: Int? = null,
) : ModelSet {
    /** The declared size when positive; otherwise the sum of the file sizes. */
    override val bytes: Long
        get() = if (byteCount > 0) byteCount else files.sumOf(ModelFile::bytes)

    /** The first declared file matching [role]; null when there is none. */
    fun file(role: ModelFile.Role): ModelFile? = files.firstOrNull { it.role == role }

    /** The download URL of [file]; null when this voice has no source. */
    override fun fileUrl(file: ModelFile): String? = source?.let { "$it/${file.name}" }

    /** Word error rate recorded for this voice; null when none is recorded. */
    val wordErrorRate: Double? get() = Metrics.wordErrorRate[id]
    /** Real-time factor recorded for this voice; null when none is recorded. */
    val realtimeFactor: Double? get() = Metrics.realtimeFactor[id]
    /** Speed as a multiple of real time; null when unknown. */
    val speedX: Double? get() = Models.speedOf(id)
    /** Where [speedX] comes from; null when unknown. */
    val speedSource: String? get() = Models.speedSourceOf(id)
    /** Upstream release date; null when unknown. */
    val released: String? get() = Models.releasedOf(id)

}
