/*
 * Pairs each mascot mood with an Android resource id from the generated R class, which names a
 * string array; lines for a mood can be loaded through Resources.getStringArray with that id.
 */
package com.example.pitbox

/** Mascot mood; each one points at the string array of its lines. */
enum class Mood(val lines: Int) {
    /**
     * Declaration order fixes each constant's ordinal and the order of values(), so reordering or
     * inserting entries shifts both.
     */
    CALM(R.array.gomme_calm),
    WORK(R.array.gomme_work),
    HAPPY(R.array.gomme_happy),
    IMPATIENT(R.array.gomme_impatient),
    ERROR(R.array.gomme_error),
    SLEEP(R.array.gomme_sleep),
    PAUSE(R.array.gomme_pause),
    PROUD(R.array.gomme_proud),
    PANIC(R.array.gomme_panic),
    MELT(R.array.gomme_melt),
    FROZEN(R.array.gomme_frozen),
    FLAT(R.array.gomme_flat),
    PEEK(R.array.gomme_peek),
    SIDE(R.array.gomme_side),
    DANCE(R.array.gomme_dance),
    SPORT(R.array.gomme_sport),
    WORRY(R.array.gomme_worry),
    TIP(R.array.gomme_tip),
    POUT(R.array.gomme_pout),
    LASER(R.array.gomme_laser),
    SUN(R.array.gomme_sun),
    BEANIE(R.array.gomme_beanie),
    GIFT(R.array.gomme_gift),
    NIGHT(R.array.gomme_night),
    HELMET(R.array.gomme_helmet),
}
