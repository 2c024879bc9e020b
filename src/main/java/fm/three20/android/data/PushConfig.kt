/*
 * Six boolean flags, each false unless given, plus an optional notice string that defaults to
 * null.
 */
package fm.three20.android.data

data class PushConfig(
    val general: Boolean = false, val showNow: Boolean = false, val showReminders: Boolean = false,
    val residentOnAir: Boolean = false, val specialProgram: Boolean = false, val technical: Boolean = false,
    val notice: String? = null,
)
