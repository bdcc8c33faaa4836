package app.inmost.settings

import android.widget.LinearLayout
import app.inmost.engines.Models
import app.inmost.rewrite.RewriteModelCatalog

internal fun SettingsActivity.aboutCard(column: LinearLayout) {
    val card = card(column, "About")
    card.addView(caption("Inmost ${versionName()}"))
    // A long press on the build line runs the self-test decode.
    SelfTest(this).addTo(card, look)
    card.addView(subheading("Licenses"))
    // One caption per notice, in licenses() order: model credits, the chosen rewrite model's
    // notice, then llama.cpp.
    for (notice in licenses()) card.addView(caption(notice, 2))
}

/**
 * The license notices of the bundled models, the chosen rewrite model and llama.cpp.
 */
fun licenses(): List<String> =
    Models.credits() +
        RewriteModelCatalog.chosen.notice +
        "llama.cpp, by the ggml authors: MIT. The full text ships in this app."
