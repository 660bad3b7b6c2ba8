package com.example.pitbox

import android.content.Context

/// Načíta aktuálny stav FriendsOnline.
internal suspend fun loadState(ctx: Context): FriendsOnline.State? = FriendsOnline.state(ctx)
