/*
 * Classifies a write by comparing the field's text before and after, as strings: a missing read
 * gives UNREADABLE, identical text gives DROPPED, and any change gives LANDED.
 */
package app.inmost.insertion

/**
 * Whether a field's text changed between the reads before and after a write.
 *
 * [UNREADABLE] is not [DROPPED]: when either read is missing, no drop is claimed.
 */
enum class Readback {
    LANDED, DROPPED, UNREADABLE;

    companion object {
        fun of(before: CharSequence?, after: CharSequence?): Readback = when {
            before == null || after == null -> UNREADABLE
            before.toString() == after.toString() -> DROPPED
            else -> LANDED
        }
    }
}
