package com.example.pitbox

/** Одна сессия трек-дня; телеметрия хранится отдельно, сессия ссылается на неё. */
data class TrackSession(
    val id: String = newId(),
    val dayId: String,
    /** Номер сессии: #1, #2… */
    val number: Int = 1,
    /** Время начала записи. */
    val time: String = "",
    /** Идентификатор комплекта шин. */
    val tyreSetId: String = "",
    val tyreWear: Int? = null,      // % стачивания
    val laps: List<Long> = emptyList(),
    val cold: List<Double?> = List(4) { null },
    val hot: List<Double?> = List(4) { null },
    val pyro: List<List<Double?>> = List(4) { List(3) { null } },
    val tyreNotes: List<String> = List(4) { "" },
    val notes: String = "",
    val updatedAt: Long = 0L,
    val source: String = "",        // источник данных
    val telemetry: String = "",     // имя файла телеметрии
    val durationMs: Long = 0L,      // длительность сессии, мс
    val lapStats: List<LapStat> = emptyList(),   // сводка по кругам
    val finishLine: List<Double> = emptyList(),  // финишная линия
    val gpsFile: String = "",       // GPS-файл этой сессии
    val startedAt: Long = 0L,       // epoch начала записи
    val timeAt: Long = 0L,
    val weather: SessionWeather? = null,
    val distanceM: Double = 0.0,
    val movingMs: Long = 0L,
    val setup: Map<String, String> = emptyMap(),
    val kind: String = "",          // "" (трек) | "run" (беговой прогон)
    val startLine: List<Double> = emptyList(),
    val obdFile: String = "",
    val video: String = "",
    val videoFull: String = "",     // полный ролик
    val videoHud: String = "",      // ролик с HUD-оверлеем
    val videoStartMs: Long = 0L,    // epoch-время начала видео
    val videoPhone: String = "",    // ролик с телефона
    val videoPhoneStartMs: Long = 0L,
    val videoMore: String = "",     // дополнительный ролик
    val wxManual: String = "",      // погода, введённая вручную
    // Поля, которые экспорт .pbx и сессии друзей очищают.
    val quickNote: String = "",
    val brakePadFront: String = "",
    val brakePadRear: String = "",
    val brakeCircuit: String = "",
    val pressureCheckedAt: Long = 0L,
    val tempCheckedAt: Long = 0L,
    val electronics: String? = null,
    val cornerSettings: List<String> = List(4) { "" },
    val predictionLearn: Map<String, Double> = emptyMap(),
    val photoFile: String = "",
    val noteFile: String = "",
    val uploadId: String = "",
    val shareId: String = ""
) {
    // Only the exact, case-sensitive "run" is a run. An empty kind or any other value counts as a
    // track session.
    val isRun: Boolean get() = kind == "run"

    // Smallest lap value, or null when the list is empty.
    val bestLap: Long? get() = laps.minOrNull()
    // Null when there are no laps, which also avoids dividing by zero. Long division truncates:
    // laps 90001 and 90002 sum to 180003, and 180003 / 2 gives 90001.
    val avgLap: Long? get() = if (laps.isEmpty()) null else laps.sum() / laps.size
}
