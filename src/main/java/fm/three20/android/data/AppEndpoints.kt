/*
 * Holds one nullable URL per app API resource, each with a fixed default. Because it is a data
 * class, copy can override single entries and keep the rest.
 */
package fm.three20.android.data

data class AppEndpoints(
  val config: String? = "https://radio.example/api/v1/app/config",
  val nowPlaying: String? = "https://radio.example/api/v1/app/now-playing",
  val program: String? = "https://radio.example/api/v1/app/program",
  val shows: String? = "https://radio.example/api/v1/app/shows",
  val residents: String? = "https://radio.example/api/v1/app/residents",
  val history: String? = "https://radio.example/api/v1/app/history",
  val news: String? = "https://radio.example/api/v1/app/news",
)
