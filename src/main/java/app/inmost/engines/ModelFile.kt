package app.inmost.engines

/**
 * One pinned file inside a model set: its name, size and SHA-256.
 */
data class ModelFile(
    val role: Role,
    val name: String,
    val bytes: Long,
    val sha256: String,
) {
    /** What a file is for, independent of how the engine happens to name it. */
    enum class Role { ENCODER, DECODER, JOINER, TOKENS, WEIGHTS }
}
