/*
 * Wraps schedule items and derives the on-air and next items.
 */
package fm.three20.android.data

data class ProgramData(
  val items: List<ProgramItem> = emptyList()
) {
  val current: ProgramItem?
    get() = items.firstOrNull { it.isOnAir }

  val next: ProgramItem?
    get() {
      val currentIndex = items.indexOfFirst { it.isOnAir }
      if (currentIndex >= 0) {
        return items.drop(currentIndex + 1).firstOrNull { !it.isCancelled }
      }
      // With nothing on air, the first non-cancelled item is next.
      return items.firstOrNull { !it.isCancelled }
    }
}
