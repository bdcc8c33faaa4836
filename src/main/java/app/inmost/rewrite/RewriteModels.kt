package app.inmost.rewrite

import app.inmost.cloud.CloudContract

/**
 * What the rewrites page says about the cloud models: one [Row] per vendor and model, with a
 * readable [Row.name] and [Row.runsOn].
 */
object RewriteModels {

    /** One cloud rewrite model: the vendor that serves it and its model id. */
    data class Row(
        val provider: String,
        val model: String,
    ) {
        /** The vendor with its first letter capitalized. */
        val runsOn: String
            get() = provider.replaceFirstChar { it.uppercase() }

        /** The model id without the vendor prefix before the last slash. */
        val name: String
            get() = model.substringAfterLast('/')
    }

    /**
     * Rebuilt on every read, in the order of [CloudContract.Rewrite.vendors], which is the order
     * the page says the cloud tries them in.
     */
    val rows: List<Row>
        get() = CloudContract.Rewrite.vendors.map { (provider, model) -> Row(provider, model) }

    /** The one account-state fact the rewrites page prints. */
    fun state(
        signedIn: Boolean,
        cloudOn: Boolean,
    ): String =
        when {
            // Checked first, so the off message wins even for a signed-in user.
            !cloudOn -> "Cloud dictation is off. None of these can answer."
            signedIn -> "Included with your account. The cloud tries them in order."
            else -> "Included without an account, on this phone's allowance. The cloud tries them in order."
        }

    /** Which model wrote the last transcript, or null when no model label is known. */
    fun lastLine(model: String?): String? = model?.takeIf { it.isNotBlank() }?.let { "Last tidy-up: $it" }
}
