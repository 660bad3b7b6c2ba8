/*
 * One item from a folder listing. The defaults of 0 and -1 mark a date or size that the server did
 * not report.
 */
package ch.quavivia.nassync.net

data class DavEntry(
    val name: String,
    val isFolder: Boolean,
    val lastModified: Long = 0L,
    val size: Long = -1,
)
