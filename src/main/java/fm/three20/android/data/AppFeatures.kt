/*
 * Feature flags for app sections. Live, program, shows, residents and history default on; every
 * other flag defaults off.
 */
package fm.three20.android.data

data class AppFeatures(
  val live: Boolean = true,
  val program: Boolean = true,
  val shows: Boolean = true,
  val residents: Boolean = true,
  val history: Boolean = true,
  val profile: Boolean = false,
  val favorites: Boolean = false,
  val reminders: Boolean = false,
  val push: Boolean = false,
  val androidAuto: Boolean = false,
  val djplay: Boolean = false,
)
