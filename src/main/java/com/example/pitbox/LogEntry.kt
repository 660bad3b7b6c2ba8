package com.example.pitbox

// Eine Logzeile mit Zeit, Level, Tag und Text.
data class LogEntry(
    val time: String,
    val lv: RunLog.Lv?,
    val tag: String,
    val text: String,
)
