package app.inmost.settings

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import app.inmost.rewrite.RewriteBudget
import app.inmost.rewrite.RewriteModelCatalog
import app.inmost.rewrite.RewriteStyleCatalog
import app.inmost.ui.actionButton
import app.inmost.ui.addRow
import app.inmost.ui.field
import app.inmost.ui.row
import app.inmost.words.WordsPage

/** The rewrite switch, the model it runs, its style and wait, and what it is doing now. */
internal fun SettingsActivity.rewriteCard(column: LinearLayout) {
    val card = card(column, SettingsCard.Rewrite.title)
    toggle(card, "Tidy up each dictation on this phone", "Nothing is sent.", prefs.rewrite || rewriteWanted) {
        setRewrite(it)
    }
    val model = activeRewrite() ?: RewriteModelCatalog.picked(prefs.rewriteModel)
    door(card, "Model", model.name) { show(SettingsPage.RewriteModel) }
    card.addView(subheading("Style"))
    val styles = RewriteStyleCatalog.of(this)
    for (style in styles.all) {
        choice(card, style.label, styles.find(prefs.rewriteStyle) == style) { prefs.rewriteStyle = style.id; render() }
    }
    card.addView(subheading("Wait at most"))
    card.addView(caption(RewriteBudget.note))
    for (preset in RewriteBudget.presets) {
        choice(card, RewriteBudget.label(preset), RewriteBudget.stored(prefs.rewritePreset) == preset) {
            prefs.rewritePreset = preset
            render()
        }
    }
    // A phone that refuses (too warm, weights gone) is said before anything about the model's score.
    val state = rewriteNote
        ?: rewriteDownload?.let(::progressLabel)
        ?: if (prefs.rewrite) phone().run { refusal() ?: belowBar() } ?: "On." else "Off."
    rewriteState = note(state, top = 8)
    card.addView(rewriteState)
    if (rewriteDownload != null) card.addView(actionButton("Cancel the download", look) { cancelRewriteDownload() })
}

/**
 * A shared page of rules, pasted here and read row by row before anything is adopted. A tap on a
 * row opens its sentence and example.
 */
internal fun SettingsActivity.rulesCard(column: LinearLayout) {
    val card = card(column, SettingsCard.Rules.title)
    val paste = field(look, "Paste a shared words page", rulesPage, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE, 3)
    paste.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) { rulesPage = s?.toString().orEmpty() }
    })
    addRow(this, card, paste)
    card.addView(actionButton("Read the page", look) { render() })
    if (rulesPage.isBlank()) return
    val page = try {
        WordsPage.parse(rulesPage)
    } catch (e: Exception) {
        // A page that is not JSON, or not a words page, is said plainly.
        card.addView(note("This is not a words page: ${e.message}", color = look.magenta, top = 8))
        return
    }
    if (page.rows.isEmpty()) card.addView(note("The page has no rules.", top = 8))
    for (rule in page.rows) {
        val open = rule.id in openRules
        val view = row(look, accent = open).apply {
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(name(rule.title.ifEmpty { rule.id }), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(mark(if (open) "▾" else "▸"))
            })
            if (open) {
                addView(note(rule.sentence, top = 4))
                if (rule.input != null || rule.example != null) {
                    addView(note("${rule.input.orEmpty()} → ${rule.example.orEmpty()}", color = look.cyan, top = 4))
                }
            }
            setOnClickListener {
                if (!openRules.remove(rule.id)) openRules.add(rule.id)
                render()
            }
        }
        addRow(this, card, view)
    }
}

/** Every rewrite model: size, score and state; a tap picks it, fetching it first when needed. */
internal fun SettingsActivity.rewriteModelsCard(column: LinearLayout) {
    val card = card(column, SettingsCard.RewriteModels.title)
    val picked = RewriteModelCatalog.picked(prefs.rewriteModel)
    for (model in RewriteModelCatalog.all) {
        val chosen = model.id == picked.id
        val state = RewriteModelCatalog.state(
            model, store.installed(model), rewriteDownload.takeIf { rewriteModel == model.id },
        )
        val line = note(RewriteModelCatalog.line(model, state), top = 2)
        rewriteLines[model.id] = line
        val view = row(look, accent = chosen).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isSelected = chosen
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(name(model.name))
                addView(line)
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(mark(if (chosen) "●" else "○"))
            setOnClickListener { pickRewriteModel(model) }
        }
        addRow(this, card, view)
    }
    rewriteNote?.let { card.addView(note(it, color = look.magenta, top = 8)) }
    if (rewriteDownload != null) card.addView(actionButton("Cancel the download", look) { cancelRewriteDownload() })
}
