package app.inmost.keyboard

import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.TextView

/** Binds this keyboard to [field] the way the system does: the input starts, then the keyboard's view shows. */
internal fun InmostIme.bindTo(field: EditText, info: EditorInfo = EditorInfo()): View {
    (onCreateInputMethodInterface() as InputMethod).startInput(field.onCreateInputConnection(info), info)
    val board = onCreateInputView()
    onStartInputView(info, false)
    return board
}

/** Lays the keyboard out at a phone's width, so its keys have places to be touched at. */
internal fun View.layOut() {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.AT_MOST))
    layout(0, 0, 1080, measuredHeight)
}

/** The key showing [label], or of the kind so named. */
internal fun InmostIme.key(label: String): TextView = keyArea!!.let { a -> (0 until a.childCount).map { a.getChildAt(it) as TextView } }
    .first { (it.tag as Key).label == label || (it.tag as Key).kind.name == label }
