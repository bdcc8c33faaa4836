/*
 * A model whose every prediction is empty, whatever text precedes it.
 */
package app.inmost.nextword

/** Predicts nothing. */
object NoNextWord : NextWordModel {
  override val name: String = "none"
  override fun predict(before: String, limit: Int): List<String> = emptyList()
}
