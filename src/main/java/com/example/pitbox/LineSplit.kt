package com.example.pitbox

/** Заезд, разбитый на круги: данные, границы кругов [laps] и статистика по кругам [stats]. */
class LineSplit(val data: Telemetry, val laps: List<Long>, val stats: List<LapStat>)
