/*
 * Holds a requested folder name, the folder actually chosen, whether the two differ, and any other
 * variant names.
 */
package ch.quavivia.nassync.net

data class FolderResolution(
    val requested: String,
    val folder: String,
    val changed: Boolean,
    val otherVariants: List<String> = emptyList(),
)
