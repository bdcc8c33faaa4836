/*
 * Keyboard status plus the bubble's readiness. The microphone and done flags are read through the
 * bubble, not stored separately.
 */
package app.inmost.home

import app.inmost.bubble.BubbleReadiness

// What Home needs to know to offer the way to typing by voice.
data class SetupSteps(
    val keyboardEnabled: Boolean,
    val keyboardInUse: Boolean,
    // The bubble's readiness, which also holds the microphone grant.
    val bubble: BubbleReadiness.State,
) {
    val micAllowed: Boolean get() = bubble.microphone

    // Setup is done when the bubble is ready.
    val done: Boolean get() = bubble.ready
}
