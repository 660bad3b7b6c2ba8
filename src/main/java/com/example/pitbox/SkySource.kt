package com.example.pitbox

/** Source GPS : téléphone, RaceBox ou externe. */
enum class SkySource { PHONE, RACEBOX, EXT }
