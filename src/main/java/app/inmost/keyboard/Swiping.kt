package app.inmost.keyboard

import android.os.SystemClock
import android.view.MotionEvent
import app.inmost.nextword.FrequencyPrior
import app.inmost.nextword.NextWord
import app.inmost.nextword.Words
import app.inmost.swipe.Swipe
import app.inmost.swipe.SwipeCapture
import app.inmost.swipe.SwipeCaptureHost
import app.inmost.swipe.SwipeKey
import app.inmost.swipe.SwipeRecord
import app.inmost.swipe.SwipeRelease
import app.inmost.swipe.SwipeSpelled
import app.inmost.swipe.SwipeTrail
import app.inmost.warmup.Warmup
import app.inmost.warmup.WarmupCapture
import app.inmost.warmup.WarmupPack
import app.inmost.warmup.WarmupSession
import app.inmost.words.WordList

/*
 * Swipe typing: a finger drawn across the letters is decoded into a word, typed with a space, its
 * alternatives offered as chips; what stands teaches the swipe store, and a warm-up scores it.
 */

/** Where [event], handed to a key, falls on the key area. */
private fun InmostIme.onArea(event: MotionEvent): Pair<Float, Float>? =
    fingers.of(event)?.view?.let { event.x + it.left to event.y + it.top }

/** A lone finger landing on a letter starts a drawing. */
internal fun InmostIme.startSwipe(event: MotionEvent) {
    gesture.clear()
    val key = fingers.of(event)?.view?.tag as? Key ?: return
    val (x, y) = onArea(event) ?: return
    if (key.kind != KeyKind.LETTER || fingers.count > 1) return
    gesture.start(key.label.lowercase(), x, y)
    swipeShift = shift
    swipeDown = SystemClock.uptimeMillis()
}

internal fun InmostIme.trackSwipe(event: MotionEvent) {
    val (x, y) = onArea(event) ?: return
    gesture.move(x, y)
    if (gesture.isGesture) keyArea?.showTrail(gesture, look.cyan)
}

/** The finger left: a tap presses its key; a drawing across two keys or more is sent to be decoded. */
internal fun InmostIme.endSwipe(commit: Boolean): Release {
    val area = keyArea
    area?.fadeTrail()
    val tapped = area != null && SwipeRelease.of(
        gesture.path.size, gesture.travel, KeyboardLayout.tapTravel(area.letterBoxes(), gesture.x(0), gesture.y(0)),
    ) == SwipeRelease.TAP
    val release = when {
        !commit || area == null -> Release.NOTHING
        tapped -> Release.KEY
        !gesture.isGesture -> Release.NOTHING
        else -> { askWords(area); Release.WORD }
    }
    gesture.clear()
    return release
}

/** Hands the drawing to [InmostIme.preview], and keeps its record for the diary and the practice capture. */
private fun InmostIme.askWords(area: KeyboardView) {
    val width = area.width.toFloat()
    val height = area.height.toFloat()
    val ms = (SystemClock.uptimeMillis() - swipeDown).toInt()
    val letters = area.letterBoxes()
    val recorder = SwipeCaptureHost.recorder
    swipeBefore = fieldBefore(Words.TAIL).orEmpty()
    swipeRecord = SwipeRecord(
        System.currentTimeMillis(), recorder?.prompt.orEmpty(), gesture.path.joinToString(","),
        SwipeCapture.points(gesture, recorder?.points ?: SwipeCapture.MAX_POINTS), ms, width, height,
        letters.map { (c, box) -> SwipeKey(c, box.centerX, box.centerY, box.width, box.height) },
        emptyList(), "", field.name, swipeBefore, inputType = currentInputEditorInfo?.inputType ?: 0,
    )
    swipeAsk = SwipeAsk(gesture.path.toList(), null, SwipeTrail.of(gesture, width, height, ms), SwipeTrail.layout(letters, width, height))
    preview.ask(swipeAsk!!)
}

