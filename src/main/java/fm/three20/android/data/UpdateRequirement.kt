/*
 * Gives the three levels of update need: none, optional or required.
 */
package fm.three20.android.data

enum class UpdateRequirement {
    NONE,
    OPTIONAL,
    REQUIRED,
}
