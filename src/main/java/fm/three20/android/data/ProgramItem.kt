/*
 * One schedule entry: identity, title, type, timing strings, state flags and optional details.
 */
package fm.three20.android.data

data class ProgramItem(
  val id: Long,
  val title: String,
  val type: String,
  val status: String? = null,
  val startsAt: String? = null,
  val endsAt: String? = null,
  val isOnAir: Boolean = false,
  val isCancelled: Boolean = false,
  val isException: Boolean = false,
  val description: String? = null,
  val coverUrl: String? = null,
  val showName: String? = null,
  val residentName: String? = null
) {
  /**
   * Prints every field in declaration order as name=value pairs, including the possibly long
   * description.
   */
  override fun toString(): String =
    "ProgramItem(id=$id, title=$title, type=$type, status=$status, startsAt=$startsAt, endsAt=$endsAt, " +
      "isOnAir=$isOnAir, isCancelled=$isCancelled, isException=$isException, description=$description, " +
      "coverUrl=$coverUrl, showName=$showName, residentName=$residentName)"
}
