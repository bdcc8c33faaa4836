/*
 * Names each case in which recognized text goes to the clipboard rather than into the field, and
 * carries the message shown for it.
 */
package app.inmost.insertion

/**
 * Why the words went to the clipboard instead of into the field, with the
 * message that says so.
 */
enum class CopyReason(val message: String) {
    // Fields that must not or cannot be typed into.
    PASSWORD("Copied, password field not inserted"),
    READ_ONLY("Copied, that field cannot be typed into"),

    // The copy was asked for rather than forced by the field.
    CHOSEN("Copied"),
}
