/*
 * Choice has three values, MINE, THEIRS and BOTH, and carries no data.
 */
package ch.quavivia.nassync.merge

enum class Choice { MINE, THEIRS, BOTH }
