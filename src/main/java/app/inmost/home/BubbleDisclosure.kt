/*
 * Holds the fixed wording of the bubble disclosure and reads whether it was agreed to. The
 * disclosure card, the choice buttons and the disclosure screen's title all take their text from
 * these constants. turnOnBubble reaches acknowledged through hasAnsweredDisclosure before it
 * starts the bubble service. The agreement itself is stored only in AppPrefs.bubbleDisclosure, and
 * this object keeps no state of its own.
 */
package app.inmost.home

import app.inmost.settings.AppPrefs

/**
 * The texts shown before the bubble turns on, and whether the user has agreed to them.
 */
object BubbleDisclosure {

    /** True once the user has agreed to this disclosure. */
    fun acknowledged(prefs: AppPrefs): Boolean = prefs.bubbleDisclosure

    const val TITLE = "Before you turn on dictation"
    const val MICROPHONE_NAME = "Microphone"
    const val MICROPHONE =
        "Inmost listens whenever you dictate, from the bubble or from Inmost's keyboard, " +
            "and Android shows a notice for as long as it can hear."
    const val ACCESSIBILITY_NAME = "Accessibility"
    const val ACCESSIBILITY =
        "Inmost uses Android's accessibility service to type what you said into the app you are " +
            "already in, so you never have to switch apps. Before it types, it reads the focused " +
            "field, including whether it is a password and the text already in it, to decide how " +
            "to add your words. It never types in a password field, and where it cannot type it " +
            "copies your words to the clipboard instead."
    /**
     * PRIVACY and SHARED are shown as two separate lines in the card, with SHARED in the muted
     * colour beneath it.
     */
    const val PRIVACY =
        "Recordings go to Inmost's cloud to become words, unless you choose on-device in " +
            "Settings. Words also leave if you attach them to a report."
    const val SHARED = "It is not used for advertising, and it is never sold."
    const val POLICY_LABEL = "Privacy policy"
    /**
     * Opened with ACTION_VIEW when the underlined policy line is tapped.
     */
    const val POLICY_URL = "https://app.example/android/privacy"

    /**
     * Agreeing sets bubbleDisclosure and clears bubbleDisclosureDeclined, and declining does the
     * reverse.
     */
    const val ACCEPT = "Agree"
    const val DECLINE = "Don't agree"
}
