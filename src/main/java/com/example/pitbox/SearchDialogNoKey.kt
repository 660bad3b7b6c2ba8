/*
 * A function that returns null for any argument it receives.
 */
package com.example.pitbox

private object SearchDialogNoKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
