package com.example.pitbox

/// Pridá kód cez FriendsOnline a vráti jeho odpoveď.
internal suspend fun addCode(code: String): String? = FriendsOnline.add(code)
