package app.inmost.keyboard

import android.view.MotionEvent
import android.widget.TextView

/**
 * One buffer reused for every move event instead of allocating each time.
 */
private val previewOrigin = IntArray(2)

/**
 * Shows the bubble for the key just pressed, located by the view's position in the key area.
 */
fun InmostIme.previewDown(view: TextView, key: Key) {
    // With more than one finger down, no bubble.
    if (fingers.count > 1) { previewUp(); return }
    val area = keyArea ?: return
    val column = area.parent as? KeyboardColumn ?: return
    // The child index doubles as the box index, so children and boxes must share one order.
    val index = area.indexOfChild(view)
    val box = area.boxes.getOrNull(index) ?: return
    // The area's offset within the column is the room available above the keys.
    column.setPreview(key, KeyboardLayout.label(key, shift), box, area.width.toFloat(), area.top.toFloat())
}

/**
 * Moves the bubble to the key under the finger, found by geometry in the key area.
 * A finger outside the area hides the bubble.
 */
fun InmostIme.previewMove(event: MotionEvent) {
    val area = keyArea ?: return
    val column = area.parent as? KeyboardColumn ?: return
    if (fingers.count > 1) { column.clearPreview(); return }
    // Raw coordinates are on screen; subtracting the area's screen origin gives key-area
    // coordinates.
    area.getLocationOnScreen(previewOrigin)
    val x = event.rawX - previewOrigin[0]
    val y = event.rawY - previewOrigin[1]
    if (area.boxes.isEmpty() || x < 0f || y < 0f || x > area.width || y > area.height) {
        column.clearPreview(); return
    }
    val index = KeyboardLayout.resolvedIndex(area.boxes, x, y)
    // getOrNull covers an index outside the key order.
    val key = area.order.getOrNull(index)
    if (key == null) { column.clearPreview(); return }
    column.setPreview(key, KeyboardLayout.label(key, shift), area.boxes[index], area.width.toFloat(), area.top.toFloat())
}

/** The finger left: hide the bubble. */
fun InmostIme.previewUp() {
    val column = keyArea?.parent as? KeyboardColumn ?: return
    column.clearPreview()
}

/** Redraws only when the picture changed (see [KeyPreview.land]). */
private fun KeyboardColumn.setPreview(
    key: Key, label: String, box: KeyboardLayout.KeyBox,
    width: Float, roomAbove: Float,
) {
    if (preview.land(key, label, box, width, roomAbove)) invalidate()
}

private fun KeyboardColumn.clearPreview() {
    if (preview.released()) invalidate()
}
