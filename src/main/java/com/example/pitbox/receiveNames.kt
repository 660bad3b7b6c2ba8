/*
 * Private suspending wrapper that calls FriendsOnline.receive with its flag fixed to true.
 */
package com.example.pitbox

import android.content.Context

private suspend fun receiveNames(ctx: Context) = FriendsOnline.receive(ctx, true)
