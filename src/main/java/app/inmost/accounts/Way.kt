package app.inmost.accounts

/**
 * One of the sign-in ways, addressable by a stable id rather than by position.
 */
enum class Way(val id: String, val title: String) {
	Apple("apple", "Apple"),
	Email("email", "Email"),
	Google("google", "Google");

	/**
	 * Ids must match exactly, case included: "Google" finds no way.
	 */
	companion object {
		/** The way behind this id, or null when no way has it. */
		fun of(id: String): Way? = values().firstOrNull { it.id == id }
	}
}
