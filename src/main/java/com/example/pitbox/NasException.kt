/*
 * Exception carrying a NasResult, with the result's string as message.
 */
package com.example.pitbox

class NasException(val result: NasResult) : Exception(result.toString())
