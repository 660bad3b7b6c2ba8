/*
 * Wraps a Kotlin lambda as a Play services success listener.
 */
package com.example.pitbox

import com.google.android.gms.tasks.OnSuccessListener

class OnSuccessCallback(private val function: (Any?) -> Unit) : OnSuccessListener<Any> {
    /**
     * Forwards each result, null included, to the lambda.
     */
    override fun onSuccess(result: Any?) = function(result)
}
