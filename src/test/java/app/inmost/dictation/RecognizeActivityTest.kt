/*
 * Follows RecognizeActivity through the three answers another app's speech request can get. Before
 * consent it sends the user to the disclosure screen and finishes. While free words last it
 * returns the recognized words. Once they are spent it cancels and shows a toast. The test leaves
 * exactly one free word before speaking, so one hand-off spends them. It compares Phone.opened
 * before and after the refused request to check that no microphone was opened.
 */
package app.inmost.dictation

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.speech.RecognizerIntent
import android.view.ViewGroup
import android.widget.TextView
import app.inmost.bubble.Phone
import app.inmost.bubble.Phone.app
import app.inmost.bubble.Phone.prefs
import app.inmost.cloud.wav
import app.inmost.home.BubbleDisclosureActivity
import app.inmost.settings.SharedPrefsStore
import app.inmost.trial.FileTrialStore
import app.inmost.trial.FreeWords
import app.inmost.trial.TrialState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RecognizeActivityTest {
    private val request = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)

    @Test
    fun anotherAppGetsTheWordsHeardUntilTheFreeWordsAreSpent() {
        val first = Robolectric.buildActivity(RecognizeActivity::class.java, request).setup().get()
        // Without consent the activity starts the disclosure screen and finishes at once.
        assertEquals(BubbleDisclosureActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
        assertTrue(first.isFinishing)
        prefs.bubbleDisclosure = true
        // A first use of 1 ms after the epoch puts the trial long past, so the weekly free-word
        // limit applies.
        FileTrialStore(SharedPrefsStore(app), app.filesDir).firstUse = 1L
        val words = FreeWords(SharedPrefsStore(app))
        // Recording PER_WEEK − 1 words leaves exactly one free word.
        words.record(List(FreeWords.PER_WEEK - 1) { "word" }.joinToString(" "), TrialState.Free)

        // Long enough for the live words, which come in real time.
        Phone.speak(wav(*DoubleArray(40) { if (it % 2 == 0) -0.3 else 0.5 }))
        val screen = Robolectric.buildActivity(RecognizeActivity::class.java, request).setup().get()
        val ask = shadowOf(screen).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, ask.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The permission is granted through the shadow, then the result is delivered by hand, as
        // the system would after the dialog.
        screen.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val page = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val status = page.getChildAt(0) as TextView
        // Waits until the status line shows something other than the tap prompt or the
        // transcribing notice, which are the live words.
        Phone.until("live words") { status.text.isNotBlank() && "Tap anywhere" !in status.text && "Transcribing" !in status.text }
        // Tapping the page ends the take, and the activity then finishes with the result.
        page.performClick()
        Phone.until("the words handed back") { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val heard = shadowOf(screen).resultIntent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)!!.single()
        assertTrue(heard.isNotBlank())
        // The words handed back were counted against the one word left, which leaves none.
        assertEquals(0, words.left())

        val opened = Phone.opened
        val refused = Robolectric.buildActivity(RecognizeActivity::class.java, request).setup().get()
        assertTrue(refused.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).resultCode)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("2,000 words a week"))
        // An unchanged count shows that the refused request opened no microphone.
        assertEquals(opened, Phone.opened)
    }
}
