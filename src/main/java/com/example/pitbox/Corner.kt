package com.example.pitbox

/** Zákruta v kole */
class Corner(val apex: Float,      // poloha apexu
                    val brake: Float,     // rozbrzdenie
                    val entryKmh: Float,  // rýchlosť pri vjazde
                    val minKmh: Float,    // najnižšia rýchlosť v zákrute
                    val exitKmh: Float,   // rýchlosť pri výjazde
                    val latG: Float,      // priečne G
                    val num: Int = 0,     // číslo zákruty
                    val name: String = "") // meno zákruty
