/*
 * Stage 1 tests the addresses, and any other stage tests the login.
 */
package com.example.pitbox

import android.content.Context

private suspend fun runTestOut(
    stage: Int, st: NasFormState, labels: List<String>, t: Context
): List<FormMsg> =
    if (stage == 1) testAddresses(st, labels, t) else testLogin(st, t)
