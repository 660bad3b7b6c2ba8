package com.example.pitbox

import android.os.Looper
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Waits until [cond] holds while the main looper serves the app's Main work; fails after [ms] with [what] and [detail]. */
internal fun untilOnMain(what: String, ms: Long, detail: () -> String = { "" }, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        shadowOf(Looper.getMainLooper()).idle()
        if (System.currentTimeMillis() >= end) fail("timed out: $what" + detail())
        Thread.sleep(20)
    }
}

/** Runs the app's suspend call off the main thread, which keeps serving the app's Main work meanwhile. */
@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
internal fun <T> awaitOffMain(ms: Long, detail: () -> String = { "" }, block: suspend () -> T): T {
    val d = GlobalScope.async(Dispatchers.IO) { block() }
    untilOnMain("call", ms, detail) { d.isCompleted }
    return d.getCompleted()
}
