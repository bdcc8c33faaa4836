package app.inmost.bubble

import android.accessibilityservice.AccessibilityButtonController
import android.accessibilityservice.AccessibilityService
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo

import app.inmost.home.BubbleDisclosure
import app.inmost.insertion.FieldState
import app.inmost.insertion.InsertPlan
import app.inmost.insertion.Insertion
import app.inmost.settings.AppPrefs
import app.inmost.settings.SharedPrefsStore

/**
 * Delivers text into the focused field and toggles the floating bubble from the
 * accessibility button.
 *
 * Inserting tries `ACTION_SET_TEXT` first, then copying and `ACTION_PASTE`, and
 * falls back to leaving the text on the clipboard.
 */
class InmostAccessibilityService : AccessibilityService() {

  /**
   * Kept so the callback can be unregistered before a new one is registered and when the service
   * unbinds or is refused.
   */
  private var button: ButtonCallback? = null

  private val prefs: AppPrefs by lazy { AppPrefs(SharedPrefsStore(applicationContext)) }

  /** Looks up the field that currently has input focus, if any. */
  internal var focusedField: () -> AccessibilityNodeInfo? = {
    try {
      // Returns null when there is no active window or nothing holds input focus; the window can
      // go away while it is read, which throws IllegalStateException.
      rootInActiveWindow?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
    } catch (e: IllegalStateException) {
      Log.w(TAG, "no window to read", e)
      null
    }
  }

  override fun onServiceConnected() {
    super.onServiceConnected()
    // The service turns itself back off until the disclosure has been answered.
    if (!BubbleDisclosure.acknowledged(prefs)) {
      Log.i(TAG, "accessibility connected before the disclosure was answered; turning it off")
      try {
        disableSelf()
      } catch (e: Exception) {
        Log.w(TAG, "could not turn this service off before the disclosure was answered", e)
      }
      return
    }
    // Published only after the disclosure check, so an instance that disables itself
    // does not count as connected.
    live = this
    Log.i(TAG, "accessibility connected")
    // Drops any callback left from an earlier connect, so the button never has two callbacks that
    // would each toggle the bubble on one press.
    button?.let { accessibilityButtonController.unregisterAccessibilityButtonCallback(it) }
    button = ButtonCallback().also { accessibilityButtonController.registerAccessibilityButtonCallback(it) }
    BubbleService.ensure(this)
    // Seeds the IME edge and field state at connect, since no window or focus event may arrive
    // until the person acts.
    ImeEdge.fromWindowList(imeTop())
    publishField()
  }

  override fun onUnbind(intent: Intent?): Boolean {
    // Cleared only if it still points at this instance, so a newer connected instance stays
    // published.
    if (live === this) live = null
    button?.let { accessibilityButtonController.unregisterAccessibilityButtonCallback(it) }
    button = null
    // Null means the field state is unknown, which is different from false, meaning no usable
    // field.
    FieldFocus.publish(null)
    Log.i(TAG, "accessibility unbound")
    return super.onUnbind(intent)
  }

  override fun onDestroy() {
    if (live === this) live = null
    button = null
    FieldFocus.publish(null)
    super.onDestroy()
  }

  /** Toggles the bubble when the accessibility button is pressed. */
  private inner class ButtonCallback :
    AccessibilityButtonController.AccessibilityButtonCallback() {

    override fun onClicked(controller: AccessibilityButtonController) {
      Log.i(TAG, "the accessibility button was pressed")
      BubbleService.toggle(this@InmostAccessibilityService)
    }

    override fun onAvailabilityChanged(
      controller: AccessibilityButtonController,
      available: Boolean,
    ) {
      Log.i(TAG, "the accessibility button is ${if (available) "available" else "not available"}")
    }
  }

  /**
   * Window changes update the IME's top edge and the field state; focus and window
   * state changes update the field state only.
   */
  override fun onAccessibilityEvent(event: AccessibilityEvent?) {
    when (event?.eventType) {
      AccessibilityEvent.TYPE_WINDOWS_CHANGED -> {
        ImeEdge.fromWindowList(imeTop())
        publishField()
      }
      AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
      AccessibilityEvent.TYPE_VIEW_FOCUSED,
      -> publishField()
    }
  }

  /** Publishes whether an editable, non-password field is focused, not its text. */
  private fun publishField() {
    // Null when the field could not be read; false when nothing editable is focused or the field
    // is a password.
    val editable: Boolean? = try {
      val node = focusedField()
      node != null && node.isEditable && !node.isPassword
    } catch (e: IllegalStateException) {
      Log.w(TAG, "no field to read for the bubble", e)
      null
    }
    FieldFocus.publish(editable)
  }

  fun insert(text: String): InsertOutcome {
    if (prefs.copyInstead) {
      Log.i(TAG, "copy only, by the person's setting")
      copy(text)
      return InsertOutcome.COPIED_BY_CHOICE
    }

    val node = focusedField()
    if (node == null) {
      Log.i(TAG, "no focused field; copying instead")
      copy(text)
      return InsertOutcome.COPIED_NO_FIELD
    }

    // The plan decides between copying and replacing from the field's current text, selection and
    // flags.
    val plan = Insertion.plan(read(node), text)
    Log.i(TAG, "field: ${describe(node)} → ${planLine(plan)}")
    return when (plan) {
      is InsertPlan.Copy -> {
        copy(text)
        InsertOutcome.of(plan.reason)
      }
      is InsertPlan.Replace -> when {
        setText(node, plan) -> InsertOutcome.INSERTED
        paste(node, text) -> InsertOutcome.PASTED
        else -> {
          copy(text)
          InsertOutcome.COPIED_NO_FIELD
        }
      }
    }
  }

