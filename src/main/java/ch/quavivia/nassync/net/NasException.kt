/*
 * Makes a NasResult throwable, using its string form as the exception message.
 */
package ch.quavivia.nassync.net

class NasException(val result: NasResult) : Exception(result.toString())
