package app.inmost.accounts

/**
 * Tunables that belong to the sign-in flow as a whole, not to any one render of it.
 */
object SignInFlow {
	/**
	 * How long the sign-in flow keeps waiting, in milliseconds.
	 */
	const val PATIENCE_MS = 5L * 60 * 1000

}
