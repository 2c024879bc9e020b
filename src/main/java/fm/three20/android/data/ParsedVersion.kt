/*
 * Parses a version string into numeric core parts and pre-release labels.
 */
package fm.three20.android.data

internal data class ParsedVersion(
  val core: List<Int>,
  val preRelease: List<String>,
) {
  companion object {
    fun parse(raw: String): ParsedVersion {
      val normalized = raw
        .trim()
        .substringBefore('+')
      val coreRaw = normalized.substringBefore('-')
      val preRaw = normalized.substringAfter('-', "")
      val core = coreRaw
        .split('.')
        .map { token -> token.filter(Char::isDigit).toIntOrNull() ?: 0 }
      val preRelease = if (preRaw.isBlank()) {
        emptyList()
      } else {
        // Letters followed by digits are split, so "rc1" becomes ["rc", "1"].
        preRaw
          .replace(Regex("([A-Za-z]+)(\\d+)"), "$1.$2")
          .split('.')
          .filter(String::isNotBlank)
      }
      return ParsedVersion(core, preRelease)
    }
  }
}
