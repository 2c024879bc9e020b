/*
 * Settings for the program schedule, with defaults such as seven days ahead.
 */
package fm.three20.android.data

data class ProgramConfig(
  val enabled: Boolean = true,
  val daysAhead: Int = 7,
  val showPast: Boolean = false,
  val highlightCurrent: Boolean = true,
  val includeSpecial: Boolean = true,
  val includeReplacements: Boolean = true
)