/** The words for a drawing, best first: by shape on the user's own layout, then by what fits the line and how common they are. */
internal fun InmostIme.decodeSwipe(ask: SwipeAsk): List<Swipe.Candidate> {
    val words = WordList.ready() ?: return emptyList()
    val layout = ask.layout?.let(swipeStore::corrected)
    val prior = FrequencyPrior.ready()
    val count = prefs.suggestionCount
    val found = words.candidatesByPath(
        ask.trail, ask.path, layout, limit = count, learned = swipeStore.learned(), prior = prior, extra = lexicon.words(),
    )
    val ranked = Swipe.commonest(NextWord.rerank(NextWord.model, swipeBefore, found), prior)
    return SwipeSpelled.offered(ranked, ask.trail, layout, words, count)
}

/** The words came back: the first is typed with a space, the rest wait as chips. */
internal fun InmostIme.swiped(words: List<Swipe.Candidate>) {
    val ask = swipeAsk ?: return
    val top = words.firstOrNull() ?: run {
        SwipeCaptureHost.recorder?.dropped(SwipeRelease.NO_WORD.drop!!)
        hideSuggestions()
        return showStatusContent(SwipeRelease.NO_WORD.status!!)
    }
    // The word swiped before this one stood until now.
    swipeOutcome.settled()
    swipeAlternatives = words
    val typed = swipedWord(top.word, swipeShift)
    val lead = if (swipeBefore.lastOrNull()?.isLetterOrDigit() == true) " " else ""
    type("$lead$typed ", origin = Learned.SWIPE)
    swipeOutcome.swiped(top.word, ask.trail, ask.layout, top.word.length)
    val record = swipeRecord!!.copy(candidates = words, typed = "$typed ")
    swipeDiary.swiped(record, swipeBefore)
    SwipeCaptureHost.recorder?.record(record)
    if (!practised(top.word, record.durationMs)) showSwipeAlternatives()
}

/** A chip replaced the swiped word: the pick was wrong, and the chosen word now stands for the drawing. */
internal fun InmostIme.swipePicked(word: String) {
    val wrong = swipeAlternatives.firstOrNull()?.word ?: return
    standFor(wrong, word) { acceptSwipeAlternative(word) }
}

/**
 * [word], not the [wrong] one the drawing typed, now stands for it; [retype] puts [word] in the
 * field, after the old pick is graded and before the drawing is filed under [word].
 */
private fun InmostIme.standFor(wrong: String, word: String, retype: () -> Unit = {}) {
    swipeOutcome.deleted(wrong.length + 1)
    swipeOutcome.finished(word)
    retype()
    swipeAsk?.let { swipeOutcome.swiped(word, it.trail, it.layout, word.length) }
}

/**
 * A word swiped while a warm-up runs ([AppPrefs.warmupSession]): scored, the place kept, and the
 * line says what to swipe next. False when no warm-up runs.
 */
private fun InmostIme.practised(word: String, ms: Int): Boolean {
    val session = warmup() ?: return false
    session.tick(ms.toLong())
    // A miss is not the word meant: as with a chip picked, the word asked for stands for the drawing.
    if (session.swipe(word) == Warmup.Result.WRONG) session.target?.let { standFor(word, it) }
    prefs.warmupSession = if (session.finished) "" else session.snapshot()
    WarmupCapture.prompt = session.target.orEmpty()
    hideSuggestions()
    showStatusContent(
        if (session.finished) "Warm-up done: ${session.rightFirstTry} of ${session.done} right first time"
        else "Swipe \"${session.target}\" · ${session.done} of ${session.total}",
    )
    return true
}

/** The warm-up in progress, if any. */
private fun InmostIme.warmup(): WarmupSession? =
    prefs.warmupSession.takeIf { it.isNotEmpty() }?.let { WarmupSession.restore(it, WarmupPack.of(this, prefs.warmupFlavour)) }

/**
 * A field opened while a warm-up runs: its swipes are captured (when [AppPrefs.warmupCapture]) and
 * the line names the word to swipe.
 */
internal fun InmostIme.resumeWarmup() {
    val session = warmup()
    SwipeCaptureHost.recorder = if (session != null && prefs.warmupCapture) WarmupCapture.also { it.open(filesDir) } else null
    WarmupCapture.prompt = session?.target.orEmpty()
    if (session != null) showStatusContent("Swipe \"${session.target}\" · ${session.done} of ${session.total}")
}
