package app.inmost.text

import app.inmost.keyboard.Shift

/**
 * The caps key's whole state, and how a tap moves it.
 */
data class Caps(val shift: Shift = Shift.OFF, val muted: Boolean = false) {

    /** The shift the key shows. A set shift shows as itself; otherwise the
     *  key shows a single shift when [armed] and not muted. */
    fun shown(armed: Boolean): Shift = when {
        // A set shift outranks arming and mute.
        shift != Shift.OFF -> shift
        !armed -> Shift.OFF
        muted -> Shift.OFF
        else -> Shift.ON
    }

    /** The state after a tap on the key: off goes to shift, a set shift goes
     *  to lock, lock goes to off, and an armed shift goes to off with the
     *  arming muted. */
    fun tap(armed: Boolean): Caps {
        // Works from the shown shift, not the stored one, so tapping a key lit only by arming
        // turns it off.
        val now = shown(armed)
        return when (now) {
            Shift.OFF -> copy(shift = Shift.ON, muted = false)
            Shift.ON ->
                if (shift == Shift.ON) copy(shift = Shift.LOCKED)
                else copy(shift = Shift.OFF, muted = true) // muted so the arming does not light it again
            Shift.LOCKED -> copy(shift = Shift.OFF, muted = false)
        }
    }

    /** One character went by. A shift taken for a single letter is spent,
     *  and the mute is lifted. */
    fun typed(): Caps = copy(shift = if (shift == Shift.ON) Shift.OFF else shift, muted = false)
}
