/*
 * Checks that ModelTable orders the on-phone engines by speed and words their measures and bar
 * labels. It also checks that Models turns a phone's memory into a model's status and the action
 * offered.
 */
package app.inmost.engines

import app.inmost.engines.ModelTable.Measure
import org.junit.Assert.assertEquals
import org.junit.Test

class ModelsTest {
    private val gib = 1L shl 30

    @Test
    fun theTableComparesTheEnginesAndHidesWhatThePhoneCannotRun() {
        // Cloud models are left out; SPEED order puts the fastest first.
        val rows = ModelTable.ordered(Models.all.filter { !it.cloud }, ModelTable.Order.SPEED)
        assertEquals(
            listOf("parakeet-tdt-0.6b-v2", "whisper-tiny-en", "zipformer-streaming", "whisper-base-en",
                "whisper-small-en", "whisper-large-v3-turbo"),
            rows.map { it.id },
        )
        // The first row's text for each Measure, in declaration order.
        assertEquals(listOf("98.7%", "11.7×", "631 MiB"), Measure.entries.map { ModelTable.text(rows[0], it) })
        assertEquals(
            "Parakeet TDT 0.6B v2: 11.7 times faster than real time, the longest bar of the 6 models shown.",
            ModelTable.label(rows[0], Measure.SPEED, rows),
        )

        val turbo = Models.byId("whisper-large-v3-turbo")!!
        // gib is 2^30 bytes. With 8 GiB, turbo is unavailable and offers no action; with 12 GiB,
        // it can be downloaded.
        assertEquals(ModelStatus.UNAVAILABLE, Models.status(turbo, false, false, 8 * gib))
        assertEquals(ModelAction.NONE, Models.action(turbo, false, Models.BUNDLED_ID, false, 8 * gib))
        assertEquals(ModelAction.DOWNLOAD, Models.action(turbo, false, Models.BUNDLED_ID, false, 12 * gib))
        // The bundled model shows as active when the active id is BUNDLED_ID.
        assertEquals(ModelAction.ACTIVE, Models.action(Models.bundled, false, Models.BUNDLED_ID, false, 8 * gib))
    }
}