  private fun read(node: AccessibilityNodeInfo): FieldState {
    return FieldState(
      editable = node.isEditable,
      password = node.isPassword,
      text = node.text?.toString().orEmpty(),
      selectionStart = node.textSelectionStart,
      selectionEnd = node.textSelectionEnd,
      hint = node.hintText?.toString(),
    )
  }

  private fun setText(node: AccessibilityNodeInfo, plan: InsertPlan.Replace): Boolean {
    val set = Bundle().apply {
      putCharSequence(
        AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
        plan.text,
      )
    }
    val ok = node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, set)
    Log.i(TAG, "ACTION_SET_TEXT $ok (caret ${plan.caret})")
    // Only a failed set-text counts as failure; placing the caret is best effort and its result is
    // only logged.
    if (!ok) return false

    // Equal start and end give a collapsed selection, putting the caret at plan.caret.
    Bundle().apply {
      putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, plan.caret)
      putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, plan.caret)
    }.also {
      Log.i(TAG, "ACTION_SET_SELECTION ${node.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, it)}")
    }
    return true
  }

  private fun paste(node: AccessibilityNodeInfo, text: String): Boolean {
    // ACTION_PASTE pastes from the clipboard, so the text must be there first; it also stays there
    // if the paste fails.
    copy(text)
    // Focus the field first so the paste lands in it.
    node.performAction(AccessibilityNodeInfo.ACTION_FOCUS)
    val ok = node.performAction(AccessibilityNodeInfo.ACTION_PASTE)
    Log.i(TAG, "ACTION_PASTE $ok")
    return ok
  }

  private fun copy(text: String) {
    // With no clipboard service the text is dropped without an error.
    val clipboard = getSystemService(ClipboardManager::class.java) ?: return
    clipboard.setPrimaryClip(ClipData.newPlainText("Inmost", text))
    Log.i(TAG, "copied ${text.length} characters to the clipboard")
  }

  private fun describe(node: AccessibilityNodeInfo): String =
    "${node.className}[editable=${node.isEditable}, password=${node.isPassword}, " +
      "selection=${node.textSelectionStart}..${node.textSelectionEnd}, " +
      "length=${node.text?.length ?: 0}]"

  /** Top edge of the focused editable field on screen, or 0 when there is none. */
  internal fun fieldTop(): Int = try {
    val focus = focusedField()
    if (focus != null && focus.isEditable) {
      // A field at the very top of the screen also gives 0, the same as no field.
      Rect().also { focus.getBoundsInScreen(it) }.top
    } else {
      0
    }
  } catch (e: IllegalStateException) {
    Log.w(TAG, "no field to measure", e)
    0
  }

  /**
   * There is no ongoing feedback to stop, so an interrupt needs no action.
   */
  override fun onInterrupt() = Unit

  companion object {
    private const val TAG = "InmostA11y"

    /** The connected service instance, if any. */
    @Volatile
    private var live: InmostAccessibilityService? = null

    fun connected(): Boolean = live != null

    /** Whether the service is enabled in the system accessibility settings. */
    fun granted(context: Context): Boolean {
      // A missing setting reads as null, which does not equal "1", so it counts as off.
      val enabled = Settings.Secure.getString(
        context.contentResolver,
        Settings.Secure.ACCESSIBILITY_ENABLED,
      ) == "1"
      if (!enabled) return false
      return (
        Settings.Secure.getString(
          context.contentResolver,
          Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        ).orEmpty()
      ).split(':').any { it.startsWith("${context.packageName}/") }
    }

    /** Gives back the accessibility button and turns the service off. */
    fun refuse() {
      // Each step has its own try, so a failed unregister still lets disableSelf run; live and the
      // field state are cleared even with no instance.
      live?.let { service ->
        try {
          service.button?.let(
            service.accessibilityButtonController::unregisterAccessibilityButtonCallback,
          )
        } catch (e: Exception) {
          Log.w(TAG, "could not take the accessibility button back on the refusal", e)
        }
        service.button = null
        try {
          service.disableSelf()
        } catch (e: Exception) {
          Log.w(TAG, "could not turn the accessibility service off on the refusal", e)
        }
      }
      live = null
      FieldFocus.publish(null)
    }

    /** Falls back to the clipboard when the service is not connected. */
    fun insert(context: Context, text: String): InsertOutcome =
      live?.insert(text) ?: run {
        copyToClipboard(context, text)
        InsertOutcome.COPIED_NOT_ENABLED
      }

    /** Top edge of the input method window on screen, or 0 when there is none. */
    fun imeTop(): Int {
      val service = live ?: return 0
      return try {
        // Only the first input method window is measured; 0 means none was found or the windows
        // could not be read.
        service.windows.firstOrNull { it.type == AccessibilityWindowInfo.TYPE_INPUT_METHOD }
          ?.let { Rect().also(it::getBoundsInScreen).top }
          ?: 0
      } catch (e: IllegalStateException) {
        Log.w(TAG, "windows unavailable", e)
        0
      }
    }

    /** Top edge of the focused field, or 0 when the service is not connected. */
    fun fieldTop(): Int = live?.fieldTop() ?: 0

    /** Puts the text on the clipboard without inserting it. */
    fun copyToClipboard(context: Context, text: String) {
      context.getSystemService(ClipboardManager::class.java)
        ?.setPrimaryClip(ClipData.newPlainText("Inmost", text))
    }

    /** One log line describing the chosen insertion plan. */
    internal fun planLine(plan: InsertPlan): String = when (plan) {
      is InsertPlan.Replace -> "Replace caret=${plan.caret} chars=${plan.text.length}"
      is InsertPlan.Copy -> "Copy ${plan.reason}"
    }
  }
}
