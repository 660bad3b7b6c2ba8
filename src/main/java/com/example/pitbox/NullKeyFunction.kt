package com.example.pitbox

// Default key selector: items get no explicit key.
object NullKeyFunction : kotlin.Function1<kotlin.Any, kotlin.Nothing?> {
    override fun invoke(it: Any): Nothing? {
        // Every item maps to null, so no item gets its own key.
        return null
    }
}
