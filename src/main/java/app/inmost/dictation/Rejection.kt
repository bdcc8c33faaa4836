package app.inmost.dictation

/** Why a take closed without anything typed. */
enum class Rejection {
    CANCELED,

    NO_VOICE,

    EMPTY,

    ANNOTATION_ONLY,
}
